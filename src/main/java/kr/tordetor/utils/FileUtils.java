/*
 * Tells whether a file or directory exists at a path.
 */
package kr.tordetor.utils;

import java.io.File;

public class FileUtils {

	private FileUtils() {
	}

	public static boolean isExist(String path) {
		return new File(path).exists();
	}
}
