/*
 * Pump event carrying a log line, delivered through onHsmsLog.
 */
package kr.tordetor.hsms;

class HsmsQoLog
extends HsmsQo
{

	HsmsQoLog(String log)
    {
        super(log);
    }
}
