/*
 * Encodes text as UTF-8 bytes in 3-byte groups and decodes by collecting 6 bits per character,
 * both through the alphabet and pad character of Shared.
 */
package com.syrerel.mia.spg.b64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text with the alphabet of Shared
 */
public class Base64 {

	public static String encode(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		// Each group of three bytes becomes 24 bits in n and then four characters. For example,
		// "Man" gives n = 0x4D616E and alphabet indexes 19, 22, 5, 46. A last group of one byte
		// yields two characters plus two pads.
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) n |= data[i + 2] & 0xff;
			sb.append(Shared.chars.charAt(n >> 18 & 63));
			sb.append(Shared.chars.charAt(n >> 12 & 63));
			sb.append(i + 1 < data.length ? Shared.chars.charAt(n >> 6 & 63) : Shared.pad);
			sb.append(i + 2 < data.length ? Shared.chars.charAt(n & 63) : Shared.pad);
		}
		return sb.toString();
	}

	public static String decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0, bits = 0;
		for (int i = 0; i < text.length(); i++) {
			int v = Shared.chars.indexOf(text.charAt(i));
			// Any character not found in Shared.chars is skipped.
			if (v < 0) continue;
			n = n << 6 | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(n >> bits & 0xff);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
