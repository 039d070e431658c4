package kr.tordetor.plc;

/**
 * KncWordBlock treats every format other than N, SI and F as ASCII.
 */
public enum WordFormat {

	/**
	 * Unsigned Decimal - 1 포인트 주소인 경우 부호 없는 2바이트 데이터형이며, 2 포인트 주소인 경우 부호 없는
	 * 4바이트 데이터형이다.
	 */
	N,
	/**
	 * Signed Integer - 2 포인트 주소인 경우는 Signed Integer 4바이트 데이터형이다.
	 */
	SI,
	/**
	 * ASCII형이다. 1 포인트 주소인 경우 2바이트 데이터형이며 2 포인트 주소인 경우
	 * 4바이트 데이터형이다. 8 포인트 주소인 경우 16바이트 데이터형이다.
	 */
	A,
	/**
	 * Float - 실수용 데이터 형식이다. 4바이트 데이터형이다.
	 */
	F
}
