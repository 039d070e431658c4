/*
 * Parses an XML file into a JDOM Document; parse and read errors pass to the caller.
 */
package kr.tordetor.utils;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class JdomUtils {

	private JdomUtils() {
	}

	public static Document loadFile(String path) throws JDOMException, IOException {
		return new SAXBuilder().build(new File(path));
	}
}
