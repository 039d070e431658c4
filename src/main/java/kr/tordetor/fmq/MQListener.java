/*
 * Callbacks through which MQClient reports connection, delivery, send outcome, timeout and server
 * active-state changes from its event thread.
 */
package kr.tordetor.fmq;

public interface MQListener {
	void onMQContd(MQConfig mqConfig);
	void onMQDiscontd(MQConfig mqConfig);
	void onMQRecd(MQMessage msg);
	void onMQSent(MQMessage msg);
	void onMQSendFail(MQMessage msg);
	void onMQTimeout(MQMessage msg);
	
	@Deprecated void onMQCommChgd(String fromName, String toName, boolean commTrue);
	void onMQActiveChgd(boolean active);
}
