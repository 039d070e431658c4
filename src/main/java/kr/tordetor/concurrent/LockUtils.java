package kr.tordetor.concurrent;

public class LockUtils {

	private LockUtils() {
	}

	/** Blocks the calling thread until it is interrupted. */
	public static void quietWait() {
		quietWait(Long.MAX_VALUE);
	}

	/** Sleeps millis; an interrupt ends the wait early and stays set on the thread. */
	public static void quietWait(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
