/*
 * Static helpers used across the app: folder creation, null and empty defaults, size and time
 * formatting, Message building, JSON field reads with defaults, file copying and extension lookup.
 * Several helpers catch their own exceptions and fall back to the input or a default rather than
 * throwing.
 */
package com.syrerel.mia.spg;

import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 通用工具函数
 *
 */
public class IUtils {

	/**
	 * 检查dir,不存在则创建
	 * @param dir
	 */
	public static void createDir(String dir){
		File file = new File(dir);
		if(!file.exists()){
			// mkdirs also creates missing parent folders; its result is not checked.
			file.mkdirs();
		}
	}

	public static String Null(Object object,String defaultvalue){
		return object!=null?String.valueOf(object):defaultvalue;
	}

	public static String NullValue(Object object,String defaultvalue){
		// Also treats an empty string as missing; for example, NullValue("", "x") returns "x"
		// where Null would return "".
		return (object!=null && !object.equals("")) ? String.valueOf(object):defaultvalue;
	}

	/**
	 * 格式化进度值为: 当前大小/最大尺寸
	 * @param process
	 * @return
	 */
	public static String formatProcess(String  process){
		try {
			String[] sizes = process.split(",");
			// Expects "current,max" in bytes; for example, "1536,2097152" becomes "1.50KB/2.00MB".
			// Malformed input is returned unchanged.
			process = formatSize(Integer.parseInt(sizes[0]))+"/"+formatSize(Integer.parseInt(sizes[1]));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return process;
	}

	/**
	 * 格式化文件大小
	 * @param size
	 * @return
	 */
	public static String formatSize(int size){
		String str;
		BigDecimal mData;
		
		// Below 1 MiB the size is shown in KB, otherwise in MB, rounded half up to two places; for
		// example, 512 gives 0.50KB and 1048576 gives 1.00MB.
		if(size<1024 * 1024)
		{
			float l = size / 1024.0f;
			mData = new BigDecimal(l);
			mData = mData.setScale(2, BigDecimal.ROUND_HALF_UP);
			str = mData +"KB";
		}else
		{
			float l = size / (1024.0f * 1024.0f);
			mData = new BigDecimal(l);
			mData = mData.setScale(2, BigDecimal.ROUND_HALF_UP);
			str = mData +"MB";
		}

		return str;
	}

	/**
	 * 消息传递
	 * @param what
	 * @param object
	 * @return
	 */
	public static Message Message(int what,Object object)
	{
		Message message = new Message();
		message.what = what;
		message.obj = object;
		return message;
	}


	/**
	 * 获得hashcode
	 * @param str
	 * @return
	 */
	public static String getHashCode(String str)
	{
		int iCode = str.hashCode();
		// A negative hash code is made positive; for example, -123 becomes "123".
		if(iCode<0) iCode =Math.abs(iCode);
		return String.valueOf(iCode);
	}

	/**
	 * 唯一标识函数，掩码示例:yyyyMMddhhmmssSS
	 * @param strmask
	 * @return
	 */
	public static String unique(String strmask){
		String _mask = strmask;
		try {
			Date d = new Date();
			String year = (d.getYear()+1900)+"";
			// Each field gets a leading zero, and substr keeps its last two characters; for
			// example, month 3 gives "03" and month 12 gives "012", then "12".
			String month = "0"+String.valueOf((d.getMonth()+1));
			String date = "0"+String.valueOf((d.getDate()));
			String hh = "0"+String.valueOf((d.getHours()));
			String mm = "0"+String.valueOf((d.getMinutes()));
			String ss = "0"+String.valueOf((d.getSeconds()));
			// The random part is 0 to 99 with a leading zero and is not trimmed, so SS is filled
			// with two or three characters.
			String SS = "0"+String.valueOf(((int)(Math.random()*100)));
			_mask = _mask.replaceFirst("yyyy", year);
			_mask = _mask.replaceFirst("MM",substr(month,-1,2));
			_mask = _mask.replaceFirst("dd", substr(date,-1,2));
			_mask = _mask.replaceFirst("hh", substr(hh,-1,2));
			_mask = _mask.replaceFirst("mm", substr(mm,-1,2));
			_mask = _mask.replaceFirst("ss",substr(ss, -1, 2));
			_mask = _mask.replaceFirst("SS",SS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _mask;
	}

	/**
	 * 字符切割算法
	 * @param str
	 * @param pos
	 * @param num
	 * @return
	 */
	public static String substr(String str,int pos,int num){
		// A non-negative pos is a start index and num an end index. A negative pos counts back
		// from the end, with -1 meaning the last character, and num characters ending there are
		// taken; for example, ("abcde", -1, 2) gives "de".
		str = pos>=0?str.substring(pos,num):str.substring(str.length()+pos+1-num, str.length());
		return str;
	}

	/**
	 * 日期时间格式化函数
	 * @param mask yyyyMMddhhmmss
	 * @return
	 */
	public static String format(String mask){
		// The mask follows SimpleDateFormat, where hh is the 1–12 hour and HH the 0–23 hour.
		SimpleDateFormat sdf = new SimpleDateFormat(mask);
		return sdf.format(new Date());
	}

	/**
	 * 从json对象获取字符
	 * @param jObject
	 * @param key
	 * @param value
	 * @return
	 */
	public static String jString(JSONObject jObject,String key,String value){
		String string = value;
		try {
			// A missing key throws and is caught, so both an absent value and an empty value give
			// the default.
			string = NullValue(jObject.getString(key),value);
		} catch (Exception e) {
		}
		return string;
	}

	/**
	 * 从json对象获取布尔值
	 * @param jObject
	 * @param key
	 * @param value
	 * @return
	 */
	public static boolean jBoolean(JSONObject jObject,String key,boolean value){
		try {
			value = jObject.getBoolean(key);
		} catch (Exception e) {
		}
		return value;
	}

	/**复制文件
	 *
	 */
	public static void copyFile(String oldPath,String targetPath){
		// try-with-resources closes both streams. On any error the exception is printed, not
		// rethrown, and a partly written target may remain.
		try(InputStream in = new FileInputStream(oldPath);
			FileOutputStream os = new FileOutputStream(targetPath)){
			int byteread = 0;
			byte[] buffer = new byte[1024];
			while((byteread=in.read(buffer))!=-1)
			{
				os.write(buffer, 0, byteread);
			}

			os.flush();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static String getExt(String pathOrfile){
		String ext = "";
		int i = pathOrfile.lastIndexOf(".");
		// Returns the text after the last dot; for example, "a.tar.gz" gives "gz", and a name with
		// no dot gives "".
		if(i>-1) ext = pathOrfile.substring(i+1);
		return ext;
	}

	public static Object toJson(Object jsonstring){
		try {
			// A JSONObject passes through as is. Text that does not parse is returned unchanged,
			// so callers may get either type back.
			if(!(jsonstring instanceof JSONObject))
				jsonstring = new JSONObject(jsonstring.toString());
		} catch (Exception e) {}
		return jsonstring;
	}

}
