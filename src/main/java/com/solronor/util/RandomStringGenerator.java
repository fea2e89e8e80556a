/*
 * Builds a 12-character SecureRandom string holding three characters from each of the four groups.
 */
package com.solronor.util;

import java.security.SecureRandom;

/**
 * 生成初始密码: 含大写、小写、数字与特殊字符.
 */
public class RandomStringGenerator {

	private static final String[] GROUPS = { "ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnpqrstuvwxyz", "23456789", "!@#$%&*" };
	private static final SecureRandom random = new SecureRandom();

	public static String generateRandomString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			String group = GROUPS[i % GROUPS.length];
			// Each character is inserted at a random position of the text so far, which shuffles
			// the groups instead of cycling them in order.
			sb.insert(random.nextInt(sb.length() + 1), group.charAt(random.nextInt(group.length())));
		}
		return sb.toString();
	}
}
