/*
 * Pump event for a lost link, delivered as onHsmsDiscontd.
 */
package kr.tordetor.hsms;

class HsmsQoNotComm
	extends HsmsQo
{

	HsmsQoNotComm()
    {
        super();
    }
}
