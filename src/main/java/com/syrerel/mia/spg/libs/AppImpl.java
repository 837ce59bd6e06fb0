/*
 * Application object that sets up Config and a stored device id at start, then watches its own
 * activities. It keeps the list of created activities for exit() and counts resumed ones for
 * isActivity(). It also holds a key-to-object map in which objects waiting for a result are kept
 * by callback id.
 */
package com.syrerel.mia.spg.libs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.conn.NwManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppImpl extends Application implements Application.ActivityLifecycleCallbacks {

	//移动网络接入点名称
	public static String mApnsName = "";
	//页面之间传递的返回值
	public Object mJavaScriptCacheValue = "";
	//等待回调的页面,按callbackid保存
	private final Map<String, Object> mObjects = new HashMap<String, Object>();
	private final List<Activity> mActivities = new ArrayList<Activity>();
	private int mResumed = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered before any activity starts, so every create, resume, pause and destroy below
		// is seen.
		registerActivityLifecycleCallbacks(this);
		new Config(this).initContextPath(getFilesDir().getPath(), Config.APP_ID);
		mApnsName = NwManager.getMobileName(this);
		// The id is made once: ANDROID_ID when present, else a random UUID. Later starts find it
		// stored and keep it.
		if (Config.getString(Config.K_IMEI, "").equals("")) {
			String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			Config.setObject(Config.K_IMEI, id == null || id.equals("") ? UUID.randomUUID().toString() : id);
		}
	}

	public String getImei() {
		return Config.getString(Config.K_IMEI, "");
	}

	public void setObject(String key, Object value) {
		// A second put under the same key replaces the first.
		mObjects.put(key, value);
	}

	public Object getObject(String key) {
		return mObjects.get(key);
	}

	public void removeObject(String key) {
		mObjects.remove(key);
	}

	//应用是否有界面在前台
	public static boolean isActivity(Context context) {
		// Counts resumes minus pauses, so a value above zero means an activity is in the
		// foreground. The application context must be an AppImpl.
		return ((AppImpl) context.getApplicationContext()).mResumed > 0;
	}

	//关闭全部界面
	public void exit() {
		// Loops over a copy, so removals in onActivityDestroyed cannot change the list being
		// iterated.
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			activity.finish();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		mActivities.add(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mResumed++;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		mResumed--;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		mActivities.remove(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
