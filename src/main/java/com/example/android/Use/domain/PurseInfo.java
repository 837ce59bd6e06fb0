/*
 * Mutable holder of two byte arrays and an int write type, with no logic.
 */
package com.example.android.Use.domain;

public class PurseInfo {
	public byte[] dataFromHsm;
	public byte[] fileMoney;
	public int writeType;
}
