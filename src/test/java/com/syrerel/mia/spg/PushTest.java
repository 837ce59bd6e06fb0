package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.mia.spg.libs.ServiceImpl;
import com.syrerel.mia.spg.webkit.TestKit;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** 推送与网络: MQTT消息到通知和页面, 开机启动消息服务, 断网提示 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * One broker serves every test in the class, so setUp clears seen rather than starting a new
	 * broker.
	 */
	private static Server broker;
	// 代理看到的连接(clientId)与订阅(topic)
	private static final Set<String> seen = ConcurrentHashMap.newKeySet();
	private ServiceController<ServiceImpl> service;

	@BeforeClass
	public static void startBroker() throws Exception {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		// Port 0 makes the broker pick a free port, which setUp reads back with getPort.
		p.setProperty("port", "0");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
			public String getID() { return "push"; }
			// Session errors are ignored so they do not fail the broker; the tests check only what
			// lands in seen.
			public void onSessionLoopError(Throwable e) {}
			public void onConnect(InterceptConnectMessage m) { seen.add(m.getClientID()); }
			public void onSubscribe(InterceptSubscribeMessage m) { seen.add(m.getTopicFilter()); }
		}));
	}

	@AfterClass
	public static void stopBroker() {
		broker.stopServer();
	}

	@Before
	public void setUp() {
		seen.clear();
		Config.setObject("push.port", String.valueOf(broker.getPort()));
	}

	@After
	public void tearDown() {
		// Destroys a service still running after a test so its connection and heartbeat do not
		// reach the next test.
		if (service != null) service.destroy();
	}

	@Test
	public void messageOnEachTopicReachesNotificationAndPage() throws Exception {
		// push.address gives the service a broker host, so it connects after the first heartbeat.
		Config.setObject("push.address", "127.0.0.1");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		start(shadowOf(main.getApplication()).getNextStartedService());
		String mine = "/todo/" + Config.getString(Config.K_IMEI, "");
		Thread.sleep(10000); // 心跳首次在10秒后连接
		TestKit.waitFor(() -> seen.contains(mine) && seen.contains("/todo/broadcast"));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String topic : new String[] { mine, "/todo/broadcast" }) {
			String msg = "{\"subject\":\"" + topic.replace('/', '.') + "\",\"message\":\"m\"}";
			// Published from inside the broker at QoS 1 with client id "test"; the page must then
			// load javascript:Amia.pushMessage with the same JSON.
			broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
					.payload(Unpooled.copiedBuffer(msg, StandardCharsets.UTF_8)).build(), "test");
			TestKit.waitFor(() -> ("javascript:Amia.pushMessage(" + msg + ")").equals(TestKit.js(main)));
			assertEquals(topic.replace('/', '.'), shadowOf(shadowOf(nm).getNotification(2017032501)).getContentTitle().toString());
		}
		// Destroying the service must disconnect it, so the broker ends with no connected clients.
		service.destroy();
		service = null;
		TestKit.waitFor(() -> broker.listConnectedClients().isEmpty());
	}

	@Test
	public void bootStartsServiceThatConnectsOnlyWithAnAddressOrHost() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The boot broadcast must start the message service, whose intent is reused below for the
		// restart.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestKit.idle();
		Intent intent = shadowOf(app).getNextStartedService();
		start(intent);
		// After the first heartbeat plus five more seconds, seen must still be empty, because
		// neither push.address nor a host is set.
		Thread.sleep(10500); // 心跳首次在10秒后连接
		TestKit.idle();
		Thread.sleep(5000);
		assertTrue(seen.isEmpty());
		// 无推送地址时取host的主机名
		Config.setObject(Config.K_HOST, "http://127.0.0.1:1/mia");
		// The service is restarted with the same intent so the new host is in place for its next
		// connection; the port still comes from push.port.
		service.destroy();
		start(intent);
		Thread.sleep(10000);
		TestKit.waitFor(() -> seen.contains("/todo/broadcast"));
	}

	@Test
	public void networkLostShowsTipUntilBack() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
		// No active network, with both wifi and mobile disconnected, should show the tip
		// "网络连接已断开...".
		cm.setActiveNetworkInfo(null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestKit.idle();
		PopupWindow tip = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(tip.isShowing());
		assertEquals("网络连接已断开...", ((TextView) tip.getContentView().findViewById(R.id.network_tip_message)).getText().toString());
		// Bringing wifi back up and broadcasting again must dismiss the same popup.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestKit.idle();
		assertFalse(tip.isShowing());
	}

	// 清单把消息服务的intent解析到ServiceImpl, 再由Robolectric创建
	private void start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(ServiceImpl.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		service = Robolectric.buildService(ServiceImpl.class, intent).create();
	}

	/**
	 * Builds a NetworkInfo whose detailed and plain states are both connected or both
	 * disconnected, with subtype 0 and availability true.
	 */
	private static NetworkInfo network(int type, boolean up) {
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
