/*
 * Exercises TimerTemplate, whose timers are keyed by id and hand an attachment to every listener,
 * and QuartzUtils, which runs cron schedules that call a named method or a QuartzAction. Timers
 * are checked for one-shot firing, re-arming from a listener, replacing a repeat timer, stop,
 * stopAll and dispose. Quartz is checked for a repeated init, both kinds of job and stopping them
 * by name.
 */
package kr.tordetor.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimerAndQuartzTest {

	@Test
	void timersFireOnceOrRepeatUntilStopped() throws Exception {
		TimerTemplate<String, String> timers = new TimerTemplate<>("T");
		// Before any listener is added, starting a timer throws IllegalArgumentException; after
		// dispose the same call throws IllegalStateException.
		assertThrows(IllegalArgumentException.class, () -> timers.startOnce(10, "none"));
		BlockingQueue<String> fired = new LinkedBlockingQueue<>();
		timers.addTimerListeners((id, attachment) -> fired.add(id + ":" + attachment));

		timers.startOnce(50, "once", "a");
		assertEquals("once:a", fired.poll(5, TimeUnit.SECONDS));
		assertNull(fired.poll(200, TimeUnit.MILLISECONDS));
		// A one-shot timer drops its id once it has fired.
		assertFalse(timers.hasId("once"));

		// Restarts the id from inside the callback. The second firing carries rearmed, which does
		// not match again, so there is no third.
		TimerListener<String, String> rearm = (id, attachment) -> {
			if ("again".equals(attachment))
				timers.startOnce(50, id, "rearmed");
		};
		timers.addTimerListeners(rearm);
		timers.startOnce(50, "re", "again");
		assertEquals("re:again", fired.poll(5, TimeUnit.SECONDS));
		assertEquals("re:rearmed", fired.poll(5, TimeUnit.SECONDS));
		timers.removeTimerListener(rearm);

		timers.startRepeat(50, "rep", "first");
		// Starting rep again replaces the first timer, so every firing carries second.
		timers.startRepeat(50, "rep", "second");
		for (int i = 0; i < 3; i++)
			assertEquals("rep:second", fired.poll(5, TimeUnit.SECONDS));
		// stop returns the attachment of the timer it stopped.
		assertEquals("second", timers.stop("rep"));
		// Lets any firing under way land before the queue is cleared.
		Thread.sleep(100);
		fired.clear();
		assertNull(fired.poll(200, TimeUnit.MILLISECONDS));

		timers.startRepeat(50, "x", "1");
		timers.startOnce(5000, "y", "2");
		timers.stopAll();
		assertTrue(timers.getIds().isEmpty());
		timers.dispose();
		assertThrows(IllegalStateException.class, () -> timers.startOnce(10, "z"));
	}

	final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

	public void tick() {
		calls.add("tick");
	}

	@Test
	void quartzCallsMethodsAndActionsOnTheCronSchedule() throws Exception {
		QuartzUtils.init(2);
		// init may run only once; the second call throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> QuartzUtils.init(2));
		// This Quartz cron expression fires every second; tick is found by name on this object.
		QuartzUtils.invoke("byName", "* * * * * ?", this, "tick");
		// The action is called with the schedule's name, so calls receives byAction.
		QuartzUtils.invoke("byAction", "* * * * * ?", (QuartzAction) calls::add);
		Set<String> seen = new HashSet<>();
		// Polls until both names have been seen; repeats of one name add nothing to the set.
		while (seen.size() < 2)
			seen.add(calls.poll(5, TimeUnit.SECONDS));
		assertEquals(Set.of("tick", "byAction"), seen);
		assertTrue(QuartzUtils.stopSchedule("byName"));
		assertTrue(QuartzUtils.stopSchedule("byAction"));
		// A name that is already stopped gives false.
		assertFalse(QuartzUtils.stopSchedule("byName"));
		// Lets a job under way finish before checking that nothing arrives in 1.5 s, more than one
		// cron period.
		Thread.sleep(300);
		calls.clear();
		assertNull(calls.poll(1500, TimeUnit.MILLISECONDS));
	}
}
