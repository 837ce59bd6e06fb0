package com.syrerel.mia.spg.plugins.baidu;

/**
 * 定位成功回调
 */
public interface LocListener {
	 /**
	  * 回调
	  * @param status 状态
	  * @param message 提示消息
	  * @param data 返回的结果数据
	  */
	public void onReceive(int status,String message, LocEntity data); 
}
