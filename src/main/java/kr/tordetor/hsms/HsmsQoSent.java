/*
 * Pump event for a data message about to be written, delivered as onHsmsSent.
 */
package kr.tordetor.hsms;

import kr.tordetor.hsms.format.SFMessage;

class HsmsQoSent
	extends HsmsQo
{
	HsmsQoSent(SFMessage msg)
    {
        super(msg);
    }
}
