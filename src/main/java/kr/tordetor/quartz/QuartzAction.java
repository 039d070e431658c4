/*
 * Callback a cron job calls with its own job name when it fires.
 */
package kr.tordetor.quartz;

public interface QuartzAction {
	void quartzDoIt(String jobName);
}
