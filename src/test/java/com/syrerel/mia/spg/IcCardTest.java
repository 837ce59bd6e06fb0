/*
 * Drives the gas-card path of icCardApi from scan through connect, reset, card and user-info
 * reads, recharge encoding, writeCard and close, with a CardReader answering over Bluetooth LE.
 * setUp turns on BLE, binds BluetoothLeService for the service DeviceCtrl asks for, and clears the
 * global DeviceCtrl so each test starts unconnected. Other tests call CardUtils, ShanXiDiDian and
 * CardRwCmd directly to check how reader packets are matched to the commands waiting for them. A
 * DES round trip is also checked.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.android.CardInterFace.CardRwCmd;
import com.example.android.CardInterFace.CardUtils;
import com.example.android.Service.BluetoothLeService;
import com.example.android.Use.ShanXiDiDian;
import com.example.android.Use.domain.getRespone;
import com.example.android.tools.DESCrypto;
import com.example.android.tools.Utils;
import com.syrerel.mia.spg.plugins.bluetooth.DeviceCtrl;
import com.syrerel.mia.spg.webkit.DeviceVarib;
import com.syrerel.mia.spg.webkit.TestKit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.reader.CardReader;

// job 19: the gas card through icCardApi, on the reader stand-in
@RunWith(RobolectricTestRunner.class)
public class IcCardTest {
	private static final String ADDRESS = "00:15:83:31:4A:7C";
	private Main main;
	/**
	 * Answers commands over GATT and keeps the card's records in df01, which tests read back after
	 * writes.
	 */
	private CardReader reader;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// The BLE feature and an enabled adapter are needed for scanning; scanWithBluetoothOff
		// shows the failure without them.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Android binds the reader service DeviceCtrl asks for; under Robolectric the test hands it over
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		// Unbinding then does not call onServiceDisconnected on the bound connection.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Static shared controller; clearing it keeps a DeviceCtrl left over from an earlier test
		// from being reused.
		DeviceVarib.m_glo_DeviceCtrl = null;
		reader = new CardReader("IC-READER", ADDRESS);
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * The action name doubles as the callback id, so each answer is read back under the action's
	 * own name; extra fields in more are spliced into the JSON as given.
	 */
	private JSONObject card(String action, String more) throws Exception {
		TestKit.call(main, "{event:'icCardApi',callbackid:'" + action + "',action:'" + action + "'" + more + "}");
		return Answer.of(main, action);
	}

	/**
	 * Connects to the reader by the name and address it advertises.
	 */
	private JSONObject start() throws Exception {
		return card("startCard", ",deviceName:'IC-READER',deviceAddress:'" + ADDRESS + "'");
	}

	// what the HSM answers for encodeCard's parameters: its random, both authentications, the two MACs
	private static String hsm(JSONObject p, String internalKey) throws Exception {
		// Builds the writeCard data from encodeCard's output: "00", a fixed host random, that
		// random encrypted with internalKey, the card's challenge encrypted with the external key,
		// then the first 8 hex digits of two MACs keyed by the challenge. Passing the external key
		// as internalKey yields a wrong internal authentication.
		String rand = "0F1E2D3C4B5A6978", challenge = p.getString("randFromCard");
		return "00" + rand + DESCrypto.encryptoECBNoPad(internalKey, rand)
				+ DESCrypto.encryptoECBNoPad(CardReader.KEY_EXTERNAL, challenge)
				+ DESCrypto.calMAC(CardReader.KEY_MAC, challenge, "04D682000C" + p.getString("fileMoney")).substring(0, 8)
				+ DESCrypto.calMAC(CardReader.KEY_MAC, challenge, "04D6850035" + "00".repeat(49)).substring(0, 8);
	}

	@Test
	public void rechargeWritesThePurse() throws Exception {
		card("startScan", "");
		reader.advertise();
		// Ten seconds of main-looper time let the scan run out, so its end callback answers with
		// the found readers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		JSONObject a = Answer.of(main, "startScan");
		assertEquals("搜索结束", a.getString("message"));
		assertEquals(ADDRESS, a.getJSONObject("dataset").getString("IC-READER"));

		assertEquals("设备连接成功", start().getString("message"));
		a = card("initCard", "");
		assertEquals("复位成功", a.getString("message"));
		assertEquals(CardReader.ATR + "9000", a.getString("dataset").substring(0, 30));
		// The readCard dataset begins with the 16-digit card number.
		assertEquals(CardReader.CARD_NO, card("readCard", "").getString("dataset").substring(0, 16));
		a = card("readUserInfo", "");
		assertEquals("读用户信息成功", a.getString("message"));
		// The fileParam in readUserInfo's answer is record 1 of df01 in hex.
		assertEquals(CardReader.hex(reader.df01.get(1)), a.getJSONObject("dataset").getString("fileParam"));

		JSONObject p = card("encodeCard", ",amount:'50.5',gdcs:'3',dbbh:'20240001'").getJSONObject("dataset");
		assertEquals(CardReader.CARD_NO, p.getString("cardNum"));
		// fileMoney is what encodeCard computes for amount 50.5 and gdcs 3, and after writeCard
		// record 2 holds exactly that value.
		assertEquals("000013BA00000003", p.getString("fileMoney"));
		a = card("writeCard", ",data:'" + hsm(p, CardReader.KEY_INTERNAL) + "'");
		assertEquals("充值成功", a.getString("message"));
		assertEquals("000013BA00000003", CardReader.hex(reader.df01.get(2)));

		assertEquals("设备已关闭", card("closeCard", "").getString("message"));
		// closeCard also disconnects the GATT link.
		assertFalse(shadowOf(reader.gatt).isConnected());
	}

	@Test
	public void wrongHsmAnswerFailsAtInternalAuthenticate() throws Exception {
		start();
		card("readUserInfo", "");
		JSONObject p = card("encodeCard", ",amount:'20',gdcs:'4'").getJSONObject("dataset");
		// With the wrong key the card rejects internal authentication, the failure dataset carries
		// the reader's reply bytes, and record 2 keeps its starting value.
		JSONObject a = card("writeCard", ",data:'" + hsm(p, CardReader.KEY_EXTERNAL) + "'");
		assertEquals("充值失败", a.getString("message"));
		assertEquals(" 00 10 23", a.getString("dataset"));
		assertEquals("0000271000000002", CardReader.hex(reader.df01.get(2)));
	}

	// the reader's packet 300 ms after the command, as the BLE callback hands it on
	private static void readerSends(String packet) {
		new Thread(() -> {
			Utils.delayM(300);
			new CardUtils().DataDeal(Utils.hexString2HexBytes(packet));
		}).start();
	}

	// SW1 SW2 before the Crc after an unknown command, a reply during WriteCard's pause, a short answer to power on, two frames in a packet
	@Test
	public void repliesReachTheirCommands() throws Exception {
		start();
		// ShanXiDiDian is only used here to send APDUs over the connection startCard opened; its
		// null arguments are not touched by these calls.
		ShanXiDiDian card = new ShanXiDiDian(null, null);
		card.SendAPDUV("00A4000002DF01");
		assertEquals(3, card.SendAPDUOK("00CA000000"));
		getRespone r = card.SendAPDUV("00B0820008");
		assertEquals("0000271000000002" + "9000", CardReader.hex(r.getdata) + CardReader.hex(r.Sw1Sw2));
		// With the reader silent, only packets injected by readerSends arrive.
		reader.silent = true;
		readerSends("00CD00010490001234");
		// WriteCard returns the reply's payload after the packet header, the status and the two
		// bytes after it.
		assertEquals("90001234", CardReader.hex(card.WriteCard("00", new byte[]{1, 2})));
		readerSends("00CD0001046A821234");
		// An error status in reply to power-on makes IniCard return -1.
		assertEquals(-1, new CardUtils().IniCard());
		// Two frames in one packet and a third packet are joined in order into readCodeArea.
		new CardUtils().DataDeal(Utils.hexString2HexBytes("00CD000003010203" + "00CD0000020405"));
		new CardUtils().DataDeal(Utils.hexString2HexBytes("00CD00010490001234"));
		assertEquals("01020304059000" + "1234", CardReader.hex(CardUtils.readCodeArea));
	}

	// CardRwCmd: a chip card after a swipe, the init result, the V1 card's read sequence
	@Test
	public void cardStepsAfterASwipe() {
		List<String> shown = new ArrayList<>();
		// The handler records each card_name message, so the test can read the texts the steps
		// would show.
		CardRwCmd rw = new CardRwCmd(null, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				shown.add(m.getData().getString("card_name"));
			}
		});
		rw.setBtnindex(4);
		rw.handleReply(new byte[0]);
		rw.IniCard("");
		rw.DataDeal(Utils.hexString2HexBytes("00CD00010F" + "3B690000005358444400000001" + "9000"));
		// The chip card's reset answer sets CardSelectType to 4.
		assertEquals(4, rw.CardSelectType);
		rw.IniCard("");
		rw.DataDeal(Utils.hexString2HexBytes("00CD00010F" + CardReader.ATR + "9000"));
		rw.setBtnindex(2);
		rw.handleReply(new byte[]{(byte) 0x90, 0});
		rw.DataDeal(Utils.hexString2HexBytes("00CD0001029000"));
		// Messages posted to the main looper only arrive after idling it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.contains("初始化CPU购电卡成功"));
		assertEquals("选择DF文件。。", shown.get(shown.size() - 1));
	}

	@Test
	public void desDecryptsWhatItEncrypts() throws Exception {
		String plain = "0011223344556677" + "8899AABBCCDDEEFF";
		// Encrypting with calTACSignalDES and decrypting with calDESignalDES under the same key
		// and empty second argument returns the 16-byte input.
		assertEquals(plain, DESCrypto.calDESignalDES(CardReader.KEY_MAC, "", DESCrypto.calTACSignalDES(CardReader.KEY_MAC, "", plain)));
	}

	@Test
	public void silentReaderTimesOut() throws Exception {
		start();
		// A silent reader lets initCard time out, which answers code "-1" and the reset-failed
		// text.
		reader.silent = true;
		JSONObject a = card("initCard", "");
		assertEquals("-1", a.getString("code"));
		assertEquals("复位失败,请检查电卡插入是否正确!", a.getString("message"));
	}

	// 同名的两台读卡器都列出
	@Test
	public void scanListsReadersWithTheSameName() throws Exception {
		card("startScan", "");
		reader.advertise();
		// A second reader with the same name is kept under the name followed by its address in
		// brackets, so neither entry overwrites the other.
		new CardReader("IC-READER", "00:15:83:31:4A:7D").advertise();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		JSONObject list = Answer.of(main, "startScan").getJSONObject("dataset");
		assertEquals(ADDRESS, list.getString("IC-READER"));
		assertEquals("00:15:83:31:4A:7D", list.getString("IC-READER(00:15:83:31:4A:7D)"));
	}

	// 服务绑定之前再次startCard, 绑定后照样连接
	@Test
	public void startCardAgainBeforeServiceConnects() throws Exception {
		// DeviceCtrl is driven directly: two startCard calls before the service binds still end in
		// one success message once it binds; onDestroy releases it.
		DeviceCtrl ctrl = new DeviceCtrl(main);
		List<String> messages = new ArrayList<>();
		ctrl.setListener((code, message, data) -> messages.add(message));
		ctrl.setDeviceAddress(ADDRESS);
		ctrl.startCard();
		ctrl.startCard();
		TestKit.waitFor(() -> messages.contains("设备连接成功"));
		ctrl.onDestroy();
	}

	@Test
	public void scanWithBluetoothOff() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With Bluetooth off, startScan fails at once with a turn-on-Bluetooth message.
		assertEquals("搜索失败[请打开启蓝牙设备]", card("startScan", "").getString("message"));
	}

	@Test
	public void startCardWithoutAddress() throws Exception {
		// Without deviceAddress, startCard answers the address-lost message.
		assertEquals("设备地址丢失", card("startCard", "").getString("message"));
	}
}
