/*
 * Keeps app settings in one private SharedPreferences file and keeps the app's storage paths, both
 * in static fields shared by the whole process. Constructing a Config with a Context opens the
 * preferences, so this must happen before any static getter or setObject call, which would
 * otherwise fail on the null sp. initContextPath fills the two root paths and creates their
 * folders. getPhone, getTemp, getRoot, getWeb and getBin only join strings onto those roots, so
 * they return paths such as "/phone/" until initContextPath has run. The K_ constants are
 * preference keys.
 */
package com.syrerel.mia.spg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.syrerel.mia.spg.libs.Logs;

import java.io.File;
import java.io.IOException;

public class Config {

	public static final String APP_ID = "spg";

	public static final String APP_VERSION = "spg_20210126";

	public static final String APP_ADDRESS = "http://service.example:9001";

	//控制登陆状态
	public static final String K_LOGIN_STATE = "login.state";
	public static final String K_LOGIN_TYPE	= "login.type";
	public static final String K_LOGIN_PARAM = "login.param";

	public static final String K_LOGIN_OFFLINE = "login.offine";
	//用户编号和密码
	public static final String K_IMEI		= "imei.code";
	public static final String K_USERID	= "userid";
	public static final String K_PASSWORD = "password";
	public static final String K_SAVE_PASSWORD = "savepassword";


	public static final String K_IMAGECODE_ENABLED = "imagecodeenabled";

	//*表示服务注册地址,*_URL表示分解地址,
	public static final String K_HOST = "host";

	public static final String URL_REQUEST_LOGIN="/mia/sysService";
	public static final String URL_REQUEST_MODEL="/mia/miaService";
	public static final String URL_REQUEST_DATA = "/mia/dataService";

	//模型版本号
	public static final String K_MODEL_VERSION = "model.version";
	//资源版本号
	public static final String K_RES_VERSION = "res.version";
	//账户服务器
	public static final String K_BANK_HOST = "bank_host";
	//是否打开webhdup功能
	public static final String K_WEBHDUP = "webhdup";
	//弹窗回调函数
	public static final String K_CALLBACKID = "callbackid";
	
	public static final String K_WX_APPID = "weixin.appid";
	public static final String K_WX_PAY_CALLBACKID = "weixin.pay.callback.id";
	
	public static final String K_MQTT_CLIENTID = "mqtt.clientid";
	
	//当前手机屏幕尺寸
	public static final String K_SCREEN_WIDTH = "screen.width";
	public static final String K_SCREEN_HEIGHT = "screen.height";
	
	//操作系统名称
	public static final String APP_OS_NAME = "android";
	
	//推送的服务器地址和端口
	public static final String K_PUSH_ADDRESS = "push.address";
	public static final String K_PUSH_PORT = "push.port";
	public static final String K_PUSH_OPENED = "pushopened";
	
	//自行管理,以下sp变量严禁任何代码进行访问
	private static SharedPreferences sp = null;
	private static SharedPreferences.Editor editor =null;
	private static String appPath = "", sdkPath = "";				//静态保存应用路径和SD卡路径
	private final static String appPhone = "phone";
	private final static String appWeb = "web";
	private final static String appTemp = "temp";
	public static final String K_RUN_MODE = "runmode";
	
	public Config(Context context)
	{
		// This matches the name Android uses for the package's default preferences file, so values
		// are shared with that file.
		String preferName = context.getPackageName()+"_preferences";
		sp = context.getSharedPreferences(preferName, Context.MODE_PRIVATE);
		// One editor is kept for the whole process, and every setObject call writes through it.
		editor = sp.edit(); 
	}


	/**
	 * 全部使用以下函数相关函数进行访问
	 * @param kStr
	 * @param defaultTextInfo
	 * @return
	 */
	public static String getString(String kStr,String defaultTextInfo)
	{
		String str = sp.getString(kStr,defaultTextInfo);
		// An empty stored string also yields the default; for example, a host saved as "" returns
		// defaultTextInfo.
		str = str.equals("")?defaultTextInfo:str;
		return str;
	}

	public static boolean getBoolean(String kStr,boolean defaultBoolean)
	{
		return sp.getBoolean(kStr, defaultBoolean);
	}

	public static int getInt(String kStr,int defaultInt)
	{
		return sp.getInt(kStr, defaultInt);
	}

	/**
	 * Picks the typed put from the runtime class of value; null or any other type is only logged,
	 * and nothing is stored for key.
	 */
	public static void setObject(String key,Object value){
		if(value instanceof String){
			editor.putString(key, String.valueOf(value));
		}else if(value instanceof Integer){
			editor.putInt(key,(Integer) value);
		}else if(value instanceof Boolean){
			editor.putBoolean(key, (Boolean)value);
		}else if(value instanceof Float){
			editor.putFloat(key,(Float)value);
		}else if(value instanceof Long){
			editor.putLong(key,(Long)value);
		}else{
			Logs.e("未知类型参数");
		}
		// commit writes synchronously on the calling thread, and it runs even when nothing was
		// staged.
		editor.commit();
	}

	/**
	 * 获得当前用户名
	 * @return
	 */
	public static String getUserid(){
		return getString(K_USERID,"");
	}
	
	public static String getHost(String requesturl){
		// Prefixes the stored host to a path such as URL_REQUEST_LOGIN; with no host saved, the
		// path is returned alone.
		return getString(K_HOST,"") + requesturl;
	}
	
	/**
	 * 初始化路径
	 * @param apppath
	 * @param sdkpath
	 */
	public void initContextPath(String apppath,String sdkpath)
	{		
		String pix = File.separator;
		try {
			appPath 	= apppath;
			// External storage is used only when it is mounted; otherwise sdkpath is placed under
			// apppath, so the getters still resolve to a real folder.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				sdkPath = Environment.getExternalStorageDirectory().getPath() + "/" + sdkpath;
			else sdkPath = apppath + "/" + sdkpath;
			// phone and temp are created under the storage root and web under the app path,
			// matching the getters below.
			IUtils.createDir(sdkPath + pix + Config.appPhone);
			IUtils.createDir(sdkPath + pix + Config.appTemp);
			IUtils.createDir(appPath + pix + Config.appWeb);
			createNoCacheNomedia(sdkPath);
		} catch (Exception e) {
			Logs.e(e);
		}
	}


	public static String getPhone(){
		return sdkPath+"/"+Config.appPhone+"/";
	}
	
	public static String getTemp(){
		return sdkPath+"/"+Config.appTemp+"/";
	}
	
	public static String getRoot(){
		return sdkPath+"/";
	}

	public static String getWeb(){
		return appPath+"/"+Config.appWeb+"/";
	}

	public static String getBin(){
		return appPath+"/"+Config.appWeb+"/bin/";
	}

	/**
	 * 防止图片库多扫描
	 * @param root
	 */
	private void createNoCacheNomedia(String root){
		try {
			// Adds a trailing separator so the marker file lands inside root; for example, /x/y
			// becomes /x/y/.nomedia.
			if(!root.endsWith("/")) root +=File.separator;
			File file = new File(root+".nomedia");
			if(!file.exists()) file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recursively logs the absolute path of fpath and of every file and folder beneath it, depth
	 * first.
	 */
	private static void showDist(String fpath){
		File file = new File(fpath);
		if(file.isFile()){
			Logs.i(file.getAbsolutePath());
		}
		if(file.isDirectory()){
			Logs.i(file.getAbsolutePath());
			File[] files = file.listFiles();
			for(File e:files){
				if(e.isFile())
					Logs.i(e.getAbsolutePath());
				if(e.isDirectory())
					showDist(e.getPath());
			}
		}
	}

}
