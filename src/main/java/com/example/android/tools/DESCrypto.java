/*
 * Converts hex strings to bytes, pads them by one of several schemes, runs DES or two-key triple
 * DES through javax.crypto, and returns the result as uppercase hex. Every String-based method
 * checks its input the same way and then works on formatted hex. A 16-hex key selects single DES,
 * and a 32-hex key K1K2 is extended to K1K2K1 for DESede. The MAC and TAC methods chain single DES
 * under the left key half and run the last block through the full key. Two byte-array methods at
 * the end do plain single-DES ECB.
 */
package com.example.android.tools;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stateless; every member is static. The String-returning methods report bad input by returning
 * message text such as "Key Length Error!" instead of throwing, so a caller must tell a hex result
 * from a message.
 */
public class DESCrypto {

    /*---------------------------------------------------------------------| 
     * 用ECB模式加密pboc报文(DES/3DES),填充方式为:明文的长度(01个字节),明文,    | 
     * Odd: 80,如果还不是16字节的倍数,则填充00,直到为16字节的倍数              | 
     * 参数:key - DES密钥(16HEX或32HEX)                                      | 
     *           in  - 明文(HEX)                                            | 
     * 输出:加密后的字符串                                                    | 
     * 返回: success - HEX字串(16的倍数)                                     | 
     *        error   - 错误信息字符串                                      | 
     *---------------------------------------------------------------------| 
     * */ 
    public static String encryptoECBPBOCPad(String key,String in) throws Exception 
    { 
        /*先校验合法性*/ 
        if((format(in).length()%2) != 0 || format(in).length() > 510) return "Input Length Error!"; 
        // After formatting, only 16 hex digits (8-byte single DES key) or 32 hex digits (16-byte
        // double-length key) pass; any other length returns the message text.
        String strTmp = format(key); 
        if(strTmp.length() != 16 && strTmp.length() != 32) return "Key Length Error!"; 
         
        String strKey = format(key);
        /*转成ByteArray*/ 
        if(strKey.length() == 32) strKey = strKey + strKey.substring(0,16); 
        // A 32-hex key K1K2 has been extended to K1K2K1, giving 48 hex and 24 bytes, the
        // three-part form DESede takes; a 16-hex key gives 8 bytes.
        byte[] KeyArray = stringToByteArray(strKey);	//密钥
        // Example: in "112233" (3 bytes) becomes "03" + "112233" + "80" + "000000" =
        // "0311223380000000", one 8-byte block.
        byte[] inArray = stringToByteArray(padPBOCEncrypto(in));		//数据
        byte[] out = null; 
         
        /*加密*/ 
        String algorithm = KeyArray.length == 24 ? "DESede" : "DES"; 
        // NoPadding because padding is already done in hex, so the data reaching the cipher is a
        // whole number of 8-byte blocks.
        String transformation = algorithm + "/ECB/NoPadding"; 
         
        SecretKeySpec sksBB = new SecretKeySpec(KeyArray, algorithm); 
        Cipher cipher = Cipher.getInstance(transformation); 
        cipher.init(Cipher.ENCRYPT_MODE, sksBB); 
         
        out = cipher.doFinal(inArray); 
        
        return byteArrayToString(out); 
    } 
    /*---------------------------------------------------------------------| 
     * 用CBC模式加密(DES/3DES),填充方式为:明文后填充00,                       | 
     * 直到为16的倍数                                                         | 
     * 参数:key - DES密钥(16HEX或32HEX)                                      | 
     *           in  - 明文(HEX)                                            | 
     * 输出:加密后的字符串                                                    | 
     * 返回: success - HEX字串(16的倍数)                                     | 
     *        error   - 错误信息字符串                                      | 
     * IV:为密钥前16HEX                                                       | 
     *---------------------------------------------------------------------| 
     * */ 
    public static String encryptoCBC00Pad(String key,String in) throws Exception
    { 
    	/*先校验合法性*/ 
    	if((format(in).length()%2) != 0 || format(in).length() > 510) return "Input Length Error!"; 
    	String strTmp = format(key); 
    	if(strTmp.length() != 16 && strTmp.length() != 32) return "Key Length Error!"; 
    	
    	String strKey = format(key);
    	// The IV is cut from the first 16 hex before the key is extended, so for either key size
    	// the IV equals the first 8 key bytes.
    	String strKeyIV = strKey.substring(0,16);
    	/*转成ByteArray*/ 
    	if(strKey.length() == 32) strKey = strKey + strKey.substring(0,16); 
    	byte []KeyArrayIV = stringToByteArray(strKeyIV); 	//IV向量
    	byte []KeyArray = stringToByteArray(strKey);		//密钥
    	// Example: "AABB" is zero-filled to "AABB000000000000"; data already a multiple of 16 hex
    	// gets no extra block.
    	byte[] inArray = stringToByteArray(pad00Encrypto(in));		//数据
    	byte[] out = null; 
    	
    	/*加密*/ 
    	String algorithm = KeyArray.length == 24 ? "DESede" : "DES"; 
    	String transformation = algorithm + "/CBC/NoPadding";
    	
    	SecretKeySpec sksBB = new SecretKeySpec(KeyArray, algorithm); 
    	IvParameterSpec IV = new IvParameterSpec(KeyArrayIV);
    	Cipher cipher = Cipher.getInstance(transformation); 
    	cipher.init(Cipher.ENCRYPT_MODE, sksBB, IV); 
    	
    	out = cipher.doFinal(inArray); 
    	return byteArrayToString(out); 
    } 
    /*---------------------------------------------------------------------| 
     * 用DES ECB模式加密(DES/3DES),无填充,即明文长度为16的倍数               | 
     * 参数:key - DES密钥(16HEX或32HEX)                                      | 
     *           in  - 明文(HEX)                                            | 
     * 输出:加密后的字符串                                                    | 
     * 返回: success - HEX字串(16的倍数)                                     | 
     *        error   - 错误信息字符串                                      | 
     *---------------------------------------------------------------------| 
     * */ 
    public static String encryptoECBNoPad(String key,String in) throws Exception 
    { 
    	/*先校验合法性*/ 
    	if((format(in).length()%16) != 0) return "Input Length Error!"; 
    	// No padding is added here, so the caller must supply whole 8-byte blocks (a multiple of
    	// 16 hex digits).
    	String strTmp = format(key); 
    	if(strTmp.length() != 16 && strTmp.length() != 32) return "Key Length Error!"; 
    	 
        String strKey = format(key); 
        if(strKey.length() == 32) strKey = strKey + strKey.substring(0,16); 
        
        byte[] KeyArray = stringToByteArray(strKey);	//密钥
        // stringToByteArray formats its argument itself, so the unformatted in gives the same
        // bytes as format(in).
        byte[] inArray = stringToByteArray(in);		//数据
        byte[] out = null;
        
       
        /*加密*/ 
        String algorithm = KeyArray.length == 24 ? "DESede" : "DES"; 
        String transformation = algorithm + "/ECB/NoPadding"; 
    
        SecretKeySpec sksBB = new SecretKeySpec(KeyArray, algorithm); 
        Cipher cipher = Cipher.getInstance(transformation); 
        cipher.init(Cipher.ENCRYPT_MODE, sksBB); 
    
        out = cipher.doFinal(inArray); 
        return byteArrayToString(out); 
    } 
    /*---------------------------------------------------------------------| 
     * 计算MAC(DES/3DES),数据后填充80,如果还不是16的倍数则填充00              | 
     * 参数:key - DES密钥(16HEX或32HEX)                                      | 
     *           IV  - 初始向量(HEX),为空时用全0                            | 
     *           in  - 数据(HEX)                                            | 
     * 输出: MAC - 16HEX                                                     | 
     *---------------------------------------------------------------------| 
     * */ 
	public static String calMAC(String key,String IV, String in)throws Exception 
	{         
	    /*先校验合法性*/ 
		if((format(in).length() %2) != 0) return "Input Length Error!"; 
	    String strKey = format(key); 
	    if(strKey.length() != 16 && strKey.length() != 32) return "Key Length Error!"; 
	    /*对数据填800000进行处理*/ 
	    String strLast = strKey.substring(0,16);
	    // KeyArray2 stays null for a 16-hex key; that null later selects single DES for the final
	    // block.
	    byte[] KeyArray2 = null;
	    if(strKey.length() == 32) KeyArray2 = stringToByteArray(strKey + strKey.substring(0,16));
	    // The left 8 bytes of the key (K1) drive all chaining steps before the last block.
	    byte[] lastKeyArray = stringToByteArray(strLast);
        // padPBOCMAC always appends 80, so inArray holds at least one 8-byte block even for empty
        // input.
        byte[] inArray = stringToByteArray(padPBOCMAC(in));		//数据
        byte[] IVArray = null;
        // An empty IV means eight zero bytes. A non-empty IV must be a multiple of 16 hex, and
        // only its first 8 bytes enter xor.
        if(!"".equals(IV)){
        	if(format(IV).length()%16 != 0)
        		return "Input Length Error!"; 
        	IVArray = stringToByteArray(IV);
        }else IVArray = stringToByteArray("0000000000000000");
       
        byte[] out = null; 
        /*加密*/ 
        String algorithm = "DES"; 
        String transformation = algorithm + "/ECB/NoPadding"; 
    
        SecretKeySpec sksLast = new SecretKeySpec(lastKeyArray, algorithm); 
        Cipher cipher = Cipher.getInstance(transformation); 
        cipher.init(Cipher.ENCRYPT_MODE, sksLast);       
        // Chains every block but the last: each is XORed with the running value and DES-encrypted
        // under K1. For 24 bytes, blocks at 0 and 8 are chained here and the block at 16 is left
        // for the step below.
        for(int i=0;i<inArray.length - 8;i += 8)
        {
        	out = xor(IVArray,(short)0,inArray,(short)i,(short)8);
        	IVArray = cipher.doFinal(out);        	
        }
        // The last block is XORed into the chain but not yet encrypted.
        out = xor(IVArray,(short)0,inArray,(short)(inArray.length - 8),(short)8);
        
        // The final block is encrypted with DESede under K1K2K1 for a double-length key, or with
        // the same K1 DES cipher otherwise; the 8-byte result is the MAC.
        if(KeyArray2 != null)
        {	
        	algorithm = "DESede";
        	transformation = algorithm + "/ECB/NoPadding";
        	SecretKeySpec sksAB = new SecretKeySpec(KeyArray2, algorithm);
        	cipher = Cipher.getInstance(transformation); 
            cipher.init(Cipher.ENCRYPT_MODE, sksAB);       
            
            out =  cipher.doFinal(out);
        }else out = cipher.doFinal(out); 
        
        return byteArrayToString(out); 
	}
	/**
	 * Uppercases, then drops every character outside 0-9A-F, so "a1:b2" becomes "A1B2"; spaces and
	 * letters such as G vanish without error.
	 */
	public static String format(String src)
    { 
        String strTemp = src.toUpperCase(); 
        return strTemp.replaceAll("[^0-9A-F]",""); 
    } 
     
    public static byte[] stringToByteArray(String src) 
    { 
        byte []ret = null; 
        String strTmp = format(src);/*检查合法性*/ 
        byte[] bTmp = strTmp.getBytes(); 
        // An odd number of hex digits cannot form whole bytes, so the method returns null.
        if((bTmp.length&0x01) != 0) return ret; 
        try 
        { 
            ret = new byte[bTmp.length>>1]; 
            for(int i = 0, j = 0; j < ret.length; i += 2, j++) 
            { 
                // Each digit maps to its value: for "A1", 'A' gives 'A'-'A'+10 = 10 and '1' gives
                // 1.
                byte hTmp = (bTmp[i] > '9') ? (byte)(bTmp[i] - 'A' + 10) : (byte)(bTmp[i] - '0'); 
                byte lTmp = (bTmp[i+1] > '9') ? (byte)(bTmp[i+1] - 'A' + 10) : (byte)(bTmp[i+1] - '0'); 
                // High nibble shifted up and ORed with the low one: 10<<4 | 1 = 0xA1, stored as
                // byte -95.
                short ss = (short)(hTmp<<4 | lTmp); 
                ret[j] = (byte)ss; 
            } 
        }catch(Exception e) {} 
        return ret; 
    } 
     
    /**
     * Returns null for an odd digit count or data over 255 bytes, because the length must fit the
     * one-byte prefix.
     */
    public static String padPBOCEncrypto(String src) 
    { 
        String out = null; 
        String strTmp = format(src); 
        if((strTmp.length()&0x01) != 0)  return out; 
        int iTmp = strTmp.length()>>1; 
        if(iTmp > 255) return out; /*原始报文不能超过255字节长*/ 
        // Prefixes the data length in bytes as two hex digits, e.g. 3 bytes gives "03".
        strTmp = byteToString((byte)iTmp) +strTmp; 
        // 80 is added only when the prefixed string is not already a multiple of 16 hex; an
        // aligned string gets neither 80 nor zeros.
        if((strTmp.length()%16) != 0)  /*不是整数*/ 
            strTmp = strTmp + "80"; 
        if((strTmp.length()%16)!= 0) 
        { 
            // addNum counts hex digits up to the next multiple of 16: for 10 digits it is 6,
            // appended as three "00" pairs.
            int addNum = 16 - strTmp.length()%16; /*8位*/ 
            for(int i = 0; i < addNum; i+=2) 
                strTmp += "00"; 
        } 
        out = strTmp; 
        return out; 
    } 
    
    /**
     * Like padPBOCEncrypto but with no length prefix and no 80: only zeros, and null for odd or
     * over-255-byte input.
     */
    public static String pad00Encrypto(String src)
    {
    	String out = null; 
        String strTmp = format(src); 
        if((strTmp.length()&0x01) != 0)  return out; 
        int iTmp = strTmp.length()>>1; 
        if(iTmp > 255) return out; /*原始报文不能超过255字节长*/ 
        if((strTmp.length()%16)!= 0) 
        { 
            int addNum = 16 - strTmp.length()%16; /*8位*/ 
            for(int i = 0; i < addNum; i+=2) 
                strTmp += "00"; 
        } 
        out = strTmp; 
        return out; 
    }
    /**
     * Always appends 80, then zeros: 16-hex input "0011223344556677" becomes 18 digits and is
     * filled to 32, adding the block "8000000000000000".
     */
    public static String padPBOCMAC(String src)
    {
    	String strTmp = format(src); 
        if((strTmp.length()&0x01) != 0)  return null; 
        strTmp = strTmp + "80"; 
        if((strTmp.length()%16)!= 0) 
        { 
            int addNum = 16 - strTmp.length()%16; /*8位*/ 
            for(int i = 0; i < addNum; i+=2) 
                strTmp += "00"; 
        } 
        return strTmp; 

    }
    
    /**
     * Zero-fills to a multiple of 16 hex with no 80 marker; empty or aligned input is returned
     * unchanged, and odd input gives null.
     */
    public static String pad00TAC(String src)
    {
    	String strTmp = format(src); 
        if((strTmp.length()&0x01) != 0)  return null; 
        if((strTmp.length()%16)!= 0) 
        { 
            int addNum = 16 - strTmp.length()%16; /*8位*/ 
            for(int i = 0; i < addNum; i+=2) 
                strTmp += "00"; 
        } 
        return strTmp; 
    }
    
    public static String byteArrayToString(byte src[]) 
    { 
    // Returns null for more than 255 bytes; shorter arrays become two uppercase hex digits per
    // byte.
    if(src.length > 255) return null; 
        String ret = ""; 
        for(int i = 0; i < src.length; i++) 
            ret += byteToString(src[i]); 
        return ret; 
    } 
     
    public static String byteToString(byte b) 
    { 
    	String strBuf = "0123456789ABCDEF"; 
        // Masking with 0xFF before the shift stops sign extension: byte -95 gives 0xA1>>4 = 10, so
        // 'A', and -95 & 0x0F = 1 gives '1'.
        int iTmp = (b&0x00FF)>>4; 
        int i = b&0x0F; 
        String ret = strBuf.substring(iTmp, iTmp+1) + 
                     strBuf.substring(i, i+1); 
        return ret; 
    } 
	public static byte[] xor(byte[] src1,short src1Off,byte[] src2,short src2Off,short length)
	{
		byte[] res = null;
		
		// Returns null when either array has fewer than length bytes after its offset; otherwise
		// the result is exactly length bytes.
		if((src1.length - src1Off) < length || (src2.length - src2Off) < length)
			return res ;
		
		res = new byte[length];
		
		for(int i = 0;i < length;i++)
		{
			res[i] = (byte)(src1[i + src1Off] ^ src2[i + src2Off]);
		}		
		
		return res;
	}
	/**
	 * Same chaining as calMAC, but the data is zero-filled by pad00TAC without an 80 marker, and
	 * the IV is written to the Android log at error level.
	 */
	public static String calTAC(String key,String IV, String in)throws Exception 
	{         
	    /*先校验合法性*/ 
		if((format(in).length() %2) != 0) return "Input Length Error!"; 
	    String strKey = format(key); 
	    if(strKey.length() != 16 && strKey.length() != 32) return "Key Length Error!"; 
	    /*对数据填00进行处理*/ 
	    String strLast = strKey.substring(0,16);
	    byte[] KeyArray2 = null;
	    if(strKey.length() == 32) KeyArray2 = stringToByteArray(strKey + strKey.substring(0,16));
	    byte[] lastKeyArray = stringToByteArray(strLast);
        // Unlike padPBOCMAC, input already a multiple of 8 bytes gets no extra block.
        byte[] inArray = stringToByteArray(pad00TAC(in));		//数据
        byte[] IVArray = null;
        if(!"".equals(IV)){
        	if(format(IV).length()%16 != 0)
        		return "Input Length Error!"; 
        	IVArray = stringToByteArray(IV);
        }else IVArray = stringToByteArray("0000000000000000");
        Log.e("IVArray:",Utils.byteToHexStringWOT(IVArray));
        byte[] out = null; 
        /*加密*/ 
        String algorithm = "DES"; 
        String transformation = algorithm + "/ECB/NoPadding"; 
    
        SecretKeySpec sksLast = new SecretKeySpec(lastKeyArray, algorithm); 
        Cipher cipher = Cipher.getInstance(transformation); 
        cipher.init(Cipher.ENCRYPT_MODE, sksLast);       
        for(int i=0;i<inArray.length - 8;i += 8)
        {
        	out = xor(IVArray,(short)0,inArray,(short)i,(short)8);
        	IVArray = cipher.doFinal(out);        	
        }
        out = xor(IVArray,(short)0,inArray,(short)(inArray.length - 8),(short)8);
        
        if(KeyArray2 != null)
        {	
        	algorithm = "DESede";
        	transformation = algorithm + "/ECB/NoPadding";
        	SecretKeySpec sksAB = new SecretKeySpec(KeyArray2, algorithm);
        	cipher = Cipher.getInstance(transformation); 
            cipher.init(Cipher.ENCRYPT_MODE, sksAB);       
            
            out =  cipher.doFinal(out);
        }else out = cipher.doFinal(out); 
        
        return byteArrayToString(out); 
	}
	/**
	 * CBC-encrypts every block, each one wholly under the full key (DESede for 32 hex, DES for 16
	 * hex), and returns all ciphertext blocks joined instead of only the last.
	 */
	public static String calTACSignalDES(String key,String IV, String in)throws Exception 
	{         
	    /*先校验合法性*/ 
		String out = "";
		if((format(in).length() %2) != 0) return "Input Length Error!"; 
	    String strKey = format(key); 
	    if(strKey.length() != 16 && strKey.length() != 32) return "Key Length Error!"; 
	    /*对数据填00进行处理*/ 
	    String strLast = strKey.substring(0,16);
	    byte[] KeyArray2 = null;
	    if(strKey.length() == 32) KeyArray2 = stringToByteArray(strKey + strKey.substring(0,16));
	    byte[] lastKeyArray = stringToByteArray(strLast);
        byte[] inArray = stringToByteArray(pad00TAC(in));		//数据
        byte[] IVArray = null;
        if(!"".equals(IV)){
        	if(format(IV).length()%16 != 0)
        		return "Input Length Error!"; 
        	IVArray = stringToByteArray(IV);
        }else IVArray = stringToByteArray("0000000000000000");
       
        byte[] buff = null; 
        /*加密*/ 
        String algorithm = 	"DES"; 
        String transformation = algorithm + "/ECB/NoPadding"; 
    
        SecretKeySpec sksLast = new SecretKeySpec(lastKeyArray, algorithm); 
        Cipher cipher = Cipher.getInstance(transformation); 
        cipher.init(Cipher.ENCRYPT_MODE, sksLast);       
        // All blocks are covered, including the last: each 8-byte block is copied out, XORed with
        // the previous ciphertext (or the IV), then encrypted.
        for(int i=0;i<inArray.length;i += 8)
        {
        	byte[] datain = new byte[8]; 
        	System.arraycopy(inArray, i, datain, 0, 8);
        	buff = xor(IVArray,(short)0,datain,(short)0,(short)8);
             
            if(KeyArray2 != null)
            {	
            	algorithm = "DESede";
            	transformation = algorithm + "/ECB/NoPadding";
            	SecretKeySpec sksAB = new SecretKeySpec(KeyArray2, algorithm);
            	cipher = Cipher.getInstance(transformation); 
                cipher.init(Cipher.ENCRYPT_MODE, sksAB);       
                buff =  cipher.doFinal(buff);
            }else buff = cipher.doFinal(buff);
            // The ciphertext becomes the chaining value for the next block.
            IVArray = buff;
            
            // Converting one 8-byte block at a time keeps each byteArrayToString call under its
            // 255-byte limit.
            out += byteArrayToString(buff);
        }
       return out; 	
    }
	/**
	 * CBC-decrypts: each block is decrypted under the full key, then XORed with the IV for the
	 * first block and with the previous ciphertext block after that; the plaintext blocks are
	 * returned joined as hex.
	 */
	public static String calDESignalDES(String key,String IV, String in)throws Exception 
	{         
	    /*先校验合法性*/ 
		String out = "";
		if((format(in).length() %2) != 0) return "Input Length Error!"; 
	    String strKey = format(key); 
	    if(strKey.length() != 16 && strKey.length() != 32) return "Key Length Error!"; 
	    /*对数据填00进行处理*/ 
	    String strLast = strKey.substring(0,16);
	    byte[] KeyArray2 = null;
	    if(strKey.length() == 32) KeyArray2 = stringToByteArray(strKey + strKey.substring(0,16));
	    byte[] lastKeyArray = stringToByteArray(strLast);
        byte[] inArray = stringToByteArray(pad00TAC(in));		//数据
        byte[] IVArray = null;
        if(!"".equals(IV)){
        	if(format(IV).length()%16 != 0)
        		return "Input Length Error!"; 
        	IVArray = stringToByteArray(IV);
        }else IVArray = stringToByteArray("0000000000000000");
       
        byte[] buff = null; 
        /*解密*/ 
        String algorithm = 	"DES"; 
        String transformation = algorithm + "/ECB/NoPadding"; 
    
        SecretKeySpec sksLast = new SecretKeySpec(lastKeyArray, algorithm); 
        Cipher cipher = Cipher.getInstance(transformation); 
        // DECRYPT_MODE here, unlike the other chaining methods; the DESede branch below builds its
        // own decrypting cipher.
        cipher.init(Cipher.DECRYPT_MODE, sksLast);       
        for(int i=0;i<inArray.length;i += 8)
        {
        	byte[] datain = new byte[8]; 
        	byte[] tmp = new byte[8];
        	System.arraycopy(inArray, i, datain, 0, 8);
            if(KeyArray2 != null)
            {	
            	byte[] LastBuf = new byte[20];
            	algorithm = "DESede";
            	transformation = algorithm + "/ECB/NoPadding";
            	SecretKeySpec sksAB = new SecretKeySpec(KeyArray2, algorithm);
            	cipher = Cipher.getInstance(transformation); 
                cipher.init(Cipher.DECRYPT_MODE, sksAB); 
                // Copies the previous ciphertext block from the input, which CBC decryption XORs
                // with this block's cipher output.
                if(i != 0)
                	System.arraycopy(inArray, i - 8, LastBuf, 0, 8);
                buff =  cipher.doFinal(datain);
            	if(i == 0){
            		for(int j = 0;j < 8;j++)
            			tmp = xor(IVArray,(short)0,buff,(short)0,(short)8);
            	}
            	else if(i != 0){
            		for(int j = 0;j < 8;j++)
            			tmp = xor(LastBuf,(short)0,buff,(short)0,(short)8);          	
            	}
            }else 
            {
            	buff = cipher.doFinal(datain);
            	if(i == 0){
            		for(int j = 0;j < 8;j++)
            			tmp = xor(IVArray,(short)0,buff,(short)0,(short)8);
            	}else if(i != 0){
            		// In the single-DES branch the previous ciphertext is read from inArray
            		// directly at offset i-8, with no copy.
            		for(int j = 0;j < 8;j++)
            			tmp = xor(inArray,(short)(i-8),buff,(short)0,(short)8);
            	}      	
            }               
            out += byteArrayToString(tmp);
        }
       return out; 	
    }
	/**
	 * Works on raw bytes and takes only an 8-byte single DES key; with NoPadding, input that is
	 * not a multiple of 8 bytes makes doFinal throw IllegalBlockSizeException.
	 */
	public static final byte[] encryptoECBNoPadding(byte[] key, byte[] input)
			throws IllegalArgumentException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {

		if (key.length != 8) {
			throw new IllegalArgumentException("Key length error!");
		}

		Key secKey = new SecretKeySpec(key, "DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secKey);

		return cipher.doFinal(input);
	}

	public static final byte[] decryptoECBNoPadding(byte[] key, byte[] input)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			IllegalArgumentException, BadPaddingException {

		// Both checks throw before any cipher is built: the key must be 8 bytes and the input a
		// whole number of 8-byte blocks.
		if (key.length != 8) {
			throw new IllegalArgumentException("Key length error!");
		}
		if (input.length % 8 != 0) {
			throw new IllegalArgumentException("Key length error!");
		}

		Key secKey = new SecretKeySpec(key, "DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secKey);

		return cipher.doFinal(input);

	}
}
