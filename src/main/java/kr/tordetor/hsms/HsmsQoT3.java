/*
 * Pump event for a request whose T3 timer expired, delivered as onHsmsTimeout3.
 */
package kr.tordetor.hsms;

import kr.tordetor.hsms.format.SFMessage;

class HsmsQoT3
	extends HsmsQo
{
	HsmsQoT3(SFMessage msg)
    {
        super(msg);
    }
}
