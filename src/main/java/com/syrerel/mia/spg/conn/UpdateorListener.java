/*
 * Gets a CODE_ constant with text, or "count,size" progress.
 */
package com.syrerel.mia.spg.conn;

public interface UpdateorListener {
	public void message(int code,Object message);
}
