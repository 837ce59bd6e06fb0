/*
 * A bound Android service that owns one GATT connection at a time. A client binds, gets the
 * instance from LocalBinder, calls initialize() to fetch the adapter, then calls connect(address).
 * The GATT callback records the link state and starts service discovery once connected. It hands
 * every notified characteristic value to the shared CardUtils before broadcasting. After the
 * discovery broadcast the client reads getSupportedGattServices() and turns on notifications with
 * setCharacteristicNotification, which is what makes onCharacteristicChanged fire.
 */
package com.example.android.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.example.android.CardInterFace.CardUtils;

import java.util.List;

/**
 * The GATT link to one reader. The link state goes out as the com.example.bluetooth.le.ACTION_GATT_*
 * broadcasts; every notified value goes to CardUtils.DataDeal, then out as ACTION_DATA_AVAILABLE.
 */
public class BluetoothLeService extends Service {
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	public BluetoothGatt mBluetoothGatt;
	/**
	 * Written only by the GATT callback and read by isConnected(); false until the first
	 * STATE_CONNECTED arrives.
	 */
	private boolean mConnected = false;
	/**
	 * One parser for the whole service, so every notified value goes through the same CardUtils
	 * instance.
	 */
	private final CardUtils mCardUtils = new CardUtils();
	private final IBinder mBinder = new LocalBinder();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The status argument is not checked, and the connecting and disconnecting states fall
			// through without a broadcast.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
				// Discovery starts here, so the services list is only filled after
				// onServicesDiscovered reports success.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnected = false;
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// After a failed discovery nothing is broadcast, so the client waits without any
			// signal.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mCardUtils.DataDeal(characteristic.getValue());
			broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		}
	};

	private void broadcastUpdate(String action) {
		// The intent carries only the action, with no extras.
		sendBroadcast(new Intent(action));
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// A null manager and a device without an adapter both make initialize() return false.
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * The answer comes later as ACTION_GATT_CONNECTED; the same address reuses its GATT object.
	 */
	public boolean connect(String address) {
		// Reconnecting to the last address reuses the kept GATT object and returns its connect()
		// result.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}
		// Needs the adapter from a successful initialize(). Any new address opens a new GATT
		// object and returns true at once, before the link is up.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		// Only drops the link; mBluetoothGatt stays set, so a later connect() with the same
		// address reuses it.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public boolean isConnected() {
		return mConnected;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before the first connect(), and without services until discovery has finished.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		}
	}
}
