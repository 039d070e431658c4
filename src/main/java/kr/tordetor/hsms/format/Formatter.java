/*
 * Creates the Format subclass for an item type. The type comes either from the format code byte
 * read off the wire or from the short type name that getLogType returns. Codes and names that
 * match no case fall back to a new SFMessage instead of failing, so each call returns a new,
 * non-null Format.
 */
package kr.tordetor.hsms.format;

class Formatter {

	public static Format newInstance(int type) {
		// The low two bits of a format byte give the number of length bytes that follow, so each
		// type accepts its base code plus 0..3; for example, 0x71 and 0x73 both create an
		// Int4Format. Masking with 0xff turns a sign-extended byte such as -112 back into 0x90,
		// the Float4Format code.
		switch (0xff & type) {
		case ListFormat.TYPE:
		case ListFormat.TYPE + 1:
		case ListFormat.TYPE + 2:
		case ListFormat.TYPE + 3:
			return new ListFormat();
		case BinaryFormat.TYPE:
		case BinaryFormat.TYPE + 1:
		case BinaryFormat.TYPE + 2:
		case BinaryFormat.TYPE + 3:
			return new BinaryFormat();
		case BooleanFormat.TYPE:
		case BooleanFormat.TYPE + 1:
		case BooleanFormat.TYPE + 2:
		case BooleanFormat.TYPE + 3:
			return new BooleanFormat();
		case AsciiFormat.TYPE:
		case AsciiFormat.TYPE + 1:
		case AsciiFormat.TYPE + 2:
		case AsciiFormat.TYPE + 3:
			return new AsciiFormat();
		case JisFormat.TYPE:
		case JisFormat.TYPE + 1:
		case JisFormat.TYPE + 2:
		case JisFormat.TYPE + 3:
			return new JisFormat();
		case Int8Format.TYPE:
		case Int8Format.TYPE + 1:
		case Int8Format.TYPE + 2:
		case Int8Format.TYPE + 3:
			return new Int8Format();
		case Int1Format.TYPE:
		case Int1Format.TYPE + 1:
		case Int1Format.TYPE + 2:
		case Int1Format.TYPE + 3:
			return new Int1Format();
		case Int2Format.TYPE:
		case Int2Format.TYPE + 1:
		case Int2Format.TYPE + 2:
		case Int2Format.TYPE + 3:
			return new Int2Format();
		case Int4Format.TYPE:
		case Int4Format.TYPE + 1:
		case Int4Format.TYPE + 2:
		case Int4Format.TYPE + 3:
			return new Int4Format();
		case Float8Format.TYPE:
		case Float8Format.TYPE + 1:
		case Float8Format.TYPE + 2:
		case Float8Format.TYPE + 3:
			return new Float8Format();
		case Float4Format.TYPE:
		case Float4Format.TYPE + 1:
		case Float4Format.TYPE + 2:
		case Float4Format.TYPE + 3:
			return new Float4Format();
		case Uint8Format.TYPE:
		case Uint8Format.TYPE + 1:
		case Uint8Format.TYPE + 2:
		case Uint8Format.TYPE + 3:
			return new Uint8Format();
		case Uint1Format.TYPE:
		case Uint1Format.TYPE + 1:
		case Uint1Format.TYPE + 2:
		case Uint1Format.TYPE + 3:
			return new Uint1Format();
		case Uint2Format.TYPE:
		case Uint2Format.TYPE + 1:
		case Uint2Format.TYPE + 2:
		case Uint2Format.TYPE + 3:
			return new Uint2Format();
		case Uint4Format.TYPE:
		case Uint4Format.TYPE + 1:
		case Uint4Format.TYPE + 2:
		case Uint4Format.TYPE + 3:
			return new Uint4Format();
		// Any code outside the listed ranges yields an SFMessage.
		default:
			return new SFMessage();
		}
	}

	/**
	 * Matches names such as "I1" or "F8" exactly and case-sensitively, so "i1" falls through to
	 * SFMessage. A null name throws NullPointerException at the first equals.
	 */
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
		// newInstance(int) has no case for XFormat, so this class is only created here, by name.
		if (formatType.equals("X"))
			return new XFormat();
		return new SFMessage();
	}
}
