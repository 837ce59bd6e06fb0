/*
 * Uploads files to a server from options sent by a page. The request body is written in a fixed
 * order: a 1024-byte JSON header of lengths, the "other" text, the "data" text, then each existing
 * file's bytes. Progress, errors and the final result go back to the page through
 * WebActivity.jsCallBack under one callback id. Code "0" means progress, "-1" error and "1" done.
 */
package com.syrerel.mia.spg.weight;

import android.content.Context;

import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.conn.HttpConnection;
import com.syrerel.mia.spg.conn.HttpListener;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUpload {
	
	private String callBackid;
	/**
	 * upload() always overwrites this with the "timeout" option, which defaults to 30000 ms.
	 */
	private int timeOut = 60000;
	private String mUrl;
	private JSONArray filePath;
	private String other,data;
	private Context mContext = null;
	
	public FileUpload(Context context) {
		mContext = context;
	}
	
	public static  void upload(Context context,Option mO){
		try {
			FileUpload submit = new FileUpload(context);
			submit.callBackid = mO.getString("callbackid", "");
			submit.timeOut = mO.getInt("timeout", 30*1000);
			submit.mUrl =   mO.getString("url", "");
			// "mulit" must contain a "files" array; otherwise a JSONException leads to an error
			// dialog and no upload.
			JSONObject mulit = mO.getJSONObject("mulit");
			submit.other = IUtils.jString(mulit, "other", "");
			submit.data = IUtils.jString(mulit, "data", "");
			submit.filePath = mulit.getJSONArray("files");
			submit.startUpload();
		} catch (JSONException e) {
			e.printStackTrace();
			SDialog.tipMessage(context, "解释参数错误");
		}
		
	}
	
	private void startUpload(){

		HttpListener listener = new HttpListener() {
			@Override
			public void message(String message) {
				callback("0", message);
			}
			@Override
			public void error(String message, String reason) {
				callback("-1", message);
			}
			@Override
			public void end(String result) {
				callback("1", result);
			}
			// The receiver relies on this order. It reads the header first, then uses its byte
			// counts to split other, data and each file.
			@Override
			public void write(OutputStream os) {
				try {
					os.write(getFileHeadInfo());
					os.write(other.getBytes("UTF-8"));
					os.write(data.getBytes("UTF-8"));
					sendFile(os);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		String mHostUrl = mUrl;
		if(mHostUrl.trim().equals("") || mUrl == null){
			mHostUrl = "/moa/bin/FSHelper.jsp";
		}
		if (!mHostUrl.startsWith("http://")) {
			mHostUrl = Config.getHost(mHostUrl);
		}

		Option opts = new Option();
		opts.set("read_timeout", timeOut);

		HttpConnection.upload(mHostUrl, listener, opts);
	}
	
	private void sendFile(OutputStream os){
		
		try {
		// Entries that don't exist or aren't regular files are skipped. getFileHeadInfo skips the
		// same entries, so header and body list the same files.
		for(int i=0;i<filePath.length();i++){
			File f = new File(filePath.getString(i));
			if(f.exists() && f.isFile()){
				FileInputStream fis = new FileInputStream(f);
				try {
				int leng ;
				int total = fis.available();
				int count = 0;
				byte[] buffer = new byte[8*1024];
				while ((leng = fis.read(buffer)) > 0) {
					os.write(buffer, 0, leng);
					count += leng;
					// A progress callback is sent after each chunk of up to 8 KB. The total comes
					// from available(), which is taken once before reading.
					callback("0","正在发送: "+IUtils.formatProcess(count+","+total));
				}
				os.flush();
				} finally {
				fis.close();
				}
			}

		}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If the result is a JSON object that already has code and message, it is passed through
	 * unchanged. Otherwise it is wrapped with the given code, and non-JSON text is sent as it is.
	 */
	private void callback(String code,Object result){
		
		JSONObject option = new Option();
		try {
			option.put("code", code);
			option.put("message", result);
			JSONObject mResult = new JSONObject(result.toString());
			if (mResult.has("code") && mResult.has("message")) {
				option = mResult;
			}
		} catch (Exception e) {
			// 结果不是JSON时按原样回传
		}
		
		if (mContext instanceof WebActivity) {
			((WebActivity)mContext).jsCallBack(callBackid,option);
		}
	}

	
	private byte[] getFileHeadInfo(){
		JSONObject mR = new JSONObject();
		try {
			// Lengths are UTF-8 byte counts, not character counts; e.g. "ab" gives 2, matching the
			// bytes written in write().
			int dataLength = data.getBytes("UTF-8").length;
			int otherLength = other.getBytes("UTF-8").length;
			mR.put("other", otherLength);
			mR.put("data", dataLength);
			JSONArray files = new JSONArray();
			for(int i=0;i<filePath.length();i++){
				JSONObject mf = new JSONObject();
				File f = new File(filePath.getString(i));
				if(f.exists() && f.isFile()){
					mf.put("name", f.getName());
					mf.put("size", f.length());
					files.put(mf);
				}
			}
			mR.put("files", files);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The header is always 1024 bytes. The JSON text sits at the start and the rest stays zero
		// bytes.
		byte[] bytes=new byte[1024];
		try { 
			byte[] txt = mR.toString().getBytes("UTF-8"); 
			System.arraycopy(txt, 0, bytes, 0, txt.length); 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bytes;
	}

}
