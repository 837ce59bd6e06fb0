/*
 * Gets 1 with response, or -1 with error and stack trace.
 */
package com.syrerel.mia.spg.conn;

public interface TestConnectionListener {
	public void message(int status,String message,String reason);
}
