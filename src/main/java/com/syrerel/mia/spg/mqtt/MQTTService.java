/*
 * Keeps an MQTT connection to a push broker and turns received messages into notifications. A
 * single-thread scheduler, shared statically, runs a check 10 seconds after start and then every
 * 300 seconds. While no client is connected, the check posts RUN_MQTT_CONN to a Handler, which
 * runs mqttConn on a fresh thread. A successful connect subscribes to the device topic and the
 * broadcast topic and shuts the scheduler down; connectionLost restarts it. Incoming payloads pass
 * through the same Handler to sendNotification.
 */
package com.syrerel.mia.spg.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.syrerel.mia.spg.BaseApp;
import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.Main;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.libs.IFlag;
import com.syrerel.mia.spg.libs.Logs;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class MQTTService  implements MqttCallback {
	private static final int NEW_MESSAGE = 1;
	private static final int RUN_MQTT_CONN = 2;
	/**
	 * Seconds between reconnect checks, used as the scheduler period.
	 */
	private final long interval = 300;	
	/**
	 * Static, so every instance shares one scheduler; startKeepAliveThread creates a new one only
	 * when none is running.
	 */
	private static ScheduledExecutorService  scheduled = null;
	private MqttClient client = null;	
	/**
	 * Built from the stored "imei.code" value when the instance is created, so a later change to
	 * that setting does not affect this instance.
	 */
	private final String TOPIC_MYMESSAGE = "/todo/" + Config.getString("imei.code", "");
	private final String TOPIC_BROADCAST="/todo/broadcast";
	private Context mContext = null;
	/**
	 * Holds the most recently constructed instance.
	 */
	public static MQTTService instance = null;
	
	public MQTTService(Context context){
		instance = this;
		this.mContext = context;
	}
	
	public void startKeepAliveThread(){
		if(instance == null){
			Logs.e("尚未初始化实例.");
			return;
		}
		// A shut-down executor cannot take new tasks, so a new one is created in that case.
		if(scheduled == null || scheduled.isShutdown()) {
        	scheduled = Executors.newSingleThreadScheduledExecutor();
        	scheduled.scheduleAtFixedRate(new Runnable() {
            public void run() {
            	Logs.i("["+ BaseApp.class.getName() +"] 扩展心跳检测中.");
            	
            	// client is null after a failed or lost connection. The reconnect is posted to the
            	// Handler rather than run on the scheduler thread.
            	if(client == null || !client.isConnected()) {
	            	sendMessage(RUN_MQTT_CONN, "");
	            }
            }}, 10, interval, TimeUnit.SECONDS);
        }
	}
	public void stopKeepAliveThread(){
		stopThreadScheduledExecutor();
		close();
	}
	private void stopThreadScheduledExecutor(){
		Logs.i("["+ BaseApp.class.getName() +"] 扩展心跳结束.");
		try {
			if (scheduled != null && !scheduled.isShutdown()){
				scheduled.shutdownNow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing the reference lets startKeepAliveThread create a fresh scheduler later.
		scheduled = null;
	}
	
	private String getMqttClientId(){
		String clientId = Config.getString("mqtt.clientid", "");
		// The id falls back to "imei.code" and is stored, so later connects reuse the same id.
		// With a non-clean session, the broker can keep subscriptions for that id.
		if(clientId.equals("")){
			clientId = Config.getString("imei.code", "");
			Config.setObject("mqtt.clientid", clientId);
		}
		return clientId;
	}
	
	/**
	 * synchronized so that overlapping reconnect threads started from the Handler cannot build two
	 * clients at once.
	 */
	private synchronized void mqttConn(){
		if(!this.isNetAvailable())return;
					
		String serverAddress = Config.getString("push.address", "");
		if(serverAddress.equals("")){
			serverAddress = Config.getString("host", "");
		 	if(serverAddress.equals("")){
		 		return;
		 	}else{
		 		serverAddress = serverAddress.replaceFirst("http://", ""); 
		 		serverAddress = serverAddress.replaceFirst("https://", "");
		 		if(serverAddress.indexOf(":") > -1){
		 			serverAddress = serverAddress.substring(0, serverAddress.indexOf(":"));
		 		}
		 		if(serverAddress.lastIndexOf("/") > -1){
		 			serverAddress = serverAddress.substring(0,serverAddress.indexOf("/"));
		 		}
		 	}
		}
		// The scheme and port are stripped again because "push.address" may also carry them; the
		// port always comes from "push.port".
		serverAddress = serverAddress.replaceFirst("http://", ""); 
	 	serverAddress = serverAddress.replaceFirst("https://", "");
	 	
		if(serverAddress.indexOf(":") > -1){
			serverAddress = serverAddress.substring(0,serverAddress.indexOf(":"));
		}
		// 通道端口号
		String port = Config.getString("push.port", "8287");
		if(serverAddress.equals("")){Logs.d("帐号或代理地址未设置");return;}
		String url = "tcp://" + serverAddress + ":" + port;
		String username = "client.user" ;
		String password = "client.password";// 与服务器对应 固定密码
		// Both values are in seconds: the connect timeout and the keep-alive ping interval.
		int CONNECTION_TIMEOUT = 30;
		int KEEP_ALIVE_INTERVAL = 60;
		
		MqttConnectOptions options = new MqttConnectOptions();
		// 不清除会话
		options.setCleanSession(false);
		options.setUserName(username);
		options.setPassword(password.toCharArray());
		// 设置连接超时时间
		options.setConnectionTimeout(CONNECTION_TIMEOUT);
		// 设置tKeepAliveInterval，客户端断开后，broker在必要的时候认为客户端失效的时间
		options.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
		 
		// A new client with in-memory persistence is built on every attempt. On success the
		// scheduler stops; on any failure client is reset so that the next scheduled check
		// retries.
		try {
			// 该实现构造MqttClient 处理设置消息持久
			client = new MqttClient(url, this.getMqttClientId(), new MemoryPersistence());
			// 回调
			client.setCallback(this);
			// 连接
			client.connect(options);
			// 订阅
			client.subscribe(new String[]{TOPIC_MYMESSAGE, TOPIC_BROADCAST}, new int[]{2, 2}); //每个Topic 分别指定Qos
			// 关闭扩展线程
			this.stopThreadScheduledExecutor();
			Logs.i("消息推送已连接..." + url + " " + this.getMqttClientId());
		} catch (Exception e) {
			// 连接失败
			Logs.d("连接失败["+url +" "+e.getMessage()+ "]");
			client = null;
		}
				
	}
	@Override
	public void connectionLost(Throwable cause) {
		Logs.d("MQTT连接已断开.");
		// 断开后重启心跳线程以重新连接
		client = null;
		// stopKeepAliveThread also calls close, which disconnects only a connected client. The
		// recreated scheduler makes its first retry after 10 seconds.
		stopKeepAliveThread();
		startKeepAliveThread();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		try {
			// The payload is decoded as UTF-8 and handed to the Handler. Exceptions are caught so
			// that this callback never throws back into the client.
			sendMessage(MQTTService.NEW_MESSAGE, new String(message.getPayload(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void close(){
		try {
			if (client != null) {
				if (client.isConnected()) {
					// A quiesce time of 0 gives in-flight work no time to finish before
					// disconnecting.
					client.disconnect(0);
				}
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
		
		client = null;
	}
	
	private void sendMessage(int code,String messagetext)
	{
		Message m = new Message();
		m.what = code;
		m.obj = messagetext;
		mHandler.sendMessage(m);
	}
	
	/**
	 * A Handler built with no Looper argument binds to the looper of the constructing thread, so
	 * this class must be constructed on a thread that has one.
	 */
	private final Handler mHandler = new Handler() {
		@Override
	    public void handleMessage(Message m) {
			switch (m.what) {
				case NEW_MESSAGE:
					MQTTService.this.sendNotification(m.obj.toString());//面板消息
					break;	
				case RUN_MQTT_CONN:
					// connect blocks for up to the connection timeout, so it runs on its own
					// thread instead of the Handler's thread.
					new Thread(){
						public void run() {
							mqttConn();
						}
					}.start();
					break;
			}
		}
	};
	private void sendNotification(String message) {
		// The raw payload goes to the running activity only when BaseApp.isActivity returns true;
		// the notification below is posted either way.
		if(BaseApp.isActivity(this.mContext)){
			Intent intent = new Intent("action.message");
			intent.putExtra("action.message.key", message);
			this.mContext.sendBroadcast(intent, IFlag.PERMISSION);
		}
		try {
			// The payload must be a JSON object with "subject" and "message" keys. getString
			// throws if either is missing, and the catch then skips the notification.
			JSONObject msg = new JSONObject(message);
			String subject = IUtils.NullValue(msg.getString("subject"), "");
			String content = IUtils.NullValue(msg.getString("message"), "");
			
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClass(this.mContext, Main.class);
			// Tapping the notification opens Main, and FLAG_ACTIVITY_SINGLE_TOP reuses an instance
			// already on top.
			PendingIntent pIntent = PendingIntent.getActivity(this.mContext, 0, intent, Notification.FLAG_AUTO_CANCEL);
			
			@SuppressWarnings("deprecation")
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.mContext);
			mBuilder.setContentTitle(subject);
			mBuilder.setContentText(content);
			mBuilder.setContentIntent(pIntent);
			mBuilder.setNumber(1);
			mBuilder.setTicker(subject);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
			mBuilder.setAutoCancel(true);
			mBuilder.setOngoing(false);
			mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
			mBuilder.setSmallIcon(R.drawable.icon);
			NotificationManager nManager = (NotificationManager)this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Because the notification id is fixed, each new message replaces the previous
			// notification instead of adding another.
			nManager.notify(2017032501, mBuilder.build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
	/**  
     * 判断是否有网络连接  
     *   
     * @return true 表示网络可用  
     */  
    private boolean isNetAvailable() {
    	ConnectivityManager cm = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {			
			//检查网络连接
			NetworkInfo wifiNetWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Checks Wi-Fi and then mobile for availability, not for an established connection.
			// Other network types return false.
			if(wifiNetWorkInfo != null && wifiNetWorkInfo.isAvailable()){
				return true;
			}else{
				NetworkInfo mobileNetWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if(mobileNetWorkInfo != null && mobileNetWorkInfo.isAvailable()){
					return true;
				}
			}
		}
		return false;
    }
}
