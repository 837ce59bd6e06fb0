/*
 * Base for screens that share one layout. onCreate shows it without a title bar, makes the left
 * button close the screen and then hands off to the subclass's onCreateSub. Messages posted
 * through sendMessage come back through the handler to onHandleMessage.
 */
package com.syrerel.mia.spg;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Subclasses provide their content through onCreateSub and their message handling through
 * onHandleMessage. The base layout and back button are set up before either is called.
 */
abstract public class BaseActivity extends Activity {

	public BaseApp mApp = null;;
	
	abstract protected void onCreateSub(Bundle savedInstanceState);

	/**
	 * 默认加载base布局.如需加载采用其他布局文件复写本函数
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView adds content, or Android
		// rejects it.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.base);
		mApp = (BaseApp)this.getApplication();
		View leftbtn = findViewById(R.id.btn_left);
		if(leftbtn!=null){
			ImageButton imgbButton = (ImageButton)leftbtn;
			imgbButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}});
		}
		// Runs last, so the subclass already sees the base layout and a set mApp.
		onCreateSub(savedInstanceState);
	}

	abstract protected void onHandleMessage(Message msg);
	
	@SuppressWarnings("unused")
	private final  Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}
	};
	
	/**
	 * The message is queued rather than handled directly, so onHandleMessage runs later on the
	 * looper of the thread that created the activity.
	 */
	public void sendMessage(int what , Object obj){
		mHandler.sendMessage(IUtils.Message(what, obj));
	}
	
	public void setTitle(String title){
		View view = findViewById(R.id.title);
		if(view!=null && view instanceof TextView){
			TextView textview = ((TextView)view);
			textview.setText(title);
		}
	}
}
