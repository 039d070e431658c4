/*
 * Handoff between one reqReply caller and the reader thread: a condition on the manager's shared
 * lock, which the caller awaits, and the reply message, which the reader stores before signalling;
 * until then msg is an empty message.
 */
package kr.tordetor.hsms;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kr.tordetor.hsms.format.SFMessage;

class ReqLock{
	SFMessage msg;
	Condition condition;

	ReqLock(ReentrantLock lock)
    {
		msg = new SFMessage();

		setCondition(lock.newCondition());
    }

    SFMessage getMsg() {
        return msg;
    }

    void setMsg(SFMessage msg) {
        this.msg = msg;
    }

    Condition getCondition() {
        return condition;
    }

    void setCondition(Condition condition) {
        this.condition = condition;
    }
}
