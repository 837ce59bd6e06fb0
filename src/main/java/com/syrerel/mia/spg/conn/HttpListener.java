/*
 * Callbacks for HttpConnection: write supplies the body, message reports progress, end or error
 * finishes.
 */
package com.syrerel.mia.spg.conn;

import java.io.OutputStream;

public interface HttpListener{
	public void message(String messager);
	public void error(String error,String reason);
	public void end(String result);
	public void write(OutputStream os);
}
