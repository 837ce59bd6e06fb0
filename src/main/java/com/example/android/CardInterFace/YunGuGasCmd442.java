/*
 * Builds hex command strings for another card type and sends each through CardUtils.SendCmdData,
 * returning CardUtils.readCodeArea's result. DesAuth is the exception: it sends nothing and
 * returns bytes computed locally by encrypting the input twice with DESCrypto. Reads, password
 * checks and writes take hex text fields that are concatenated unchecked. WriteCard reads the
 * response straight after sending, with no pause.
 */
package com.example.android.CardInterFace;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.example.android.Service.BluetoothLeService;
import com.example.android.tools.DESCrypto;
import com.example.android.tools.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class YunGuGasCmd442 {
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothLeService mLeService;
	
	//构造函数。
	public YunGuGasCmd442(BluetoothGattCharacteristic mNotifyCharacteristic,
			BluetoothLeService mLeService) {
		this.mNotifyCharacteristic = mNotifyCharacteristic;
		this.mLeService = mLeService;
	}
	//初始化卡片
	public byte[] IniCard()
	{
		String InstrCmdorder = "00CD0001050012000000";
		CardUtils.SendCmdData(InstrCmdorder);
		return CardUtils.readCodeArea();
	}
	//读取卡号（用于 Des 验证）
	public byte[] ReadCardNumForDes()
	{
		String InstrCmdorder = "00CD000105FFA4302404";
		CardUtils.SendCmdData(InstrCmdorder);
		return CardUtils.readCodeArea();
	}
	//Des 验证   
//  DesKey : 空串使用默认秘钥；16个字符时两次加密使用同一秘钥；32个字符时前后各16个字符分别作为两个秘钥
//	InputKeyData:需要加密的验证数据
	public byte[] DesAuth(String DesKey,String InputKeyData)
	{
		String Key1 = "";
		String Key2 = "";
		//默认的key
		if(DesKey.equals(""))
		{
			Key1= "YOUR_DES_KEY_1";
			Key2= "YOUR_DES_KEY_2";
		}
		else if(16 == DesKey.length())
		{
			Key1 = DesKey;
			Key2 = DesKey;
			
		}
		else if(32 == DesKey.length())
		{
			Key1 = DesKey.substring(0, 16);
			Key2 = DesKey.substring(16, 32);
		}
		byte[] desKeybyte1 = null;
		byte[] desKeybyte2 = null;
		byte[] InputKeybyte = null;
		byte[] EndDatabyte = null;
		desKeybyte1 = Utils.hexString2HexBytes(Key1);
		desKeybyte2 = Utils.hexString2HexBytes(Key2);
		InputKeybyte = Utils.hexString2HexBytes(InputKeyData);
		// The second round encrypts the first round's output, not the original input, and both
		// rounds use ECB without padding.
		try {
			EndDatabyte = DESCrypto.encryptoECBNoPadding(desKeybyte1, InputKeybyte);
			Log.i("ENDATA:", Utils.byteToHexStringWOT(EndDatabyte));
			//第二个 KEY 对验证数据进行加密
			EndDatabyte = DESCrypto.encryptoECBNoPadding(desKeybyte2, EndDatabyte);
			Log.i("OutDATA:", Utils.byteToHexStringWOT(EndDatabyte));
		} catch (InvalidKeyException  e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return EndDatabyte;
	}
	
	
	
	//卡密码验证   
//  InputKeyData : 卡密码，为3字节长度
	public byte[] CheckPassWord(String InputKeyData)
	{
		// The 08 length byte counts three fixed bytes, then 00, 03 and the three-byte password, so
		// InputKeyData should be six hex characters.
		String InstrCmdorder = "00CD000108FFA43300"+"03"+InputKeyData;
		CardUtils.SendCmdData(InstrCmdorder);
		return CardUtils.readCodeArea();
	}
	//读数据区
//		Address:读取数据区的地址
//		DataLen :需要读取的数据长度
	public byte[] ReadCard(String Address,String DataLen)
	{
		String InstrCmdorder = "00CD000105FFA430"+Address+DataLen;
		CardUtils.SendCmdData(InstrCmdorder);
		return CardUtils.readCodeArea();
	}
	//写数据区
//		Address:写取数据区的地址
//		WriteData :需要写入的数据中，已经为16进制的数据。
	public byte[] WriteCard(String Address,byte[] WriteData)
	{
		//需要写入的数据长度
		String DataL = Utils.oneByteToHexStringWOTWZ((byte)WriteData.length);
		//总的长度
		String LenL = Utils.oneByteToHexStringWOTWZ((byte)(WriteData.length+5));
		// For 2 bytes of data this yields DataL 02 and LenL 07, placed before the fixed bytes and
		// after the 00CD0001 prefix.
		String InstrCmdorder = "00CD0001"+LenL+"FFA438"+Address+DataL+Utils.byteToHexStringWOT(WriteData);
		CardUtils.SendCmdData(InstrCmdorder);
		return CardUtils.readCodeArea();
	}
	
	
}
