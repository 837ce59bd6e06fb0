/*
 * Checked exception that carries a numeric code next to its message.
 */
package com.syrerel.mia.spg.libs;

public class MiaException extends Exception {
	private final int code;

	public MiaException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
