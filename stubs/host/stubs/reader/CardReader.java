// Stand-in for the BLE card reader (service fff0: fff6 takes frames, fff7 notifies answers) and the CPU gas card in it.
package stubs.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.example.android.tools.Crc;
import com.example.android.tools.DESCrypto;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Frames both ways: 00 CD 00 last len, then len bytes; fff6 takes them whole, fff7 sends them in
 * packets of at most 20 bytes. The reader joins the frames of a message up to the one marked
 * last: 00 12 00 00 00 powers the card on, anything else is an APDU for the card. An answer, the
 * card's data and SW1 SW2 and then their Crc, comes back a moment later from another thread, in
 * frames of at most 127 bytes.
 */
public class CardReader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	// the card's 3DES keys: internal authenticate, external authenticate (key 02), line MAC
	public static final String KEY_INTERNAL = "3A7C19E2B5046DF8C1A9562E7B3F0D84";
	public static final String KEY_EXTERNAL = "5E21D07A9C3B68F4A2E5197C0B6D8F31";
	public static final String KEY_MAC = "C4813F6A2D9B07E5F1386C2A4E9D5B70";
	public static final String ATR = "3B690000415358444400000001";
	public static final String CARD_NO = "6101234500000027";
	private static final byte[] OK = hex("9000");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	public BluetoothGatt gatt;
	public volatile boolean silent;
	// the application DF01's files by short id: 1 parameters, 2 purse, 3 and 4 prices, 5 reply
	public final Map<Integer, byte[]> df01 = new HashMap<>();
	private final Map<Integer, byte[]> mf = new HashMap<>();
	private Map<Integer, byte[]> current = mf;
	private byte[] challenge, response;
	private boolean authenticated;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic fff7;
	private volatile boolean notifying;
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();

	public CardReader(String name, String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);
		mf.put(0x19, hex("01" + CARD_NO));
		df01.put(1, fill(45));
		df01.put(2, hex("0000271000000002"));
		df01.put(3, fill(258));
		df01.put(4, fill(258));
		df01.put(5, new byte[49]);
	}

	// every running LE scan sees the reader
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	@Override
	public void onNewGattConnection(BluetoothGatt link) {
		gatt = link;
		ShadowBluetoothGatt shadow = shadowOf(link);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		fff7 = new BluetoothGattCharacteristic(UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		fff7.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(fff7);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(fff7);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				app.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				receive(c.getValue());
				app.onCharacteristicWrite(g, c, status);
			}
		});
		// the link comes up after connectGatt has returned
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
	}

	private void receive(byte[] frame) {
		message.write(frame, 5, frame[4]);
		if (frame[3] == 1) {
			byte[] command = message.toByteArray();
			message.reset();
			new Thread(() -> answer(command)).start();
		}
	}

	private void answer(byte[] command) {
		try {
			Thread.sleep(200);
			if (silent || !notifying || !shadowOf(gatt).isConnected()) return;
			byte[] reply = card(command);
			reply = join(reply, Crc.sendCrc(Crc.CRC16(reply)));
			for (int at = 0; at < reply.length; at += 127) {
				int n = Math.min(127, reply.length - at);
				byte[] frame = join(new byte[]{0, (byte) 0xCD, 0, (byte) (at + n == reply.length ? 1 : 0), (byte) n}, Arrays.copyOfRange(reply, at, at + n));
				for (int p = 0; p < frame.length; p += 20) {
					byte[] packet = Arrays.copyOfRange(frame, p, Math.min(p + 20, frame.length));
					fff7.setValue(packet);
					app.onCharacteristicChanged(gatt, fff7, packet);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private synchronized byte[] card(byte[] c) throws Exception {
		int p1 = c[2] & 0xFF, p2 = c[3] & 0xFF, lc = c[4] & 0xFF;
		String data = hex(c).substring(10);
		switch (c[1] & 0xFF) {
			case 0x12: // power on
				current = mf;
				challenge = null;
				authenticated = false;
				return hex(ATR + "9000");
			case 0xA4: // SELECT by file id
				if (!data.equals("3F00") && !data.equals("DF01")) return hex("6A82");
				current = data.equals("DF01") ? df01 : mf;
				return OK;
			case 0xB0: // READ BINARY: P1 0x80 | short file id, P2 offset
				byte[] file = current.get(p1 & 0x1F);
				return file == null ? hex("6A82") : join(Arrays.copyOfRange(file, p2, p2 + lc), OK);
			case 0x84: // GET CHALLENGE
				challenge = new byte[lc];
				new SecureRandom().nextBytes(challenge);
				authenticated = false;
				return join(challenge, OK);
			case 0x88: // INTERNAL AUTHENTICATE: the cipher waits for GET RESPONSE
				response = hex(DESCrypto.encryptoECBNoPad(KEY_INTERNAL, data));
				return hex("6108");
			case 0xC0: // GET RESPONSE
				return join(response, OK);
			case 0x82: // EXTERNAL AUTHENTICATE: the last challenge under the external key
				authenticated = challenge != null && DESCrypto.encryptoECBNoPad(KEY_EXTERNAL, hex(challenge)).equals(data);
				return hex(authenticated ? "9000" : "63CF");
			case 0xD6: // UPDATE BINARY after external authenticate; MAC over header and data, the challenge as IV
				if (!authenticated) return hex("6982");
				String mac = DESCrypto.calMAC(KEY_MAC, hex(challenge), hex(c).substring(0, 10 + (lc - 4) * 2));
				if (!data.endsWith(mac.substring(0, 8))) return hex("6988");
				System.arraycopy(c, 5, current.get(p1 & 0x1F), p2, lc - 4);
				return OK;
		}
		return hex("6D00");
	}

	private static byte[] fill(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) data[i] = (byte) (i % 100);
		return data;
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	public static String hex(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	private static byte[] hex(String text) {
		return HexFormat.of().parseHex(text);
	}
}
