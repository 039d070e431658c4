/*
 * Callback that receives a timer's id and attachment each time it fires.
 */
package kr.tordetor.quartz;

public interface TimerListener<I, A> {
	void onTimeout(I id, A attachment);
}
