package kr.tordetor.fmq;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One pending request(): the condition its caller waits on and the reply the read thread stores.
 * The message starts empty and marked timed out, so a request that gets no reply says so.
 */
class ReqLock {
	private Condition condition;
	private MQMessage message;

	static ReqLock newInstance(ReentrantLock lock) {
		ReqLock req = new ReqLock();
		req.condition = lock.newCondition();
		req.message = new MQMessage();
		req.message.setTimeout(true);
		return req;
	}

	Condition getCondition() {
		return condition;
	}

	MQMessage getMessage() {
		return message;
	}

	void setMessage(MQMessage message) {
		this.message = message;
	}
}
