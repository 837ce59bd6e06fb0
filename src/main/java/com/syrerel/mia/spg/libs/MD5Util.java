/*
 * Hashes UTF-8 text with MD5 and returns lowercase hex.
 */
package com.syrerel.mia.spg.libs;

import java.security.MessageDigest;

public class MD5Util {

	// 16位MD5: 32位结果的中间16位
	public static String encode16(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			// Characters 8 to 23 are digest bytes 4 to 11.
			return sb.substring(8, 24);
		} catch (Exception e) {
			// Failures come out unchecked.
			throw new IllegalStateException(e);
		}
	}
}
