package com.syrerel.mia.spg.plugins.bluetooth;

/**
 * Shared by DeviceCtrl and DeviceScan. code is "1" on success and "-1" on failure, and the type of
 * data varies per call.
 */
public interface DeviceListener {
	/**
	 * 通知
	 * @param code 返回编号
	 * @param message 返回消息
	 * @param data 返回参数
	 */
	public void notify(String code,String message,Object data);
}
