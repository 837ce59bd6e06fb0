// Stand-in for the Rego Bluetooth printer SDK's regoPrinter (a device): printers are the paired Bluetooth devices, connect succeeds for a paired address, and each printed page goes to android.util.Log.
package rego.printlib.export;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class regoPrinter {
	private static final String TAG = "regoPrinter";
	private final BluetoothAdapter adapter;
	private final ArrayList<String> open = new ArrayList<String>();
	private StringBuilder page;

	public regoPrinter(Context context) {
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** "name,address" of each paired device. */
	public ArrayList<String> CON_GetWirelessDevices(int type) {
		ArrayList<String> list = new ArrayList<String>();
		for (BluetoothDevice d : adapter.getBondedDevices()) list.add(d.getName() + "," + d.getAddress());
		return list;
	}

	public ArrayList<String> CON_GetSupportPrinters() {
		return new ArrayList<String>(Arrays.asList("POS58"));
	}

	/** A handle above 0 when the address is paired, 0 otherwise. */
	public int CON_ConnectDevices(String name, String address, int timeout) {
		for (BluetoothDevice d : adapter.getBondedDevices()) {
			if (d.getAddress().equalsIgnoreCase(address)) {
				open.add(address);
				return open.size();
			}
		}
		return 0;
	}

	public void CON_CloseDevices(int handle) {
		open.set(handle - 1, null);
	}

	/**
	 * Graphic mode and page size are ignored; the page collects text only.
	 */
	public void CON_PageStart(int handle, boolean graphic, int width, int height) {
		page = new StringBuilder();
	}

	public void CON_PageEnd(int handle, int mode) {
		Log.i(TAG, "[" + open.get(handle - 1) + "]\n" + page);
	}

	/**
	 * Reset, alignment and inverse colour do nothing here, so the logged page shows none of them.
	 */
	public void ASCII_CtrlReset(int handle) { }
	public void ASCII_CtrlAlignType(int handle, int align) { }
	public void ASCII_CtrlOppositeColor(int handle, boolean opposite) { }

	public void ASCII_PrintString(int handle, String text, String charset) {
		page.append(text);
	}

	public void ASCII_PrintString(int handle, int font, int bold, int height, int width, int underline, String text, String charset) {
		page.append(text);
	}

	public void ASCII_CtrlFeedLines(int handle, int lines) {
		for (int i = 0; i < lines; i++) page.append('\n');
	}

	public void ASCII_CtrlPrintCRLF(int handle, int lines) {
		for (int i = 0; i < lines; i++) page.append("\r\n");
	}
}
