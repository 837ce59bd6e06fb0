/*
 * Receives each payment or auth result as code, message and data.
 */
package com.syrerel.mia.spg.plugins.alipay;

public interface AlipayListener {
	public void message(String code,String message,Object data);
}
