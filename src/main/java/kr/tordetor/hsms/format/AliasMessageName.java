/*
 * Renames a message from the value of one of its formats. A library element names the linked
 * format and gives comma lists of values and matching message names. nameByLinkedFormat then
 * applies the name paired with the linked format's current value.
 */
package kr.tordetor.hsms.format;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

class AliasMessageName {
	private final String LINK = "link";
	private final String VALUES = "values";
	private final String ALIASNAMES = "aliasnames";
	private String linkedFormatName;
	private Map<String, String> values = new HashMap<String, String>();

	/**
	 * Leaves the message name unchanged when no link is set, when the message lacks the linked
	 * format, or when that format's aliased value has no mapping.
	 */
	public void nameByLinkedFormat(SFMessage msg) {
		if (null == linkedFormatName) {
			return;
		}
		if (!msg.hasFormatName(linkedFormatName)) {
			return;
		}
		String key = msg.getByName(linkedFormatName).getValue();
		if (!values.containsKey(key)) {
			return;
		}
		msg.setName(values.get(key));
	}

	public void setLinkedFormatName(Element element) {
		if (null == element.getAttribute(LINK)) {
			return;
		}
		setLinkedFormatName(//
				element.getAttributeValue(LINK)//
				, element.getAttributeValue(VALUES)//
				, element.getAttributeValue(ALIASNAMES)//
		);
	}

	private void setLinkedFormatName(String linkFormatName, String value,
			String alias) {
		// Each call drops the earlier mapping before the new pairs are added.
		values.clear();
		linkedFormatName = linkFormatName;
		String[] vits = value.split(",");
		String[] aits = alias.split(",");
		for (int i = 0; i < vits.length; ++i) {
			// A value without an alias name is left out.
			if (i >= aits.length) {
				continue;
			}
			values.put(vits[i], aits[i]);
		}
	}
}
