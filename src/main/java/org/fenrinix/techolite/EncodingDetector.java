package org.fenrinix.techolite;

import java.io.File;
import java.io.IOException;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Names the charset of a text file, as juniversalchardet detects it.
 */
public class EncodingDetector {

	/**
	 * Returns the detected charset name, or UTF-8 when none is detected or the file cannot be read.
	 */
	public static String getFileCharacterEncoding(String path) {
		try {
			String encoding = UniversalDetector.detectCharset(new File(path));
			return encoding != null ? encoding : "UTF-8";
		} catch (IOException e) {
			return "UTF-8";
		}
	}
}
