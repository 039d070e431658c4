/*
 * Pump event for a matched or abort message, delivered as onHsmsRecd.
 */
package kr.tordetor.hsms;

class HsmsQoRecd
	extends HsmsQo
{
	HsmsQoRecd(Object msg)
    {
        super(msg);
    }
}
