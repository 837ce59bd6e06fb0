/*
 * Drives a Bluetooth LE card reader. startCard binds BluetoothLeService and registers a receiver
 * for its GATT broadcasts, and the bound service connects to the address set earlier. On service
 * discovery, displayGattServices picks the characteristics named by uuidrw and uuidNotify, enables
 * notifications and builds a ShanXiDiDian object on them. initCard, readCard, readUserInfo,
 * encodeCard and writeCard then call that object and report a code ("1" or "-1"), a message and
 * data to the DeviceListener. readCard and readUserInfo store cardNumYZ and mRUserInfo, which
 * encodeCard and writeCard use later, so setListener and setDeviceAddress come before startCard,
 * and the reads come before encoding and writing.
 */
package com.syrerel.mia.spg.plugins.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.syrerel.mia.spg.libs.Logs;
import com.syrerel.mia.spg.libs.Option;
import com.example.android.CardInterFace.CardRwCmd;
import com.example.android.CardInterFace.CardUtils;
import com.example.android.Service.BluetoothLeService;
import com.example.android.Use.ShanXiDiDian;
import com.example.android.Use.domain.RUserInfo;
import com.example.android.tools.Utils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCtrl{
	private Context mContext = null;										//上下文
	private BluetoothLeService mBluetoothLeService;                         //BLE通信服务
	
	/**
	 * Receives each status and result; the broadcast receiver and the service callbacks call it
	 * without a null check, so it must be set before startCard.
	 */
	private DeviceListener mListener = null;
	
	/**
	 * These UUIDs are matched case-insensitively in displayGattServices: uuidrw selects
	 * lineCharacteristicRW and uuidNotify selects lineCharacteristicNotify.
	 */
	private final String uuidrw = "0000fff6-0000-1000-8000-00805f9b34fb";
	private final String uuidNotify = "0000fff7-0000-1000-8000-00805f9b34fb";
	
	private BluetoothGattCharacteristic lineCharacteristicRW;               //基础数据读写特征
	private BluetoothGattCharacteristic lineCharacteristicNotify;
	/**
	 * Characteristic used by CardUtils, ShanXiDiDian and the handler's case 13; it is null until
	 * displayGattServices has run.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	
	/**
	 * Set by the connected and disconnected broadcasts; checkConnected only reads it.
	 */
	private boolean mConnected = false;                                     //连接状态
	/**
	 * onDestroy sets this back to null, so the next startCard registers the receiver and binds the
	 * service again.
	 */
	private CardRwCmd mCardRwCmd = null;                            	    //读卡server
	private CardUtils mCardUtils = null;
	private String mDeviceAddress = "";										//连接的MAC地址
	/**
	 * Holds the last readUserInfo result. encodeCard reads randFromCard and fileMoney from it and
	 * rewrites fileMoney, and writeCard passes that fileMoney to WritePurse.
	 */
	private RUserInfo mRUserInfo = new RUserInfo();
	/**
	 * Static, so it is shared by all instances: readCard fills it from the reply and encodeCard
	 * sends it as cardNum when it is non-null.
	 */
	public static byte[] cardNumYZ = null;
	/**
	 * Built only in displayGattServices; the card methods call it without a null check, so service
	 * discovery must have finished first.
	 */
	private ShanXiDiDian mShanXiDiDian = null;            					//读卡server
	private Option mOption = null;
	String dataFromHsm = "";
    /**
     * Turns reply bytes into the string handed to the listener; an empty array returns an empty
     * string and logs nothing.
     */
    private String formatReply(byte[] tmp_byte){
    	String tmp = "";
    	if(tmp_byte.length == 0){
    		return tmp;
    	}
    	// With the value 1 the switch takes the hex branch.
    	int read_fmt_int = 1;
    	switch(read_fmt_int){
	    	case 0:                       //显示字符串
	    		try {
					tmp = new String(tmp_byte,"GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	    		break;
	    	case 1:
	    		String stmp="";
                // Each byte becomes a space plus two lowercase hex digits, masked with 0xFF so
                // negative bytes don't sign-extend; {0x90, 0x00} gives " 90 00", including the
                // leading space.
                for (int n=0;n<tmp_byte.length;n++){
                       stmp=Integer.toHexString(tmp_byte[n] & 0xFF);
                       tmp +=' ';
                       tmp =tmp+(stmp.length()==1? "0"+stmp : stmp)  ;
                }
                break;
	    	case 2: 
            	int aa = 0;
    		    for (int n=0;n<tmp_byte.length;n++){
    		    	aa = aa * 256;
			    	aa = aa + ( 0xFF & tmp_byte[tmp_byte.length - 1 -n]);        		    	
    		    }
    		     
		        tmp = Integer.toString(aa);
                break;
    	}
        Logs.i("内容: " + tmp);
        return tmp;
    }	
	/**
	 * Only stores the context; nothing is registered or bound until startCard.
	 */
	public DeviceCtrl(Context context) {
		mContext = context;
	}
	/**
	 * 获取在前台时，对各种消息的反应
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions must match the strings added in makeGattUpdateIntentFilter; data-available
			// broadcasts are received but produce no action.
			final String action = intent.getAction();
			Logs.d("接收到通知:" + action);
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				// The listener gets the service's own isConnected value, and mConnected is updated
				// only after notify returns.
				mListener.notify("1", "设备连接成功", mBluetoothLeService.isConnected());
				mConnected = true;
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				mListener.notify("-1", "设备连接已断开", mBluetoothLeService.isConnected());
				mConnected = false;
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Services arrive only after a connection; this is the point where the card
				// objects get their characteristic.
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
			}
			else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
			}
		}
	};
	/**
	 * 手机与蓝牙连接通信
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to BluetoothLeService.LocalBinder, so the service has to be bound
			// in the same process, as initContext does.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				mListener.notify("-1", "服务连接失败", false);
			}
			else{
				// 根据MAC址进行连接
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// With the reference cleared, initContext skips its reconnect branch until the service
			// is bound again.
			mBluetoothLeService = null;
			mListener.notify("-1", "服务连接断开", false);
		}
	};
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null list returns before any characteristic is touched. A list with no matching UUIDs
		// leaves both fields as they were, and the card objects are still built from them.
		if (gattServices == null) return;
		String uuid = null;

		for (BluetoothGattService gattService : gattServices) {
			//得到服务的UUID码
			uuid = gattService.getUuid().toString();

			//得到属于这个服务的所有特征
			List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();

			// Loops through available Characteristics.
			//循环遍历所有的特征
			for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				//获取单个特征的UUID码
				uuid = gattCharacteristic.getUuid().toString().toUpperCase();
				// Both sides are upper-cased, so the comparison ignores the case of the reported
				// UUID.
				String rwUUID = UUID.fromString(uuidrw).toString().toUpperCase();
				String notifyUUID = UUID.fromString(uuidNotify).toString().toUpperCase();
				if (uuid.equals(rwUUID)) { 		//判断是否有数据读写特征
					lineCharacteristicRW = gattCharacteristic;
				}
				
				if (uuid.equals(notifyUUID)) { 		//判断主动发送数据特征
					lineCharacteristicNotify = gattCharacteristic;
				}
			}
		}
		
		// Enables notifications locally with setCharacteristicNotification, then writes
		// ENABLE_NOTIFICATION_VALUE to the descriptor with the UUID below so the peripheral starts
		// sending.
		if (lineCharacteristicNotify != null) {
            final BluetoothGattCharacteristic characteristic = lineCharacteristicNotify;
            
            final int charaProp = characteristic.getProperties();
            if ((((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) | 
                    (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE)))!= 0) {
            	mBluetoothLeService.mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            	BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            	descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            	mBluetoothLeService.mBluetoothGatt.writeDescriptor(descriptor);
            }			
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {			
				mNotifyCharacteristic = characteristic;
				mBluetoothLeService.setCharacteristicNotification(characteristic,true);
            }
        }		
		
		if (lineCharacteristicRW != null) {
			final BluetoothGattCharacteristic characteristic = lineCharacteristicRW;
			final int charaProp = characteristic.getProperties();
			if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0 && 
            		mNotifyCharacteristic != null) {
				mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, true);
			}
			
			if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {			
					mNotifyCharacteristic = characteristic;
					mBluetoothLeService.setCharacteristicNotification(characteristic,true);
			}
		}
		
		// A new CardRwCmd replaces the one from initContext, built with the same context and
		// handler.
		mCardRwCmd = new CardRwCmd(mContext, mHandler);
		// mCardUtils is created in initContext, so this needs startCard to have run first.
		mCardUtils.setmBluetoothLeService(mBluetoothLeService);
		mCardUtils.setmNotifyCharacteristic(mNotifyCharacteristic);
		
		// ShanXiDiDian gets whichever characteristic mNotifyCharacteristic holds after the steps
		// above, plus the service for GATT access.
		mShanXiDiDian = new ShanXiDiDian(mNotifyCharacteristic,mBluetoothLeService);
	}	
    /**
     * Runs on the Looper of the thread that constructs DeviceCtrl and is handed to CardRwCmd. Case
     * 13 writes to the device, the other listed codes do nothing, and any unlisted code logs
     * card_name.
     */
    private final Handler mHandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle mBundle =msg.getData();
            switch (msg.what){
                case 11:
                	break;
                case 12:
                	break;
                case 13:
                	String hex = mBundle.get("card_name").toString();
                	if (hex != null) {
                		// card_name carries a hex string; its bytes go to mNotifyCharacteristic
                		// through the service's BluetoothGatt.
                		byte [] sendmsg = Utils.hexString2HexBytes(hex);
    					mNotifyCharacteristic.setValue(sendmsg);
    					mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic);	    					
    					try{
    					    // Blocks the handler's thread for 200 ms before the next message is
    					    // handled.
    					    Thread.sleep(200);
    						} catch(InterruptedException e) {
    							e.printStackTrace();
    						}
                	}
                	break;
                case 14:
                	break;
                default:
                	String temp = mBundle.get("card_name").toString();
                	Logs.d("defaultValue: " + temp);
                	break;
            }
        }
    };
	/**
	 * 定义意图过滤器
	 * @return
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {

		// 构建IntentFilter对象，用于实现Intent匹配
		final IntentFilter intentFilter = new IntentFilter();

		// 设备连接成功
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		// 断开连接
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		// 搜索到服务
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		// 收到服务返回数据
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

		return intentFilter;
	}
	/**
	 * 销毁
	 */
	public void onDestroy() {
		// Each call has its own try, because unregistering a receiver or unbinding a service that
		// was never registered or bound throws, as happens when onDestroy runs before startCard.
		if(mGattUpdateReceiver != null){
			try{
				mContext.unregisterReceiver(mGattUpdateReceiver);
			}
			catch(Exception e){
			}
		}
		if(mServiceConnection != null){
			try{
				mContext.unbindService(mServiceConnection);
			}
			catch(Exception e){
			}
		}
		if(mBluetoothLeService != null){
			// Disconnects the GATT link before the reference is dropped.
			mBluetoothLeService.disconnect();
		}
		
		mBluetoothLeService = null;
		// With mCardRwCmd null again, the next initContext takes its first-time branch.
		mCardRwCmd = null;
	}
	/**
	 * 初始化
	 */
	private void initContext() {
		// mCardRwCmd doubles as the "initialized" flag. The first call registers and binds; later
		// calls reconnect through the already bound service, or leave it to onServiceConnected
		// while the binding is pending.
		if (mCardRwCmd == null) {
			mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			Intent gattServiceIntent = new Intent(mContext,BluetoothLeService.class);
			mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			mCardRwCmd = new CardRwCmd(mContext, mHandler);
			// mCardUtils has to exist before service discovery, since displayGattServices hands it
			// the service and characteristic.
			mCardUtils = new CardUtils();
		}
		else if (mBluetoothLeService != null) {
			// 根据MAC址进行连接
			mBluetoothLeService.connect(mDeviceAddress);
			// isConnected is read straight after connect, so it reports the state at that moment;
			// the broadcast receiver sends its own notice later.
			if (mBluetoothLeService.isConnected()) {
				mListener.notify("1", "服务连接成功", true);
			}
			else{
				mListener.notify("-1", "服务连接失败", false);
			}
		}
	}
	
	/**
	 * 设置设备名
	 * @param deviceName
	 */
	public void setDeviceName(String deviceName) {		
	}
	
	/**
	 * 设置蓝牙MAC地址
	 * @param deviceAddress
	 */
	public void setDeviceAddress(String deviceAddress) {		
		// Read when the service binds and on each later startCard, so it must be set before either
		// happens.
		mDeviceAddress = deviceAddress;
	}
	
	public void setListener(DeviceListener listener){
		mListener = listener;
	}
	
	public void startCard(){
		initContext();
	}
    /**
     * Only shows a toast when no connected broadcast has arrived since the last disconnect; it
     * returns nothing, so callers continue either way.
     */
    public void checkConnected(){
        if(!mConnected){
            Toast.makeText(mContext, "蓝牙未连接", Toast.LENGTH_SHORT).show();
        }
    }
    
    public void initCard(Option option){
    	mOption = option;
        checkConnected();
        // A null reply is the only failure case; any other reply reaches the listener as a hex
        // string.
        byte [] reply = mShanXiDiDian.IniCard();
        if(reply == null){
            mListener.notify("-1", "复位失败,请检查电卡插入是否正确!", "");
        } else {
        	mListener.notify("1", "复位成功", Utils.byteToHexStringWOT(reply));
        }
    }
    
    public void readCard(Option option){
    	mOption = option;
        checkConnected();
        byte [] reply = mShanXiDiDian.ReadCardNum();
        // A new array is assigned before the result is known, so a failed read leaves eight zero
        // bytes rather than the previous number.
        cardNumYZ = new byte[8];
        if(reply != null){
        	// Only the first 8 reply bytes are kept for encodeCard, while the listener gets the
        	// whole reply in hex.
        	System.arraycopy(reply, 0,cardNumYZ, 0,8);   		
        	mListener.notify("1", "读卡成功", Utils.byteToHexStringWOT(reply));
        } else {
        	// On failure the listener gets a fixed two-byte value, 0x6b then 0x00, rendered as
        	// hex.
        	byte [] nn = new byte[2];
        	nn[0] = 0x6b;
        	reply = nn;
        	mListener.notify("-1", "读卡失败", Utils.byteToHexStringWOT(reply));
        }
    }
    
    public void readUserInfo(Option option){
    	mOption = option;
        checkConnected();
    	// The result replaces mRUserInfo even when it is null, so a failed read also discards the
    	// data that encodeCard and writeCard use.
    	mRUserInfo = mShanXiDiDian.ReadUserInfo();
        if(mRUserInfo != null){
        	JSONObject info = new JSONObject();
		    try {
		    	// fileParam and fileReply reach the listener as hex strings inside one JSONObject.
		    	info.put("fileParam", Utils.byteToHexStringWOT(mRUserInfo.fileParam));
		    	info.put("fileReply", Utils.byteToHexStringWOT(mRUserInfo.fileReply));
		    } catch (Exception e) {
			    e.printStackTrace();
		    }        	
        	mListener.notify("1", "读用户信息成功", info);
        } else {
        	mListener.notify("-1", "读用户信息失败", "");
        }    	
    }
    
    public void writeCard(Option option){
    	mOption = option;
        checkConnected();
        // The data option is a hex string, converted to bytes for WritePurse together with the
        // fileMoney that encodeCard may have rewritten.
        String dataFromHsm = mOption.getString("data", "");
    	int result = mShanXiDiDian.WritePurse(0, mRUserInfo.fileMoney, Utils.hexString2HexBytes(dataFromHsm));
        // The success reply is the two bytes 0x90 0x00, which formatReply renders as " 90 00".
        byte[] tmp_byte = new byte[2];
        tmp_byte[0] = (byte) 0x90;
        if(result == 0){
        	mListener.notify("1", "充值成功", formatReply(tmp_byte));
        }
        else
        {
        	// The decimal error code is left-padded, its last six characters are read as hex
        	// digits, and formatReply spaces them out: result 6988 gives "0000006988", then
        	// "006988", then " 00 69 88".
        	String padded = "000000"+ String.valueOf(result);
        	byte[] errorReply = Utils.hexString2HexBytes(padded.substring(padded.length() - 6));
        	mListener.notify("-1", "充值失败", formatReply(errorReply));
        }    	
    }
    
    public void encodeCard(Option option){
        checkConnected();
	    // The amount is scaled to hundredths and truncated, so "12.5" gives 1250; the default "0"
	    // leaves fileMoney untouched below.
	    int mAmount = (int)(Float.parseFloat(option.getString("amount", "0")) * 100);
	    int mGdcs = Integer.parseInt(option.getString("gdcs", "0"));
	    String mDbbh = option.getString("dbbh", "");
	    
    	JSONObject mParam = new JSONObject();
	    try {
	    	mParam.put("writeType", 0);
	    	mParam.put("cardFlag", 1);
	    	// dbbh gets four leading zeros, so "12" becomes "000012".
	    	mParam.put("divNum", "0000"+mDbbh);
	    	
	        if(cardNumYZ != null) {
	        	mParam.put("cardNum", Utils.byteToHexStringWOT(cardNumYZ));        	
	        }
	    	// randFromCard comes from the last readUserInfo.
	    	mParam.put("randFromCard", Utils.byteToHexStringWOT(mRUserInfo.randFromCard));
	    	
	    	// When an amount is given, fileMoney bytes 0–3 become the amount and bytes 4–7 the
	    	// gdcs value, each from intTo4hexBytes. This edits mRUserInfo in place, and writeCard
	    	// later sends it.
	    	if(mAmount != 0){
	            byte[] Mvalue = new byte[4];
	        	byte[] Lvalue = new byte[4];
	        	System.arraycopy(mRUserInfo.fileMoney, 0,Mvalue, 0,4); 
	        	System.arraycopy(mRUserInfo.fileMoney,  4, Lvalue, 0,4); 
	        	Utils.byteToHexStringWOT(Mvalue);
	        	
		    	byte[] fbytevalue = Utils.intTo4hexBytes(mAmount);
		        System.arraycopy(fbytevalue, 0,mRUserInfo.fileMoney, 0,4);  
		        
		    	byte[] gdcsvalue = Utils.intTo4hexBytes(mGdcs);
		        System.arraycopy(gdcsvalue, 0,mRUserInfo.fileMoney, 4,4);  
	    	}
	    	mParam.put("fileMoney", Utils.byteToHexStringWOT(mRUserInfo.fileMoney));
	    	
        	mListener.notify("1", "合成写卡参数成功", mParam);
	    }
	    catch(JSONException e) {
		    e.printStackTrace();
        	mListener.notify("-1", "合成写卡参数错误", e.getMessage());
	    }    	
    }
}
