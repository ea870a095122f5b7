package com.lannezo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * @return the content of the file, read as UTF-8
	 */
	public static String toString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
