/*
 * Represents a list item in a message-format tree, holding ordered child formats up to a declared
 * length. Children arrive through add, which passes any extra item up to the parent once the list
 * is full. Its encode, logFormat and setIndex methods work on the list first and then recurse into
 * the children. A variable-length list can be expanded to a concrete size with duplicateChildren,
 * which clones the first child as a template. copyNames and isWellKnown both call
 * duplicateChildren before matching children one by one against another tree.
 */
package kr.tordetor.hsms.format;

import java.util.ArrayList;
import java.util.List;

import kr.tordetor.utils.Assert;
import kr.tordetor.utils.MemoryBuffer;

import org.jdom.Element;

public class ListFormat extends AbstractFormat {
	public static final int TYPE = 0;
	
	private List<Format> children = new ArrayList<Format>();
	
	public ListFormat() {}
	
	public ListFormat(int length) {
		this("", length);
	}
	
	public ListFormat(String name, int length) {
		setName(name);
		setLength(length);
	}
	
	@Override
	public boolean isStrictValue() {
		return false;
	}

	@Override
	public boolean isListFormat() {
		return true;
	}

	/**
	 * Builds a new child list for the copy; each child points at the clone's message while it is
	 * cloned, and is then pointed back at this list's message.
	 */
	@Override
	public Object clone() {
		ListFormat clone = (ListFormat) super.clone();
		
		clone.setChildren(new ArrayList<Format>());
		for (Format child : getChildren()) {
			child.setMessage(clone.getMessage());
			clone.add((Format) child.clone());
			child.setMessage(getMessage());
		}
		return clone;
	}

	/**
	 * Adopts the item while fewer children than the declared length exist, and otherwise hands it
	 * to the parent; for example, with length 2 and two children, a third add goes up a level.
	 */
	@Override
	public Format add(Format format) {
		super.add(format);
		
		if (getLength() > getChildren().size()) { // Not Over! Add Child
			format.setParent(this);
			getChildren().add(format);
		} else { // Over! Send parent
			getParent().add(format);
		}
		
		// Returning a nested list lets the caller add into it next; for any other item the caller
		// stays at this list.
		return format.isListFormat() ? format : this;
	}

	public int getType() {
		return TYPE;
	}
	
	public String getLogType() {
		return "L";
	}
	
	/**
	 * A list has no scalar value, so its declared length stands in for the value here and in
	 * getIntValue.
	 */
	@Override
	public String getValue() {
		return String.valueOf(getLength());
	}

	@Override
	public int getIntValue() {
		return getLength();
	}
	
	@Override
	public void setValue(String value) {
		// Nothing Todo
	}

	@Override
	int decoding(byte[] bs, int pos) {
		return super.decoding(bs, pos);
	}

	/**
	 * Marks the list fixed, then writes the format byte and the length bytes, and then each
	 * child's encoding in order.
	 */
	@Override
	public void encode(MemoryBuffer mb) {
		setFixedLength(true);
		mb.append(new byte[] { getEncodeAddedLengthType() });
		mb.append(getEncodeFormatLength());
		
		for (Format format : getChildren())
			format.encode(mb);
	}

	protected byte[] encodeOneValue(String iter) {
		Assert.fail("not supported method");
		return null;
	}

	public List<Format> getChildren() {
		return children;
	}

	public void setChildren(List<Format> children) {
		this.children = children;
	}

	public String treeString() {
		String name = (getFullName() == null || getFullName().equals("") ? "" : " " + getFullName());
		String fixed = (this.isFixedLength() ? "" : "V");

		return getLogType() + " " + getLength() + fixed + name;
	}
	public String logFormat() {
		StringBuffer sb = new StringBuffer(256);
		sb.append(super.logFormat());
		
		for (Format format : getChildren())
			sb.append(format.logFormat());
		return sb.toString();
	}
	
	public void setIndex(int level) {
		super.setIndex(level);
		
		for (Format format : getChildren())
			format.setIndex(level + 1);
	}
	
	public Format fromLibrary(Element element) {
		super.fromLibrary(element);

		List<Element> children = element.getChildren();
		for (Element e : children) {
			Format format = Formatter.newInstance(e.getName());
			format.setMessage(getMessage());
			
			format.fromLibrary(e);
			add(format);
		}
		return this;
	}

	/**
	 * A list owns no value bytes of its own, so the read position is returned unchanged.
	 */
	@Override
	public int valueCopy(byte[] bs, int pos) {
		return pos;
	}
	
	/**
	 * A variable-length list first grows to the length of require, so that the loop below can pair
	 * the children one by one by index.
	 */
	public Format copyNames(Format require) {
		super.copyNames(require);		
		
		if (!isFixedLength())
			duplicateChildren(require.getLength());

		for (int i = 0; i < getChildren().size(); i++) {
			getChild(i).copyNames(require.getChild(i));
		}
		return require;
	}
	
	// L 2
	// 	 L 3
	//      L 4
	//	 L 5
	//		L 2
	// 			A 32760
	//			U4 4
	//			List 10
	public void duplicateChildren(int size) {
		// Requires at least one child, because child 0 is the template; afterwards the list is
		// fixed, with size indexed copies.
		if (this.isFixedLength()) {
			Assert.fail("Fixed list %s can't duplicate", getName());
		}
		
		Format origin = (Format) getChild(0).clone();
		
		removeChildren();
		for (int i = 0; i < size; i++)
			add(((AbstractFormat) origin).cloneIndexed(i));
		
		this.setFixedLength(true);
		setLength(size);
	}
	
	protected Format cloneIndexed(int attach) {
		Format clone = super.cloneIndexed(attach);
		
		// Children copied by cloneIndexed are discarded and rebuilt so every level gets the same
		// attach value.
		clone.getChildren().clear();
		for (int i = 0; i < getChildren().size(); i++) {
			Format copy = ((AbstractFormat) getChild(i)).cloneIndexed(attach);
			clone.add(copy);
		}
		return clone;
	}
	
	/**
	 * A fixed list must match the child count exactly, while a variable list accepts up to its
	 * declared length and is then expanded to the checked count before the child-by-child
	 * comparison.
	 */
	public boolean isWellKnown(Format checkIt) {
		if (!super.isWellKnown(checkIt))
			return false;
		
		if (isFixedLength()) {
			if (getChildren().size() !=	checkIt.getChildren().size()) {
				setComment("xxxxx List Count Not Equal");
				return false;
			}	
		} else {
			if (checkIt.getChildren().size() > super.getLength()) {
				setComment("xxxxx Too Long Child");
				return false;
			} else 
				duplicateChildren(checkIt.getChildren().size());
		}
		return new FormatVisitor().isWellKnown(this, checkIt);
	}
}
