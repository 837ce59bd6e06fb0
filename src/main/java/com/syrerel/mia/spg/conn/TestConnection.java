/*
 * Checks that the configured host answers by sending one bodiless request through HttpConnection,
 * mapping its end to status 1 with the response text and its error to -1 with message and stack
 * trace. The default URL applies when the "host" setting is missing.
 */
package com.syrerel.mia.spg.conn;

import com.syrerel.mia.spg.Config;

import java.io.OutputStream;

public class TestConnection{
	
	private TestConnectionListener listener;
	
	public static TestConnection getInstance(){
		return new TestConnection();
	}
	
	public void test(TestConnectionListener testconnectionlistener){
		this.listener = testconnectionlistener;
		String url = Config.getString("host", "http://service.example:9001");
		HttpConnection.request(url, new HttpListener() {
			
			@Override
			public void write(OutputStream os) {}
			
			@Override
			public void error(String message, String reason) {
				listener.message(-1, message,reason);
			}
			
			@Override
			public void end(String result) {
				listener.message(1,result,"");
			}
			
			@Override
			public void message(String message) {}
			
		}, null);
	}
	
	
}
