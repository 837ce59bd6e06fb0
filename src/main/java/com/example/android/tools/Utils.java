package com.example.android.tools;

import java.util.Random;

/**
 * Hex text and reader frames. Hex text is upper case ("9000"). A reader frame is the 5-byte
 * header 00 CD 00 01 len before len bytes; a frame that more frames of the same message follow
 * carries 00 CD 00 00 len.
 */
public class Utils {
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * "00b0 99" gives {0x00, 0xB0, 0x99}; spaces are skipped, odd or non-hex text gives null.
	 */
	public static byte[] hexString2HexBytes(String hex) {
		hex = hex.replace(" ", "");
		if (hex.length() % 2 != 0) {
			return null;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			data[i] = (byte) (high << 4 | low);
		}
		return data;
	}

	/**
	 * Bytes separated by spaces: "00 CD 00 01".
	 */
	public static String byteToHexString(byte[] data) {
		return byteToHexStringWOT(data).replaceAll("..(?!$)", "$0 ");
	}

	/**
	 * Bytes without separator: "00CD0001"; null gives "".
	 */
	public static String byteToHexStringWOT(byte[] data) {
		StringBuilder text = new StringBuilder();
		if (data != null) {
			for (byte b : data) {
				text.append(oneByteToHexStringWOTWZ(b));
			}
		}
		return text.toString();
	}

	/**
	 * Lower case without separator: "00cd0001".
	 */
	public static String bytesToHexString(byte[] data) {
		return byteToHexStringWOT(data).toLowerCase();
	}

	/**
	 * One byte as two digits, with its leading zero: 13 gives "0D".
	 */
	public static String oneByteToHexStringWOTWZ(byte b) {
		return "" + HEX.charAt(b >> 4 & 0x0F) + HEX.charAt(b & 0x0F);
	}

	/**
	 * The whole message in one frame.
	 */
	public static String getString(byte[] data) {
		return getString(data, true);
	}

	/**
	 * One frame of a message; last tells the reader that the message ends with it.
	 */
	public static String getString(byte[] data, boolean last) {
		return (last ? "00CD0001" : "00CD0000") + oneByteToHexStringWOTWZ((byte) data.length) + byteToHexStringWOT(data);
	}

	/**
	 * length random hex digits.
	 */
	public static String getRandomValue(int length) {
		Random random = new Random();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(HEX.charAt(random.nextInt(16)));
		}
		return text.toString();
	}

	/**
	 * Four bytes, high byte first: 1234 gives {0x00, 0x00, 0x04, 0xD2}.
	 */
	public static byte[] intTo4hexBytes(int value) {
		return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	public static void delayM(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
