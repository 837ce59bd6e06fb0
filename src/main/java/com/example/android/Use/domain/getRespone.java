/*
 * Holds a status code and response data; Sw1Sw2 starts as a two-byte zero array on each new
 * instance.
 */
package com.example.android.Use.domain;

public class getRespone {

	public int status;
	public byte[] getdata;
	public byte[] Sw1Sw2 = new byte[2];
}
