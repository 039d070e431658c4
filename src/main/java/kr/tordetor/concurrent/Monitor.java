package kr.tordetor.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock whose condition waits and signals throw no checked exception.
 */
public class Monitor extends ReentrantLock {
	private static final long serialVersionUID = 1L;

	public void signalAll(Condition condition) {
		lock();
		try {
			condition.signalAll();
		} finally {
			unlock();
		}
	}

	/** Waits until signalled; an interrupt ends the wait. */
	public void quietAwait(Condition condition) {
		try {
			condition.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Waits until signalled or seconds pass. False when the time passed or the wait was
	 * interrupted.
	 */
	public boolean quietAwait(Condition condition, long seconds) {
		try {
			return condition.await(seconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
