/*
 * Constants for in-app broadcasts: the permission they require and the message service action.
 */
package com.syrerel.mia.spg.libs;

import com.syrerel.mia.spg.Manifest;

public interface IFlag {
	//应用内广播权限
	String PERMISSION = Manifest.permission.MESSAGE;
	//消息服务
	String ACTION_MESSAGE_SERVICE = "com.syrerel.mia.spg.action.MESSAGE_SERVICE";
}
