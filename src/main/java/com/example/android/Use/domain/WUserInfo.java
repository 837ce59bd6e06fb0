/*
 * Mutable holder of five byte arrays and an int write type, without any methods.
 */
package com.example.android.Use.domain;

public class WUserInfo {
	public byte[] dataFromHsm;
	public byte[] fileMoney;
	public byte[] fileParam;
	public byte[] filePrice1;
	public byte[] filePrice2;
	public int writeType;
}
