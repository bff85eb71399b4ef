package com.selvidex.ewan;

public class StringUtils {

	/**
	 * @return 字符串为 null 或长度为 0 时返回 true
	 */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
