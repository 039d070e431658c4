package kr.tordetor.hsms.format;

class Formatter {

	public static Format newInstance(int type) {
		switch (0xff & type) {
		case 0x00:
		case 0x01:
		case 0x02:
		case 0x03:
			return new ListFormat();
		case 0x20:
		case 0x21:
		case 0x22:
		case 0x23:
			return new BinaryFormat();
		case 0x24:
		case 0x25:
		case 0x26:
		case 0x27:
			return new BooleanFormat();
		case 0x40:
		case 0x41:
		case 0x42:
		case 0x43:
			return new AsciiFormat();
		case 0x44:
		case 0x45:
		case 0x46:
		case 0x47:
			return new JisFormat();
		case 0x60:
		case 0x61:
		case 0x62:
		case 0x63:
			return new Int8Format();
		case 0x64:
		case 0x65:
		case 0x66:
		case 0x67:
			return new Int1Format();
		case 0x68:
		case 0x69:
		case 0x6a:
		case 0x6b:
			return new Int2Format();
		case 0x70:
		case 0x71:
		case 0x72:
		case 0x73:
			return new Int4Format();
		case 0x80:
		case 0x81:
		case 0x82:
		case 0x83:
			return new Float8Format();
		case 0x90:
		case 0x91:
		case 0x92:
		case 0x93:
			return new Float4Format();
		case 0xa0:
		case 0xa1:
		case 0xa2:
		case 0xa3:
			return new Uint8Format();
		case 0xa4:
		case 0xa5:
		case 0xa6:
		case 0xa7:
			return new Uint1Format();
		case 0xa8:
		case 0xa9:
		case 0xaa:
		case 0xab:
			return new Uint2Format();
		case 0xb0:
		case 0xb1:
		case 0xb2:
		case 0xb3:
			return new Uint4Format();
		default:
			return new SFMessage();
		}
	}

	public static Format newInstance(String formatType) {

		if (formatType.equals("A"))
			return new AsciiFormat();
		if (formatType.equals("L"))
			return new ListFormat();
		if (formatType.equals("BOOLEAN"))
			return new BooleanFormat();
		if (formatType.equals("B"))
			return new BinaryFormat();
		if (formatType.equals("I1"))
			return new Int1Format();
		if (formatType.equals("I2"))
			return new Int2Format();
		if (formatType.equals("I4"))
			return new Int4Format();
		if (formatType.equals("I8"))
			return new Int8Format();
		if (formatType.equals("U1"))
			return new Uint1Format();
		if (formatType.equals("U2"))
			return new Uint2Format();
		if (formatType.equals("U4"))
			return new Uint4Format();
		if (formatType.equals("U8"))
			return new Uint8Format();
		if (formatType.equals("F4"))
			return new Float4Format();
		if (formatType.equals("F8"))
			return new Float8Format();
		if (formatType.equals("J"))
			return new JisFormat();
		if (formatType.equals("X"))
			return new XFormat();
		return new SFMessage();
	}
}
