/*
 * Mutable holder of six public byte arrays plus an int return status, with no methods.
 */
package com.example.android.Use.domain;

public class RUserInfo {
	public byte[] randFromCard;// 随机数
	public byte[] fileParam;
	public byte[] fileMoney;
	public byte[] filePrice1;
	public byte[] filePrice2;
	public byte[] fileReply;
	public int returnstatus;
}
