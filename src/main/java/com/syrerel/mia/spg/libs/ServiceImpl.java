/*
 * Started service whose lifetime bounds the MQTT keep-alive thread, begun in onCreate and stopped
 * in onDestroy.
 */
package com.syrerel.mia.spg.libs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syrerel.mia.spg.mqtt.MQTTService;

/**
 * 消息服务: 保持推送连接
 */
public class ServiceImpl extends Service {
	private MQTTService mqtt = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mqtt = new MQTTService(this);
		mqtt.startKeepAliveThread();
	}

	@Override
	public void onDestroy() {
		mqtt.stopKeepAliveThread();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service has to be started with an intent.
		return null;
	}
}
