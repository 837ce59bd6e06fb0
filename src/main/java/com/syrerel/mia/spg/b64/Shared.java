/*
 * Standard Base64 alphabet in index order, plus its '=' padding character.
 */
package com.syrerel.mia.spg.b64;

class Shared{
	
	static String chars = 
		  "ABCDEFGHIJKLMNOPQRSTUVWXYZ" 
		+ "abcdefghijklmnopqrstuvwxyz" 
		+ "0123456789+/";
	
	static char pad = '=';
	
}
