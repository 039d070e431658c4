/*
 * Stop marker: the pump thread ends its loop when it dequeues it.
 */
package kr.tordetor.hsms;

class HsmsQoSleep
extends HsmsQo
{
	HsmsQoSleep()
    {
        super();
    }
}
