/*
 * Performs one HTTP exchange on a new worker thread and reports the outcome to an HttpListener on
 * the thread that created the object. The static request, download and upload factories build an
 * instance, fix its mode and start the thread. run opens the connection, applies timeouts and
 * headers, and dispatches on the mode. Each mode lets the listener write a body, calls
 * getInputStream to check the status and unwrap compression, then reads text or streams to a file.
 * Failures fill mErrorMessage and mErrorReason, and close then posts an end or error message
 * through the Handler.
 */
package com.syrerel.mia.spg.conn;

import android.os.Handler;
import android.os.Message;

import com.syrerel.mia.spg.BaseApp;
import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.libs.Logs;
import com.syrerel.mia.spg.libs.MiaException;
import com.syrerel.mia.spg.libs.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class HttpConnection implements Runnable {

	/**
	 * Option keys read by the constructor for the read and connect timeouts, in milliseconds.
	 */
	public static final String K_READ_TIMEOUT = "read_timeout";
	public static final String K_CONNECTION_TIMEOUT = "connection_timeout";
	public static enum HttpType{REQUEST,DOWNLOAD,UPLOAD}

	/**
	 * Message.what codes: progress goes to listener.message, completion to end, failure to error.
	 */
	private static final int HTTP_INFO = 0;
	private static final int HTTP_END = 1;
	private static final int HTTP_ERROR = -1;
	
	public static final int NET_TYPE =1;

	/**
	 * Download read buffer size: 16384 bytes per read call.
	 */
	private final int cacheBuffer = 16 * 1024;
	private String mUrl = "";
	private HttpListener listener = null;
	private OutputStream os = null;
	private InputStream is = null;
	/**
	 * Written by the caller through clean or stop and read by the worker thread, hence volatile;
	 * only the download loop checks it.
	 */
	private volatile boolean isclean = false;
	private String mResult = "";
	private String filePath = "";
	private HttpURLConnection urlConn = null;
	private HttpType httpType;
	
	/**
	 * Stays empty on success; any non-empty value makes close report an error instead of the
	 * result.
	 */
	private String mErrorMessage = "";
	private String mErrorReason = "";

	/**
	 * Defaults in milliseconds, kept when no Option is given, as in every download.
	 */
	private int CONNECTION_TIMEOUT = 5000;
	private int READ_TIMEOUT = 60000;
	
	public HttpConnection(final String url, final HttpListener httplistener, Option option) {
		this.mUrl = url;
		this.listener = httplistener;
		if(option!=null){
			this.READ_TIMEOUT = option.getInt(K_READ_TIMEOUT,READ_TIMEOUT);
			this.CONNECTION_TIMEOUT = option.getInt(K_CONNECTION_TIMEOUT,CONNECTION_TIMEOUT);
		}
	}
	
	/**
	 * The Handler field is created with the instance, so this must be called on a thread that has
	 * a Looper; listener callbacks then run on that thread.
	 */
	public static HttpConnection request(String url, HttpListener httplistener,Option option) {
		  HttpConnection httpconn = new HttpConnection(url, httplistener, option);
		  httpconn.httpType = HttpType.REQUEST;
		  new Thread(httpconn).start();
		  return httpconn;
	}
	

	public static HttpConnection download(String url, HttpListener httplistener,String savepath){
		HttpConnection http = new HttpConnection(url, httplistener, null);
		http.httpType = HttpType.DOWNLOAD;
		http.filePath = savepath;
		new Thread(http).start();
	    return http;
	}
	
	public static HttpConnection upload(String url, HttpListener listener,Option option){
	     HttpConnection http = new HttpConnection(url,listener,option);
		 http.httpType = HttpType.UPLOAD;
	     new Thread(http).start();
	     return http;
	}

	/**
	 * Only requests cancellation: the download loop stops before its next read and reports a
	 * cancellation error; request and upload modes ignore the flag.
	 */
	public void clean() {
		this.isclean = true;
	}
	
	/**
	 * Cancels and closes from the calling thread, which also posts the error message set here.
	 */
	public void stop(){
		this.isclean = true;
		this.mErrorMessage = "连接断开";
		close();
	}

	@Override
	public void run() {
		try {
			// The second argument is true only when the APN name equals "ctwap".
			urlConn = HttpManager.getConnection(mUrl,BaseApp.mApnsName.equals("ctwap"));
			urlConn.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConn.setReadTimeout(READ_TIMEOUT);
			urlConn.setRequestProperty("accept", "*/*");
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("appos", "android");
			urlConn.setRequestProperty("appversion", "spg_20210126");
			urlConn.setRequestProperty("appuserid", Config.getUserid());
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
		
			switch(httpType){
			case REQUEST : saveResult();break;
			case DOWNLOAD : downloadFile();break;
			case UPLOAD : uploadFile();break;
			}

		} catch (ConnectException e) {
			// ConnectException extends SocketException, so this clause must stay ahead of the
			// SocketException one to be reached.
			this.mErrorReason = readReason(e);
			this.mErrorMessage = "连接失败";
		}catch(SocketTimeoutException e){
			this.mErrorReason = readReason(e);
			this.mErrorMessage = "连接超时";
		}catch(SocketException e){
			this.mErrorReason = readReason(e);
			this.mErrorMessage = "连接中断";
		} catch (UnknownHostException e) {
			this.mErrorReason = readReason(e);
			this.mErrorMessage = "主机地址未知";
		} catch (FileNotFoundException e) {
			// Also raised by downloadFile when the target directory cannot be created.
			this.mErrorReason = readReason(e);
			this.mErrorMessage = "请求资源不存在或网络连接失败";
		} catch (MiaException e) {
			// Thrown for a non-200 status; its message is passed to the listener as is.
			this.mErrorReason = readReason(e);
			this.mErrorMessage = e.getMessage();
		} catch (Exception e) {
			this.mErrorReason = readReason(e);
			this.mErrorMessage = "未知异常[" + e.getMessage() + "]";
		} finally {
			// Runs on success and failure alike, so each run ends with an end or error message.
			close();
		}

	}

	// 读取结果
	private void saveResult() throws Exception {
		if(listener!=null){
			os = urlConn.getOutputStream();
			listener.write(os);
			os.flush();
		}
		this.getInputStream();
		StringBuffer sb = new StringBuffer();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader rd = new BufferedReader(isr);
		String line;
		// Lines are joined with no separator, so a body of "a\nb" yields "ab"; the reader uses the
		// platform default charset.
		while ((line = rd.readLine()) != null) {
			sb.append(line);
		}
		rd.close();
		isr.close();
		mResult = sb.toString();
	}

	// 下载数据流
	private void downloadFile() throws Exception {
		if(listener!=null){
			os = urlConn.getOutputStream();
			listener.write(os);
			os.flush();
		}
		this.getInputStream();
        
		// 准备写文件
		File file = new File(filePath);
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				throw new FileNotFoundException();
			}
		}
		FileOutputStream fos = new FileOutputStream(file);

		// 读取数据流
		byte[] buffer = new byte[cacheBuffer];
		// getContentLength gives -1 when the length is unknown and only 0 falls back to
		// available(), so progress may read "16384,-1".
		int size = urlConn.getContentLength();
         if(size==0) size = is.available();
		int number = 0, count = 0;
		try {
			// isclean is checked before every read; read returns -1 at end of stream, which ends
			// the loop.
			while ( !isclean && (number = is.read(buffer)) > 0) {
				fos.write(buffer, 0, number);
				count += number;
				// Posts running total and size, e.g. "32768,50000" after two full buffers of a
				// 50000-byte file.
				sendMessage(HTTP_INFO, count+","+size);
			}
			fos.flush();
		} catch (Exception e) {
			// A failed transfer removes the partial file before rethrowing to run.
			file.delete();
			throw e;
		} finally {
			fos.close();
		}

		// A cancelled download has closed its file but is reported as an error.
		if (isclean) {
			this.mErrorMessage = "操作已取消";
		}
		this.mResult = filePath;
	}
	
	private void uploadFile() throws Exception {
		if(listener!=null){
			// POST and the multipart boundary are set only when a listener writes the body, and
			// that body must use the same boundary string.
			urlConn.setRequestProperty("Connection", "Keep-Alive");  
			// 设置传输方式  
			urlConn.setRequestMethod("POST");
			// 设置分割的边界  
			urlConn.setRequestProperty("Content-Type", "multipart/form-data;"+"boundary=**************");  
			os = urlConn.getOutputStream();
			listener.write(os);
			os.flush();
		}
		
		this.getInputStream();
		/** 获取服务器的返回信息 **/  
		StringBuffer sb = new StringBuffer();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader rd = new BufferedReader(isr);
		String line;
		while ((line = rd.readLine()) != null) {
			sb.append(line);
		}
		rd.close();
		isr.close();
		mResult = sb.toString();
	}

	/** 请求连接 **/
	private void getInputStream() throws Exception {
		urlConn.connect();
		int StateCode = urlConn.getResponseCode();
		// Any status other than 200, including other 2xx codes, throws MiaException carrying the
		// code.
		if (StateCode != 200) {
			throw new MiaException(StateCode,"请求处理失败");
		}
		is = urlConn.getInputStream();
		String encoding = urlConn.getContentEncoding();
		// gzip and deflate bodies are unwrapped; Inflater(true) reads raw deflate data without a
		// zlib header.
		if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
			is = new GZIPInputStream(is);
		}else if(encoding!=null&&encoding.equalsIgnoreCase("deflate")){
			is = new InflaterInputStream(is, new Inflater(true));
		}
	}

	/**
	 * Each resource is closed in its own try so one failure does not skip the rest; urlConn is
	 * cleared after disconnect.
	 */
	private void close() {
		try {
			if (is != null) is.close();
		} catch (Exception e) {
		}
		try {
			if (os != null) os.close();
		} catch (Exception e) {
		}
		try {
			if (urlConn != null) urlConn.disconnect();
			urlConn = null;
		} catch (Exception e) {
		}
		
		if(this.mErrorMessage.equals("")){	
			sendMessage(HTTP_END, mResult);
		}else{
			sendMessage(HTTP_ERROR, mErrorMessage);
		}
	}

	/**
	 * Bound to the Looper of the constructing thread; obj always holds the String given to
	 * sendMessage.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what){
				case HTTP_INFO : listener.message(msg.obj.toString()); break;
				case HTTP_END: listener.end(msg.obj.toString()); break;
				case HTTP_ERROR : listener.error(msg.obj.toString(),mErrorReason); break;
			}
		}
	};

	private void sendMessage(int what,String message){
		Message msg = new Message();
		msg.what = what;
		msg.obj = message;
		handler.sendMessage(msg);
	}
	
	/**
	 * Prints the stack trace to the log and returns it as text for the listener's reason argument.
	 */
	private String readReason(Exception exception){
		String errorStackTrace = "";
		try{
			exception.printStackTrace();
			StringWriter sWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(sWriter);
			exception.printStackTrace(pWriter);
			pWriter.flush();
			sWriter.flush();
			errorStackTrace = sWriter.toString();
			pWriter.close();
			sWriter.close();	
		}catch(Exception e){
			e.printStackTrace();
		}
		return errorStackTrace;
	}
	
	// 显示响应Header的内容
	private void showResponseHeader() {
		// Prints each response header with its value list to standard output; needs urlConn to
		// still be open.
		Map<String, List<String>> map = urlConn.getHeaderFields();
		Logs.i("========== Header:========== \n");
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			System.out.println(entry.getKey() + " = " + entry.getValue());
		}
		System.out.println("");
	}

}
