/*
 * Pump event for an unmatched or wrong-device message, delivered as onHsmsRecdUnk.
 */
package kr.tordetor.hsms;

class HsmsQoRecdUnk
	extends HsmsQo
{
	HsmsQoRecdUnk(Object msg)
    {
        super(msg);
    }
}
