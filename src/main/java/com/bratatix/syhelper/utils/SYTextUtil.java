package com.bratatix.syhelper.utils;

import java.util.UUID;

/**
 * Text helpers for input length limits and upload keys.
 */
public class SYTextUtil {

	/**
	 * Length in display units: a character outside Latin-1 (a Chinese character, for example)
	 * counts 2, any other counts 1, so "ab中" gives 4. Null gives 0.
	 */
	public static int getWordCount(String text) {
		if (text == null) {
			return 0;
		}
		int count = 0;
		int i = 0;
		while (i < text.length()) {
			int codePoint = text.codePointAt(i);
			count += codePoint > 0xFF ? 2 : 1;
			i += Character.charCount(codePoint);
		}
		return count;
	}

	/**
	 * A new key for an uploaded file: the current time in milliseconds and a random part, for
	 * example "1429000000000_3f2a9c...". Callers append an extension where they need one.
	 */
	public static String createFileName() {
		return System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
	}
}
