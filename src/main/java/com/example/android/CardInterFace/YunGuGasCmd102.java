/*
 * Wraps one card type's operations as hex command strings. Each method joins a fixed prefix with
 * caller-supplied hex fields, sends it with CardUtils.SendCmdData, and returns whatever
 * CardUtils.readCodeArea then yields. Addresses, lengths and passwords arrive as hex text and are
 * inserted without checks. Only WriteCard computes fields itself, and it pauses before reading.
 */
package com.example.android.CardInterFace;

import android.bluetooth.BluetoothGattCharacteristic;

import com.example.android.Service.BluetoothLeService;
import com.example.android.tools.Utils;

public class YunGuGasCmd102 
{
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothLeService mLeService;
//构造函数。
	public YunGuGasCmd102(BluetoothGattCharacteristic mNotifyCharacteristic,
			BluetoothLeService mLeService) {
		this.mNotifyCharacteristic = mNotifyCharacteristic;
		this.mLeService = mLeService;
	}

	public byte[] IniCard()
	{
		String InstrCmdorder = "00CD0001050012000000";
		CardUtils.SendCmdData(InstrCmdorder);
		return CardUtils.readCodeArea();
	}
	//读取卡号
//		Address:读取卡号区的地址
//		DataLen :需要读取的卡号数据长度
	public byte[] ReadCardNum(String Address,String DataLen)
	{
		String InstrCmdorder = "00CD000105FFA512"+Address+DataLen;
		CardUtils.SendCmdData(InstrCmdorder);
		return CardUtils.readCodeArea();
	}
	//卡密码验证   
//  CheckData : 卡密码，为2字节长度
	public byte[] CheckAuth(String CheckData)
	{
		// The 07 length byte equals the bytes after it when CheckData is four hex characters:
		// three fixed bytes, then 00, 02 and the two-byte password.
		String InstrCmdorder = "00CD000107FFA53000"+"02"+CheckData;
		CardUtils.SendCmdData(InstrCmdorder);
		return CardUtils.readCodeArea();
	}
	//读数据区
//		Address:读取数据区的地址
//		DataLen :需要读取的数据长度
	public byte[] ReadCard(String Address,String DataLen)
	{
		String InstrCmdorder = "00CD000105FFA514"+Address+DataLen;
		CardUtils.SendCmdData(InstrCmdorder);
		return CardUtils.readCodeArea();
	}
	//写数据区
//			Address:写取数据区的地址
//			WriteData :需要写入的数据中，已经为16进制的数据。
	public byte[] WriteCard(String Address,byte[] WriteData)
	{
		// Writing 4 bytes gives DataL 04 and LenL 09; the byte casts wrap, so more than 250 bytes
		// gives a wrapped total.
		String DataL = Utils.oneByteToHexStringWOTWZ((byte)WriteData.length);
		String LenL = Utils.oneByteToHexStringWOTWZ((byte)(WriteData.length+5));
		String InstrCmdorder = "00CD0001"+LenL+"FFA524"+Address+DataL+Utils.byteToHexStringWOT(WriteData);
		CardUtils.SendCmdData(InstrCmdorder);
		// Waits 500 ms between sending and reading; an interruption only prints its trace and the
		// read still runs.
		try {
			Thread.sleep(500);	
		} catch (InterruptedException e) { 
			e.printStackTrace();
		}
		return CardUtils.readCodeArea();
	}
}
