/*
 * Drives local resource, template and application updates, reporting progress and results to an
 * UpdateorListener with the CODE_ constants. initContext unpacks bundled assets when a marker file
 * is absent. checkResVersion asks the server for the resource version; parseResVersion compares it
 * with the stored one and, if different, downloadResFile fetches an archive that unResToLocal
 * unpacks into the web directory before saving the new version. initMbbb fetches and unpacks a
 * template archive, and initBbbh asks the user, then downloads an APK and hands it to the
 * installer. Downloads go through HttpConnection, so their callbacks run on the calling thread.
 */
package com.syrerel.mia.spg.conn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.b64.Base64;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.libs.Zip;
import com.syrerel.mia.spg.weight.dialog.SDListener;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Updateor {

	public static final int CODE_MESSAGE = 1;// 更新信息
	public static final int CODE_PROCESS = 2;// 更新进度
	public static final int CODE_END = 3;// 更新完成
	public static final int CODE_ERROR = -1;// 出错信息
	public static final int CODE_CLOSE = 4;// 关闭应用

	/**
	 * Overwritten by each public entry method, so pending callbacks of an earlier operation report
	 * to the latest listener.
	 */
	private Context context;
	private UpdateorListener listener = null;

	public static Updateor getInstance() {
		return new Updateor();
	}

	// 初始文件
	public void initContext(Context context, UpdateorListener updateorlistener) {
		this.context = context;
		this.listener = updateorlistener;
		// Presence of adms.abc under the web directory decides whether the bundled assets need
		// unpacking.
		File f = new File(Config.getWeb() + "adms.abc");
		if (!f.exists()) {
			initAssets();
			// Runs at once, before the background unzip ends; "-1" also matches the default in
			// parseResVersion, so any other server version triggers a download.
			Config.setObject("res.version", "-1");
		}else{
			// Only this path reports synchronously; the other reports from the unzip thread.
			listener.message(CODE_MESSAGE, "运行环境检查完成");
		}
	}
	
	// 初始release文件
	private void initAssets() {
		new Thread(new  Runnable() {
	      public void run(){
	    	  try {
					// Listener calls here happen on this background thread, not on the caller's
					// thread.
					InputStream is = context.getAssets().open("cache.zip");
					Zip.unZip(is, Config.getWeb());
					is.close();
					listener.message(CODE_MESSAGE, "解压完成");
				} catch (Exception e) {
					e.printStackTrace();
					listener.message(CODE_ERROR, "解压失败");
				}
	      }
		}).start();;
	}

	// ///////////////////////////////////////////应用程序包管理///////////////////////////////////////////////////
	
	//比较资源文件
	public void checkResVersion(Context context,UpdateorListener updateorlistener) {
		this.context = context;
		this.listener = updateorlistener;
		// The query is Base64-encoded into the _qString parameter.
		String param = "?_qString=" + Base64.encode("_at=version&_os=android");
		String url = Config.getHost("/mia/sysService") + param;
		HttpConnection.request(url, new HttpListener() {
			@Override
			public void write(OutputStream os) {}

			@Override
			public void error(String message, String reason) {
				listener.message(CODE_ERROR,message);
			}

			@Override
			public void end(String result) {
				parseResVersion(result);
			}

			@Override
			public void message(String messager) {}
			
		}, null);
	}
	
	private void parseResVersion(String result){
		try{
			Option opt = new Option(result);
			// Expects code "1" and a dataset object; any other code reports the server message or
			// a fixed fallback text.
			if(opt.getString("code").equals("1")){
				JSONObject dataset = opt.getJSONObject("dataset");
				
				// Kept in its own try so a missing flag does not stop the version check.
				try{
					Config.setObject("imagecodeenabled",dataset.getBoolean("imagecodeenabled"));
				}catch(Exception e){
					e.printStackTrace();
				}
				
				String sRes = dataset.getString("res");
				String lRes = Config.getString("res.version", "-1");
				// Versions compare as strings: server "12" against local "11" downloads, equal
				// values report CODE_END.
				if(!sRes.equals(lRes)){
					downloadResFile(sRes);
				}else{
					listener.message(CODE_END, "当前已是最新版");
				}
			}else{
				listener.message(CODE_ERROR, opt.getString("message","未知服务错误"));
			}
		}catch(Exception e){
			e.printStackTrace();
			listener.message(CODE_ERROR, "解释请求内容失败!");
		}
	}
	
	//下载资源文件
	public void downloadResFile(final String newResVersion){
		listener.message(CODE_MESSAGE, "正在缓冲文件...");
		String fileName = "android_res.zip";
		// Fixed archive name under the host root; progress strings are forwarded unchanged as
		// CODE_PROCESS.
		String url = Config.getHost("") + "/moa/res/package/"+ fileName;
		String distPath = Config.getTemp() + fileName;
		HttpConnection.download(url,new HttpListener(){
			@Override
			public void message(String messager) {
				listener.message(CODE_PROCESS, messager);
			}

			@Override
			public void error(String message, String reason) {
				// The HttpConnection message and reason are dropped here.
				listener.message(CODE_ERROR,"同步资源失败");
			}

			@Override
			public void end(String result) {
				unResToLocal(result,newResVersion);
			}

			@Override
			public void write(OutputStream os) {}
		}, distPath);
	}
	
	private void unResToLocal(String filepath,String newResVersion){
		listener.message(CODE_MESSAGE, "正在解压文件...");
		try{
			InputStream is = new FileInputStream(new File(filepath));
		    Zip.unZip(is, Config.getWeb());
		    is.close();
			// The version is stored only after a successful unzip, so a failed unpack keeps the
			// old version and the next check retries.
			Config.setObject("res.version",newResVersion);
			listener.message(CODE_END,"更新环境完成.");
		}catch(Exception e){
			e.printStackTrace();
			listener.message(CODE_ERROR,"解压文件失败!");
		}
	}
	
	//下载模板文件
	public void initMbbb(Context context,String updatefile,UpdateorListener updateorlistener){
		this.context = context;
		this.listener = updateorlistener;
		// Unlike resource updates, template downloads record no version.
		String url = Config.getHost(updatefile);
		String distPath = Config.getTemp() + "module.zip";
		HttpConnection.download(url,new HttpListener(){
			@Override
			public void message(String messager) {
				listener.message(CODE_PROCESS, messager);
			}

			@Override
			public void error(String message, String reason) {
				listener.message(CODE_ERROR,"同步模板失败!");
			}

			@Override
			public void end(String result) {
				unModelToLocal(result);
			}

			@Override
			public void write(OutputStream os) {}
		}, distPath);
	}
	
	private void unModelToLocal(String filepath){
		listener.message(CODE_MESSAGE, "正在解压文件...");
		try{
			InputStream is = new FileInputStream(new File(filepath));
		    Zip.unZip(is, Config.getWeb());
		    is.close();
			listener.message(CODE_END,"更新模板完成.");
		}catch(Exception e){
			e.printStackTrace();
			listener.message(CODE_ERROR,"解压文件失败!");
		}
	}

	// 提示应用更新
	public void initBbbh(final Context act, final String apkurl, UpdateorListener updateorlistener){
		this.context = act;
		this.listener = updateorlistener;
		try {
			JSONObject opts = new JSONObject();
			opts.put("title", "软件更新");
			opts.put("message", "版本升级,建议在wifi环境中更新\n是否继续操作 ?");
			opts.put("buttons", new JSONArray("['下次提醒','现在更新']"));
			opts.put("focus", 1);
			SDialog.build(act, new SDListener() {
				public void onClick(int btnIndex, String newText) {
					if (-1 == btnIndex) {
						listener.message(CODE_END, "跳过更新");
					} else {
						downloadApk(apkurl);
					}
				}
			}).confirm(opts.toString());
		} catch (Exception e) {
			// If the dialog cannot be built, the update is skipped with CODE_END rather than an
			// error.
			e.printStackTrace();
			listener.message(CODE_END,"跳过更新");
		}
	}
	
	//下载APK文件
	private void downloadApk(String url){
		listener.message(CODE_MESSAGE, "正在下载...");
		String distPath = Config.getTemp() + "update.apk";
		HttpConnection.download(url,new HttpListener(){
			@Override
			public void message(String messager) {
				listener.message(CODE_PROCESS, messager);
			}

			@Override
			public void error(String message, String reason) {
				// Error text embeds HttpConnection's message in brackets.
				listener.message(CODE_ERROR,"下载失败[ "+message+" ]");
			}

			@Override
			public void end(String result) {
				installApk(result);
			}

			@Override
			public void write(OutputStream os) {}
		}, distPath);
	}

	private void installApk(String installfile){
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the downloaded file with the package-archive MIME type so the system installer
			// handles it; CODE_CLOSE with an empty message follows on success.
			intent.setDataAndType(Uri.fromFile(new File(installfile)), "application/vnd.android.package-archive");
			context.startActivity(intent);
			listener.message(CODE_CLOSE,"");
		}catch(Exception e){
			e.printStackTrace();
			listener.message(CODE_ERROR,"安装失败[ "+e.getMessage()+" ]");
		}
	}
}
