/*
 * Finds Bluetooth devices for the reader. startLeScan checks that Bluetooth exists, is switched on
 * and supports LE, then reports the bonded devices and runs an LE scan that stops after
 * SCAN_PERIOD. Devices collect in mDeviceList as display name to address, and the whole list goes
 * to the DeviceListener on each find and when the scan ends. Setup failures are reported with code
 * "-1" and the exception message. stopLeScan drops the adapter and the handler, so each new scan
 * fetches both again, while list entries persist across scans.
 */
package com.syrerel.mia.spg.plugins.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.libs.Option;

import java.util.Set;

/**
 * 设备扫描
 *
 */
public class DeviceScan {
	/**
	 * Scan length in milliseconds; the runnable posted in startLeScan stops the scan after this
	 * long.
	 */
	private static final long SCAN_PERIOD = 10000;                          //蓝牙搜索时间
	private Context	mContext = null;										//上下文
	private BluetoothManager mBluetoothManager = null;						//蓝牙服务管理
	private BluetoothAdapter mBluetoothAdapter = null;						//蓝牙管理
	
	private DeviceListener mDeviceListener = null;                          //监听
	/**
	 * Used only to post the delayed stop; stopLeScan sets it to null, and the next scan creates a
	 * new one.
	 */
	private Handler mHandler = null;                                        //对象
	
    /**
     * Maps display name to address; listName keeps devices that share a name apart.
     */
    private Option mDeviceList = null;                            			//已配对的蓝牙设置列表
	
	public DeviceScan(Context context) {
		mContext = context;
		mDeviceList = new Option();
		mHandler = new Handler();
	}
	
	/**
	 * Checks run in order, and any failure throws a message that startLeScan passes to the
	 * listener; the location check only warns. The manager and adapter are kept until stopLeScan
	 * clears the adapter.
	 */
	private void initBluetooth() throws Exception {		
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		
		if (mBluetoothManager == null) {
			throw new Exception("设备不支持蓝牙功能");
		}
		
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		
		if (mBluetoothAdapter == null) {
			throw new Exception("设备不支持蓝牙服务");
		}
		
		if (!mBluetoothAdapter.isEnabled()) {
			throw new Exception("请打开启蓝牙设备");
		}
		
		// From Android 6.0 (M), a disabled location service only produces a toast and setup
		// continues.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGpsEnable()) {
			Toast.makeText(mContext, "请开启GPS功能", Toast.LENGTH_SHORT).show();
		}
		
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new Exception("当前设备不支持读卡器");
		}		
		
		// Bonded devices are listed before scanning starts and reported with code "1" and an empty
		// message.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			mDeviceList.set(listName(device.getName(), device.getAddress()), device.getAddress());
		}
		
		callback("1", "", mDeviceList);
	}
	
	private final boolean isGpsEnable() {                                       //判断GPS和网络定位是否打开
		LocationManager locationManager = ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gps || network;
	}
	
	// 同名的另一台设备在名称后加上地址
	private String listName(String name, String address) {
		// The plain name is used when the lookup for it yields this same address; otherwise the
		// key becomes name(address), so a second reader named R gets R(its address), while the
		// first R keeps its key.
		return address.equals(mDeviceList.optString(name, address)) ? name : name + "(" + address + ")";
	}

	// 搜索设备的回调接口
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = 
			new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord){
			String deviceName = IUtils.NullValue(device.getName(), "未知名称");
			// Each find adds or overwrites this device's entry, then the whole list is reported,
			// not only the new device.
			mDeviceList.set(listName(deviceName, device.getAddress()),device.getAddress());

			callback("1", "搜索到设备", mDeviceList);
		}
	};
	
	/**
	 * 搜索蓝牙
	 */
	private void startLeScan() {                                                //开始搜索蓝牙
		// Passes mLeScanCallback, the same object that stopLeScan hands to stopLeScan, so the stop
		// matches this scan.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		
		// stopLeScan releases the handler, so a later scan needs a new one
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// 设置搜索时间，10秒后停止搜索
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// stopLeScan here also nulls mHandler, and its removeCallbacksAndMessages clears
				// anything else still posted.
				stopLeScan();
				callback("1", "搜索结束", mDeviceList);
			}
		}, SCAN_PERIOD);
	}
	
	public void startLeScan(DeviceListener devicelistener) {
		try{
			mDeviceListener = devicelistener;
			initBluetooth();
			startLeScan();
		}
		catch(Exception e){
			e.printStackTrace();
			// Stopping also clears the adapter, so the next attempt repeats every check; the error
			// goes out with an empty string as data.
			stopLeScan();
			callback("-1", "搜索失败["+e.getMessage()+"]", "");
		}
	}
	
	/**
	 * 停止搜索
	 */
	public void stopLeScan() {
		if(mBluetoothAdapter != null){
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		
		if(mHandler != null){
			// Removes the pending delayed stop, so an early stop does not lead to a later "搜索结束"
			// callback.
			mHandler.removeCallbacksAndMessages(null);
		}
		
		mBluetoothAdapter = null;
		mHandler = null;
	}
	
	/**
	 * 回调
	 * @param code 返回编号
	 * @param message 返回消息
	 * @param data 返回参数
	 */
	private void callback(String code,String message,Object data) {
		// The listener is null until the first startLeScan, and notices sent before then are
		// dropped.
		if (mDeviceListener != null) {
			mDeviceListener.notify(code, message, data);
		}
	}
}
