package kr.tordetor.quartz;

import java.util.TimerTask;

/**
 * @see subclass 서 다음 형태로 run() method 를 참조하여 생성한다 때문에 class 로 갈수됨 <br/>
 *      TimerTaskOperation<I,A> timerTaskOperation = new TimerTaskOperation<I,A>(){ <br/>
 *      	public void run() { notifyListeners(...); } <br/>
 *      };
 */
abstract class TimerTaskOperation<I, A> extends TimerTask {
	/**
	 * Kept on the task so stop(id) can hand back the attachment after cancelling it.
	 */
	private I id;
	private A attachment;

	I getId() {
		return id;
	}

	void setId(I id) {
		this.id = id;
	}

	A getAttachment() {
		return attachment;
	}

	void setAttachment(A attachment) {
		this.attachment = attachment;
	}
}
