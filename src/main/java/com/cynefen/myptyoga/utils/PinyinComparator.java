package com.cynefen.myptyoga.utils;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * 拼音比较器：首字符为英文字母的排在前面，字母之间不区分大小写比较
 * 
 */
public class PinyinComparator implements Comparator<PinyinSortAble> {

	/**
	 * Names starting with an English letter sort first and compare case-insensitively with each
	 * other; whenever f1 does not start with a letter, the result is 1 if f2 starts with one, else 0.
	 */
	@Override
	public int compare(PinyinSortAble f1, PinyinSortAble f2) {
		String strF1PY = f1.getPinyinForSort();
		String strF2PY = f2.getPinyinForSort();
		int nRet = (TextUtils.isEmpty(strF2PY) || !isEnglishChar(strF2PY.charAt(0))) ? 0 : 1;
		if (TextUtils.isEmpty(strF1PY)) {
			// just return
		} else {
			char firstChar = strF1PY.charAt(0);
			if (!isEnglishChar(firstChar)) {
				// just return
			} else {
				// f1 starts with an English letter
				if (TextUtils.isEmpty(strF2PY)) {
					nRet = -1;
				} else {
					if (!isEnglishChar(strF2PY.charAt(0))) {
						nRet = -1;
					} else {
						nRet = f1.getPinyinForSort().compareToIgnoreCase(f2.getPinyinForSort());
					}
				}
			}
		}
		return nRet;
	}

	private static boolean isEnglishChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * Returns the uppercased first character, or defaultChar for an empty string or a non-letter
	 * start: "abc" gives 'A', "1a" gives defaultChar.
	 */
	public static char getFirstChar(String strSrc, char defaultChar) {
		char cPYFirst = defaultChar;
		if (!TextUtils.isEmpty(strSrc)) {
			cPYFirst = strSrc.toUpperCase().charAt(0); // 获取字符串首字母
			if (!isEnglishChar(cPYFirst)) {
				cPYFirst = defaultChar; // 所有不是字母的都设为默认字符
			}
		}
		return cPYFirst;
	}

}
