/*
 * Wraps one shared Quartz scheduler in static methods: init builds it with a fixed-size thread
 * pool and starts it, and invoke then attaches a cron trigger. That trigger runs either a named
 * method on an object or a QuartzAction. Both invoke forms need init first, and both clear any
 * earlier trigger of the same name before scheduling. Each job class reads its target from the job
 * data map when it fires.
 */
package kr.tordetor.quartz;

import java.util.Properties;

import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ClassUtils;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.SimpleThreadPool;

public class QuartzUtils {
	private static Logger logger = Logger.getLogger();
	private static StdSchedulerFactory factory = new StdSchedulerFactory();
	private static Scheduler sched;
	private static final String PROP_THREAD_COUNT = "org.quartz.threadPool.threadCount";

	public static void init(int threadcount) {
		try {
			// A second init fails here; sched is set once and never reset.
			Assert.isNull(sched, "QuartzUtils Already Inited");
			Properties props = new Properties();
			props.put("org.quartz.threadPool.class", SimpleThreadPool.class.getName());
			props.put(PROP_THREAD_COUNT, String.valueOf(threadcount));
			factory.initialize(props);
			sched = factory.getScheduler();
			sched.start();
		} catch (Exception e) {
			logger.e(e);
			Assert.fail(e);
		}
	}

	public static void invoke(String jobName, String expression, Object target, String method) {
		try {
			Assert.notNull(sched, "QuartzUtils Not Init");
			// jobName names both the trigger and the job; the null group puts them in Quartz's
			// default group.
			CronTrigger ct = new CronTrigger(jobName, null);
			ct.setCronExpression(expression);
			JobDetail job = new JobDetail(jobName, null, QuzJobDetailReflection.class);
			job.getJobDataMap().put("target", target);
			job.getJobDataMap().put("method", method);
			// Removing the old trigger first lets a repeated invoke with the same jobName replace
			// the earlier schedule.
			stopSchedule(jobName);
			sched.scheduleJob(job, ct);
		} catch (Exception e) {
			logger.e(e);
			Assert.fail(e);
		}
	}

	public static void invoke(String jobName, String expression, QuartzAction delegate) {
		try {
			Assert.notNull(sched, "QuartzUtils Not Init");
			CronTrigger ct = new CronTrigger(jobName, null);
			ct.setCronExpression(expression);
			JobDetail job = new JobDetail(jobName, null, QuzJobDetailInterface.class);
			job.getJobDataMap().put("dlg", delegate);
			stopSchedule(jobName);
			sched.scheduleJob(job, ct);
		} catch (Exception e) {
			logger.e(e);
			Assert.fail(e);
		}
	}

	/**
	 * Quartz creates job instances itself, so job classes are public static nested classes with
	 * no-argument constructors.
	 */
	public static class QuzJobDetailInterface implements Job {
		public void execute(JobExecutionContext context) throws JobExecutionException {
			QuartzAction dlg = (QuartzAction) context.getJobDetail().getJobDataMap().get("dlg");
			dlg.quartzDoIt(context.getJobDetail().getName());
		}
	}

	public static class QuzJobDetailReflection implements Job {
		public void execute(JobExecutionContext context) throws JobExecutionException {
			try {
				Object target = context.getJobDetail().getJobDataMap().get("target");
				String methodName = (String) context.getJobDetail().getJobDataMap().get("method");
				// Exceptions from the reflective call are only logged, so they never reach the
				// scheduler.
				ClassUtils.invoke(target, methodName);
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}

	public static boolean stopSchedule(String jobName) {
		try {
			// Returns false when no trigger has this name; calling this before init fails because
			// sched is null.
			boolean stopped = sched.unscheduleJob(jobName, null);
			if (stopped) {
				logger.i("QuartzUtils Schedule Stopped [%s]", jobName);
			}
			return stopped;
		} catch (Exception e) {
			logger.e(e);
			Assert.fail(e);
			return false;
		}
	}
}
