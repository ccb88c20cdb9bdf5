/*
 * Builds a pinyin head-letter string for a text using pinyin4j.
 */
package com.garbefen.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

public class CHSSpell {
	/**
	 * 每个汉字取拼音首字母，字母和数字保留，其余字符去掉，如"在校" -> "zx"
	 */
	public static String getHeadSpellCode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// ASCII letters and digits are kept as they are; spaces and punctuation are dropped.
			if (c < 128) {
				if (Character.isLetterOrDigit(c))
					sb.append(c);
				continue;
			}
			// pinyin4j returns null for characters that are not Chinese, so those are dropped. For
			// a character with several readings only the first is used, for example 男 gives "n".
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0].charAt(0));
			}
		}
		return sb.toString();
	}
}
