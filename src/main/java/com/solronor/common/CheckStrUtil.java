/*
 * Password strength checks: each method is true when the string holds at least one character of
 * its class, found with String.matches over the whole input.
 */
package com.solronor.common;

/**
 * 密码强度校验: 是否包含数字、小写字母、大写字母、特殊字符.
 */
public class CheckStrUtil {

	public static boolean isNumber(String str) {
		return str.matches(".*[0-9].*");
	}

	public static boolean isSmall(String str) {
		return str.matches(".*[a-z].*");
	}

	public static boolean isUpper(String str) {
		return str.matches(".*[A-Z].*");
	}

	public static boolean isSpcStr(String str) {
		// Any character outside ASCII digits and letters counts here, so a space or a Chinese
		// character makes this true.
		return str.matches(".*[^0-9a-zA-Z].*");
	}
}
