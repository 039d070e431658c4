/*
 * Pump event for a completed select, delivered as onHsmsContd.
 */
package kr.tordetor.hsms;

class HsmsQoComm
extends HsmsQo
{

	HsmsQoComm()
    {
        super();
    }
}
