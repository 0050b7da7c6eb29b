package com.mellatra.utils;

import java.io.UnsupportedEncodingException;

/**
 * Pinyin initials of Chinese text, read off the GB2312 code of each character: the level-1
 * characters are ordered by pinyin, so the code range gives the initial.
 */
public class PinyinUtils {
	private static final int[] STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
			0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
			0xD4D1, 0xD7FA };
	private static final char[] LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();

	private static char getLetter(char c) {
		if (c < 0x80)
			return Character.toUpperCase(c);
		try {
			byte[] b = String.valueOf(c).getBytes("GBK");
			if (b.length == 2) {
				int code = (b[0] & 0xff) << 8 | (b[1] & 0xff);
				for (int i = 0; i < LETTERS.length; i++) {
					if (code >= STARTS[i] && code < STARTS[i + 1])
						return LETTERS[i];
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * One upper-case initial per character ("张三" gives "ZS"); characters with no initial stay as
	 * they are. Null gives "".
	 */
	public static String getFirstLetter(String str) {
		StringBuilder sb = new StringBuilder();
		if (str != null) {
			for (char c : str.trim().toCharArray())
				sb.append(getLetter(c));
		}
		return sb.toString();
	}

	/**
	 * The initial (A-Z) of the first character, or "#" when it has none.
	 */
	public static String getFirstLetterOne(String str) {
		String s = getFirstLetter(str);
		return s.length() > 0 && s.charAt(0) >= 'A' && s.charAt(0) <= 'Z' ? s.substring(0, 1) : "#";
	}
}
