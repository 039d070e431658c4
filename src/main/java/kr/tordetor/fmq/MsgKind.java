package kr.tordetor.fmq;

import java.util.HashMap;
import java.util.Map;

/**
 * 메세지 종류
 */
public enum MsgKind {
	/*
	 * not exists command code
	 * */
	UNKNOWN((byte)-1),

	/**
	 * 　<p><b>M</b>essage의 DATA종류
	 * <p>header.from -> header.to 로 전달됨
	 */
	DATA((byte)0),
	/**
	 * 　<p><b>M</b>essage의 REQUEST 종류
	 * <p>header.from -> header.to 로 전달됨
	 * <p>REQUEST 주체는 REPLY를 받아야 하므로 기다릴 수 있어야 함
	 */
	REQUEST((byte)10),
	/**
	 * 　<p><b>M</b>essage의 REPLY 종류
	 * <p>reply to.name -> reply from.name 이동 후 MQClient에서 체크
	 * <p>요청 메세지의 main.from.name 이 Requestor 이므로 이 REPLY MQMessage는 이름만 바뀌면 됨
	 */
	REPLY((byte)12),
	/**
	 * 　<p><b>M</b>essage의 REMOVE_REQ 종류
	 * <p>요청한 REQUEST의 리스트에서 REQ 삭제 함(time-out 시 요청)
	 */
	REMOVE_REQ((byte)13),
	
	/**
	 *  코드 순서는 의미 없음
	 * <p>
	 * 　header(from) -> header(to) 로 이동
	 * <p>
	 * MQClient -> MQServer : here is from.name (from Named TCP Name)<br>
	 * MQServer -> add/update client list<br>
	 */
	LEARNING((byte)20),
	/**
	 * MQClient -> MQServer : "my name is @" I'm alive<br>
	 * MQServer -> replace "last report" yyyyMMddHHmmssSSS Current<br>
	 */
	HEART_BEAT((byte)21),
	
	/**
	 * MQServer -> MQClient : "do you alive? + @" <br>
	 * MQClient -> exit "HEART_BEAT" with header.from == @ <br>
	 * MQServer -> replace "last report" yyyyMMddHHmmss Current<br>
	 */
	HEART_BEAT_REP((byte)22),
	
	/**
	 *  커뮤리케이션 정상으로 돌아옴
	 * <p>
	 * 　header(from) -> header(to) 로 이동<br>
	 * <p>
	 * MQServer -> MQClient : COMM_STATE_TRUE + @<br>
	 */
	COMM_STATE_TRUE((byte)23), 
	/**
	 *  커뮤리케이션 비 정상
	 * <p>
	 * 　MQServer<br>
	 *  -> MQClient : COMM_STATE_FALSE + @<br>
	 */
	COMM_STATE_FALSE((byte)24),
	
	/**
	 * Sent by the server to mark this client active or inactive. MQClient turns changes into
	 * onMQActiveChgd.
	 */
	ACTIVE_STATE_TRUE((byte)31),
	ACTIVE_STATE_FALSE((byte)32);
	private final byte code;
	/**
	 * Keyed by wire byte. Codes must be unique, or a later constant replaces an earlier one.
	 */
	private static final Map<Byte, MsgKind> lookupMap;
	static {
		lookupMap = new HashMap<>();
		for(MsgKind kind : values()) {
			lookupMap.put(kind.toByte(), kind);
		}
	}
	MsgKind(byte code) { this.code = code; }
	public byte toByte() { return code; }
	/**
	 * Never returns null. An unmapped byte yields UNKNOWN.
	 */
	public static MsgKind fromByte(byte b) {
		return lookupMap.getOrDefault(b, MsgKind.UNKNOWN);
	}
	
	public boolean isLearn() { return this == MsgKind.LEARNING; };
	public boolean isHbeatReq() { return this == HEART_BEAT; }
	public boolean isActiveState() { return this == ACTIVE_STATE_FALSE || this == ACTIVE_STATE_TRUE; }
	public boolean isActiveTrue() { return this == ACTIVE_STATE_TRUE; }
	public boolean isCommTrue() { return this == COMM_STATE_TRUE; }
	/**
	 * These are the kinds MQClient reports through onMQSent and onMQSendFail.
	 */
	public boolean isDataReqRep() { return this == DATA || this == REQUEST || this == REPLY; }
}
