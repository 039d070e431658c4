/*
 * Runs keyed one-shot or repeating timeouts on a single daemon JDK Timer thread and passes each
 * expiry to every registered TimerListener. A start call needs at least one listener, cancels any
 * task already under the same id, then stores a new task in the id map and schedules it. One-shot
 * tasks drop their own map entry after notifying; repeating ones stay until stop, stopAll or
 * dispose. The lock serializes start and stop, while the concurrent collections let the timer
 * thread read listeners and entries without it.
 */
package kr.tordetor.quartz;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ErrorUtils;

public class TimerTemplate<I, A> {
	private static Logger logger = Logger.getLogger();
	// JDK Timer
	private Timer jdkTimer;
	private List<TimerListener<I, A>> timerListeners = new CopyOnWriteArrayList<TimerListener<I, A>>();
	private Map<I, TimerTaskOperation<I, A>> taskOperations = new ConcurrentHashMap<I, TimerTaskOperation<I, A>>();
	private Object lock = new Object();

	public TimerTemplate() {
		// true makes the timer thread a daemon, so it does not keep the JVM alive.
		this.jdkTimer = new Timer(true);
	}

	public TimerTemplate(String name) {
		this.jdkTimer = new Timer(name, true);
	}

	// 기존에 동일한 id 로 다른 Timer가 기동되고 있는지
	public boolean hasId(I id) {
		return taskOperations.containsKey(id);
	}

	public Set<I> getIds() {
		return taskOperations.keySet();
	}

	private List<TimerListener<I, A>> getTimerListeners() {
		return timerListeners;
	}

	public boolean hasTimerListeners() {
		return !getTimerListeners().isEmpty();
	}

	public A getAttachment(I id) {
		// Throws NullPointerException when id has no running task.
		return taskOperations.get(id).getAttachment();
	}

	public void addTimerListeners(TimerListener<I, A> timerListener) {
		if (getTimerListeners().contains(timerListener)) {
			return;
		}
		getTimerListeners().add(timerListener);
	}

	public void removeTimerListener(TimerListener<I, A> timerListener) {
		getTimerListeners().remove(timerListener);
	}

	private void checkPrevSchedule(I id) {
		Assert.notEmpty(getTimerListeners(), "TimerListener more than 0");
		// Restarting an id cancels the old task, so the old task fires no more.
		if (taskOperations.containsKey(id)) {
			logger.d("TimerTemplate duplicate start '%s'", id);
			stop(id);
		}
	}

	public void startOnce(int intervalMillis, I id) {
		startOnce(intervalMillis, id, null);
	}

	public void startOnce(int intervalMillis, final I id, final A attachment) {
		synchronized (lock) {
			checkPrevSchedule(id);
			TimerTaskOperation<I, A> timerTaskOperation = new TimerTaskOperation<I, A>() {
				public void run() {
					// Passing this lets the cleanup remove only this task, not a newer one started
					// under the same id.
					notifyListenersOnce(id, attachment, this);
				}
			};
			timerTaskOperation.setAttachment(attachment);
			timerTaskOperation.setId(id);
			taskOperations.put(id, timerTaskOperation);
			// Fires once, intervalMillis milliseconds from now.
			jdkTimer.schedule(timerTaskOperation, intervalMillis);
		}
	}

	public void startRepeat(int msec, I id) {
		startRepeat(msec, id, null);
	}

	public void startRepeat(int msec, final I id, final A attachment) {
		synchronized (lock) {
			checkPrevSchedule(id);
			TimerTaskOperation<I, A> timerTaskOperation = new TimerTaskOperation<I, A>() {
				public void run() {
					notifyListeners(id, attachment);
				}
			};
			timerTaskOperation.setId(id);
			timerTaskOperation.setAttachment(attachment);
			taskOperations.put(id, timerTaskOperation);
			// First fires after msec, then repeats every msec until stopped.
			jdkTimer.schedule(timerTaskOperation, msec, msec);
		}
	}

	private void notifyListeners(final I id, final A attachment) {
		for (TimerListener<I, A> listener : getTimerListeners()) {
			try {
				// Each listener's exception is caught, so the remaining listeners still run and
				// the timer thread survives.
				listener.onTimeout(id, attachment);
			} catch (Exception e) {
				logger.e("TimerTemplate onTimeout error " + e.toString());
				logger.d(ErrorUtils.getErrorStack(e));
			}
		}
	}

	private void notifyListenersOnce(final I id, final A attachment, final TimerTaskOperation<I, A> task) {
		notifyListeners(id, attachment);
		// Removes the finished one-shot entry so hasId returns false afterwards, unless a listener
		// has started a new timer under the same id.
		taskOperations.remove(id, task);
	}

	public void stopAll() {
		synchronized (lock) {
			for (I id : taskOperations.keySet()) {
				taskOperations.get(id).cancel();
			}
			taskOperations.clear();
		}
	}

	public A stop(I id) {
		synchronized (lock) {
			if (!taskOperations.containsKey(id)) {
				return null;
			}
			// cancel stops future runs; a run already in progress still finishes. A null return
			// can also mean the attachment itself was null.
			TimerTaskOperation<I, A> timerTaskOperation = taskOperations.remove(id);
			timerTaskOperation.cancel();
			return timerTaskOperation.getAttachment();
		}
	}

	public void dispose() {
		stopAll();
		// After this the Timer rejects new schedules, so later start calls throw
		// IllegalStateException.
		jdkTimer.cancel();
		logger.d("TimerTemplate disposed");
	}
}
