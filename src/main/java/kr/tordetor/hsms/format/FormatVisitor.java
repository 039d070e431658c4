/*
 * Walks trees of Format items. decoding turns a received byte body into items under an SFMessage,
 * and encodeBody writes items back into one byte array. The remaining methods pair two item lists
 * by index.
 */
package kr.tordetor.hsms.format;

import java.util.List;

import kr.tordetor.utils.MemoryBuffer;

class FormatVisitor {

	boolean isWellKnown(Format origin, Format checkIt) {

		for (int i = 0; i < origin.getChildren().size(); i++) {
			// checkIt needs at least as many children as origin; any extra children it has are not
			// compared.
			if (!origin.getChild(i).isWellKnown(checkIt.getChild(i))) {
				return false;
			}
		}
		return true;
	}

	public void decoding(byte[] bs, SFMessage msg) {
		int pos = 0;
		Format parent = msg;
		while (pos < bs.length) {
			// The byte is sign-extended here, and Formatter.newInstance masks it back to 0..255.
			int type = bs[pos];
			Format format = Formatter.newInstance(type);
			format.setFixedLength(true);
			// decoding returns the position just past this item, so the loop advances by each
			// item's full size.
			pos = ((AbstractFormat)format).decoding(bs, pos);
			parent.add(format);
			if (format.isListFormat()) {
				parent = format;
			}
		}
	}

	public byte[] encodeBody(List<Format> formats) {
		MemoryBuffer mb = new MemoryBuffer();
		for (Format format : formats) {
			format.encode(mb);
		}
		return mb.toBytes();
	}

	public void setIndex(List<Format> formats) {
		int level = 0;
		for (Format format : formats) {
			format.setIndex(level);
		}
	}

	public void copyNames(List<Format> origins, List<Format> requires) {
		// requires must be at least as long as origins, or get throws IndexOutOfBoundsException.
		for (int i = 0; i < origins.size(); i++) {
			origins.get(i).copyNames(requires.get(i));
		}
	}

}
