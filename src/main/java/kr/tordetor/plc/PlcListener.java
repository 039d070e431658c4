package kr.tordetor.plc;

/**
 * Receives value, write and connection events; plcId names the connection whose state changed.
 */
public interface PlcListener {

	/**
	 * PLC의 비트값이 변할 때 호출
	 * 
	 * @param bit PLC 비트주소
	 */
	void onBitChanged(BitBlock bit);

	/**
	 * PLC의 Word값이 변할 때 호출
	 * 
	 * @param wd PLC Word주소
	 */
	void onWordChanged(WordBlock wd);

	/**
	 * PLC에 값을 쓰고 난 후 호출
	 * 
	 * @param block 쓰기를 마친 주소
	 */
	void onBlockWrote(PlcBlock block);

	/**
	 * PLC통신 접속시 호출
	 */
	void onConnected(String plcId);

	/**
	 * PLC접속이 끊어졌을 때 호출
	 */
	void onDisconnected(String plcId);
}
