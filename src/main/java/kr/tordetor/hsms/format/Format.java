/*
 * Defines the tree node shared by message items. Each node carries a type code, a name or alias, a
 * value held as text, a length, a parent and children, and can encode itself into a MemoryBuffer.
 * FormatVisitor builds such trees while decoding by adding each new item to the current parent. It
 * also encodes a list of nodes, in order, into one buffer.
 */
package kr.tordetor.hsms.format;

import java.util.List;

import kr.tordetor.utils.MemoryBuffer;

import org.jdom.Element;

public interface Format extends Cloneable {

    public abstract void setIndex(int level);

    /**
     * Counts values rather than bytes: the numeric formats multiply it by their per-value byte
     * size when copying.
     */
    public abstract int getLength();

    public abstract void setLength(int length);

    public abstract String getName();

    public abstract String getFullName();

    public abstract void setName(String name);

    public abstract String getOriginValue();

    public abstract String getValue();

    public abstract int getType();

    public abstract String getTrimValue();

    public abstract int getIntValue();

    public abstract void setValue(String value);

    public abstract void setIntValue(int value);

    /**
     * FormatVisitor.decoding calls this with each freshly decoded item to attach it under the
     * current parent.
     */
    public abstract Format add(Format format);

    public abstract Format add(int type, int length, String name, int value);

    public abstract Format add(int type, int length, String name, String value);

    public abstract Format getByIndex(int index);

    public abstract Format getByIndex(int... idx);
    
    public abstract Format idx(int... idx);

    public abstract String getAliasName();

    public abstract void setAliasName(String alias);

    public abstract Format getParent();

    public abstract void setParent(Format parent);

    public abstract Format getFirstList();

    public abstract Format getFirstChild();

    public abstract Format getChild(int idx);

    public abstract boolean hasChildren();

    public abstract boolean hasName();

    /**
     * During decoding, a node that reports true becomes the parent of the items that follow it.
     */
    public abstract boolean isListFormat();

    public abstract boolean isAsciiFormat();

    /**
     * FormatVisitor.decoding sets this to true on every item it builds from received bytes.
     */
    public abstract void setFixedLength(boolean fixedLength);

    public abstract boolean isFixedLength();

    /**
     * FormatVisitor compares two trees through this method, pairing children by index.
     */
    public abstract boolean isWellKnown(Format format);

    public abstract String getAttachIndex();

    public abstract void setAttachIndex(String attachIndex);

    public abstract void replace(Format source, Format format);

    public abstract Object clone();

    public abstract List<Format> getChildren();

    public abstract Format fromLibrary(Element e);

    public abstract String logFormat();

    /**
     * FormatVisitor applies this pairwise, by index, across two lists in the same order.
     */
    public abstract Format copyNames(Format require);

    public abstract SFMessage getMessage();

    public abstract void setMessage(SFMessage message);

    public abstract void duplicateChildren(int count);

    public abstract void removeChildren();

    /**
     * Called once per top-level item, in list order, with all calls writing into the same buffer.
     */
    public abstract void encode(MemoryBuffer body);


    public abstract byte[] getArrays();

    public abstract void setArrays(byte[] arrays);

}
