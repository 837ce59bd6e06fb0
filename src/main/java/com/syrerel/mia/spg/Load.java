/*
 * Runs the app's startup checks as a chain of handler messages, then opens the main screen. On
 * first launch a consent dialog must be accepted before the chain starts; later launches start it
 * at once. The chain checks the local context, the network state and whether the server can be
 * reached. It then fetches a Base64-encoded version query whose JSON dataset is kept in a field
 * and read in turn by the resource, model-package and app-version steps. Each step posts the next
 * message when it finishes, and the offline or failed branches skip ahead to the end step, which
 * either opens Main or stops.
 */
package com.syrerel.mia.spg;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.syrerel.mia.spg.b64.Base64;
import com.syrerel.mia.spg.conn.HttpConnection;
import com.syrerel.mia.spg.conn.HttpListener;
import com.syrerel.mia.spg.conn.NwManager;
import com.syrerel.mia.spg.conn.TestConnection;
import com.syrerel.mia.spg.conn.TestConnectionListener;
import com.syrerel.mia.spg.conn.Updateor;
import com.syrerel.mia.spg.conn.UpdateorListener;
import com.syrerel.mia.spg.libs.Cookie;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.weight.dialog.SDListener;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import permission.OnPermissionsCheckListener;
import permission.PermissionsUtils;

/**
 * Startup activity; it finishes itself on every exit path, whether it hands over to Main or stops.
 */
public class Load extends Activity  {

	private TextView tipText;
	/**
	 * Message codes for the handler; they only need to be distinct. CHECK_DOMAIN is also reused as
	 * the request code when the settings screen is opened.
	 */
	private final int CHECK_LOCALCONTEXT=1;
	private final int CHECK_LOCALCONTEXT_CONFIRM=10;
	
	private final int CHECK_NETWORK=2;
	private final int CHECK_DOMAIN=3;
	private final int CHECK_RESVERSION=4;
	private final int CHECK_END=5;
	private final int CHECK_VERSION=6;
	
	private Cookie mCookie;
	
	/**
	 * Every step is started from here, so callbacks from Updateor, TestConnection and
	 * HttpConnection hand control back through the message queue rather than calling the next step
	 * directly.
	 */
	private final Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_LOCALCONTEXT:
				checkLocalContext();
				break;
			case CHECK_LOCALCONTEXT_CONFIRM:
				checkLocalContextConfirm();
				break;
			case CHECK_DOMAIN:
				checkDomain();
				break;
			case CHECK_NETWORK:
				checkNetwork();
				break;
			case CHECK_RESVERSION:
				checkResVersion();
				break;
			case CHECK_END:
				checkEnd();
				break;
			case CHECK_VERSION:
				checkVersion();
				break;
			}
		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);
		
		// Login state is reset to false on each start of this screen.
		Config.setObject(Config.K_LOGIN_STATE, false);
		
		tipText=(TextView) findViewById(R.id.logintip);
		DisplayMetrics  dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen size in pixels is stored in Config for other screens to read.
		Config.setObject(Config.K_SCREEN_WIDTH, dm.widthPixels);
		Config.setObject(Config.K_SCREEN_HEIGHT,  dm.heightPixels);
		
		// Permissions are requested before the consent dialog is shown, and independently of the
		// check chain.
		initRequestPermissions(); 
		//first open
		mCookie=Cookie.getCookie(this);
		String isOpened= mCookie.getCookie("firstopen");
		// An empty cookie value means consent has not been given yet, so the chain waits for the
		// dialog's "同意" button.
		if(isOpened.length()==0){
			//首次打开
			showDialogFirstOpen();
		}else{
			//直接运行
			handler.sendEmptyMessage(CHECK_LOCALCONTEXT);
		}
		
	}


	private void checkLocalContext() {
		// check context
		showTip("[1/4]运行环境检查...");
		Updateor.getInstance().initContext(this, new UpdateorListener() {
			public void message(int code, Object object) {
				// A code of -1 from initContext asks the user whether to continue; any other code
				// goes straight to the network check.
				if (code == -1) {
					handler.sendEmptyMessage(CHECK_LOCALCONTEXT_CONFIRM);
				} else {
					handler.sendEmptyMessage(CHECK_NETWORK);
				}
			}
		});
	}
	
	private void checkLocalContextConfirm(){
		try {
			Option opt = new Option();
			opt.set("message", "初始化失败,是否继续?");
			opt.set("buttons", new JSONArray("['退出','继续']"));

			SDialog.build(Load.this, new SDListener() {
				public void onClick(int btnIndex, String newText) {
					// -1:cancel 1:confirm
					if (btnIndex == -1) {
						Load.this.finish();
					}
					if (btnIndex == 1) {
						//初始化失败照样继续
						handler.sendEmptyMessage(CHECK_NETWORK);
					}
				}
			}).confirm(opt.toString());
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	private void checkNetwork() {
		// check connectivity
		showTip("[2/4]网络连接检查...");
		// Only state 102 leads to the server test. Any other value marks the login type offline
		// and reaches the end step after a 1000 ms delay.
		if (NwManager.state(Load.this) == 102) {
			handler.sendEmptyMessage(CHECK_DOMAIN);
		} else {
			SDialog.tipMessage(this, "网络未启用,进入离线模式!");
			Config.setObject(Config.K_LOGIN_TYPE, false);
			handler.sendEmptyMessageDelayed(CHECK_END, 1000);
		}
	}
	
	private void checkDomain(){
		showTip("[3/4]测试服务连接...");
		TestConnection.getInstance().test(new TestConnectionListener() {
			public void message(int code, String message, String reason) {
				// On -1 the user chooses between opening settings and running offline. Any other
				// code marks the login type online and moves on to the version query.
				if(code==-1){
					//failed
					JSONArray buttons=new JSONArray();
					buttons.put("设置");
					buttons.put("离线运行");
					Option opt= new Option();
					opt.set("message","与服务器连接失败!");
					opt.set("buttons",buttons);
					opt.set("focus",1);
					SDialog.build(Load.this,new SDListener() {
						public void onClick(int btnIndex, String newText) {
							// The first button "设置" arrives as -1 and opens settings. Any other
							// index, including the focused second button, runs offline, and the
							// version checks are skipped.
							if(btnIndex==-1){
								Intent intent=new Intent(Load.this,Set.class);
								startActivityForResult(intent, CHECK_DOMAIN);
							}else{
								//离线不检查版本号
								Config.setObject(Config.K_LOGIN_TYPE, false);
								handler.sendEmptyMessage(CHECK_END);
							}
						}
					}).confirm(opt.toString());
				}else{
					//ok
					Config.setObject(Config.K_LOGIN_TYPE, true);
					handler.sendEmptyMessage(CHECK_RESVERSION);
				}
				
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 从设置返回后重新测试服务连接
		if (requestCode == CHECK_DOMAIN) handler.sendEmptyMessage(CHECK_DOMAIN);
	}

	/**
	 * Holds the version dataset. It is set only by a parseVersion response with code "1" and then
	 * read by checkModelVersion and checkVersion.
	 */
	private JSONObject dataset=null;
	
	private void checkResVersion(){
		showTip("[4/4]检查运行环境...");
		
		String _qString,_url;
		StringBuilder sb=new StringBuilder();
		// The query built here reads "_at=version&_os=<APP_OS_NAME>&_getType=all" and is
		// Base64-encoded into the _qString parameter.
		sb.append("_at").append("=").append("version");
		sb.append("&").append("_os").append("=").append(Config.APP_OS_NAME);
		sb.append("&").append("_getType").append("=").append("all");
		_qString=Base64.encode(sb.toString());
		_url=new StringBuilder(Config.getHost("/mia/sysService")).append("?_qString=").append(_qString).toString();
		
		HttpConnection.request(_url,new HttpListener() {
			public void write(OutputStream os) {}
			public void message(String message) {}
			public void error(String message, String reason){
				Option opt=new Option();
				opt.set("message", "运行环境检查失败,是否继续运行?");
				opt.set("buttons", "['关闭','继续打开']");
				SDialog.build(Load.this,new SDListener() {
					public void onClick(int btnIndex, String newText) {
						// "关闭" (-1) finishes the activity. "继续打开" (1) jumps to the end step
						// without any version data.
						if(btnIndex==-1){
							finish();
			        	}
						if(btnIndex==1){
							handler.sendEmptyMessage(CHECK_END);
			        	}
					}
				}).confirm(opt.toString());
			}

			public void end(String result) {
				parseVersion(result);
			}
		},null);
	}
	
	private  void parseVersion(String jsonparam){
		try {
			// Cleared first so that a rejected or failing response leaves no data from an earlier
			// parse.
			dataset=null;
			JSONObject param=new JSONObject(jsonparam);
			// getString throws when "code" is missing, which leads to the ERR_05 alert in the
			// catch block rather than ERR_04.
			if(param.getString("code").equals("1")){
				dataset=param.getJSONObject("dataset");
				Config.setObject(Config.K_PUSH_ADDRESS,IUtils.jString(dataset, "pushaddress",""));
				// The push port falls back to "5222" when the dataset has no pushport.
				Config.setObject(Config.K_PUSH_PORT,IUtils.jString(dataset, "pushport","5222"));
				Config.setObject(Config.K_BANK_HOST,IUtils.jString(dataset, "bank_host",""));
				// A missing "res" key also throws and ends in the ERR_05 alert.
				String sRes=dataset.getString("res");
				String cRes= Config.getString( Config.K_RES_VERSION, "-1");
				// An unset stored version reads as "-1", so on first run any server version other
				// than "-1" triggers a download.
				if(sRes!=null && !sRes.equals(cRes)){
					Updateor uc=Updateor.getInstance();
					uc.initContext(this,new UpdateorListener() {
						public void message(int code, Object object) {
							switch (code) {
								// A failed resource update stops startup: the alert finishes the
								// activity whichever button is pressed.
								case -1:{
									Option opt=new Option();
									opt.set("message","更新失败,程序运行被中止[ERR_03]");
									SDialog.build(Load.this,new SDListener() {
										public void onClick(int btnIndex, String newText) {
											finish();
										}
									}).alert(opt.toString());
								}break;
								case 2:{
									showTip("正在下载:" + IUtils.formatProcess(object.toString()));
								}break;
								// The new version is stored only on code 3. After a failed or
								// interrupted download the comparison still differs, so the
								// download is attempted again on the next launch.
								case 3:{
									String sRes=IUtils.jString(dataset,"res","-1");
									Config.setObject(Config.K_RES_VERSION, sRes);
									checkModelVersion();
								}break;
							}
						}
					});//处理完成后检查模板包版本
					uc.downloadResFile(sRes);
				}else{
					//资源包版本相同
					checkModelVersion();
				}
			}else{
				Option opt=new Option();
				opt.set("message","检查失败,程序运行被中止[ERR_04].");
				SDialog.build(this,new SDListener() {
					public void onClick(int btnIndex, String newText) {
						finish();
					}
				}).alert(opt.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Option opt=new Option();
			opt.set("message","检查失败,程序运行被中止[ERR_05].");
			SDialog.build(this,new SDListener() {
				public void onClick(int btnIndex, String newText) {
					finish();
				}
			}).alert(opt.toString());
		}
	}
	
	/**
	 * Compares the model-package version "mbbb" with the stored one and starts an update through
	 * initMbbb when they differ, passing the package URL from "mbbb_url". All outcomes continue to
	 * the app-version check.
	 */
	private void checkModelVersion() {
		// mbb
		String sMbbb=IUtils.jString(dataset,"mbbb","");
		String cMbbb= Config.getString(Config.K_MODEL_VERSION, "-1");
		if(sMbbb!=null && !sMbbb.equals(cMbbb)){
			String updateFile=IUtils.jString(dataset,"mbbb_url","");
			Updateor uc=Updateor.getInstance();
			uc.initMbbb(this,updateFile,new UpdateorListener() {
				public void message(int code, Object object) {
					switch (code) {
					case 1:
						showTip(object.toString());
						break;
					case 2:{
						showTip("正在缓冲: " + IUtils.formatProcess(object.toString()));
					}break;
					case 3:{
						// As with resources, the stored model version changes only after code 3.
						String newMbbb=IUtils.jString(dataset,"mbbb","-1");
						Config.setObject(Config.K_MODEL_VERSION, newMbbb);
						handler.sendEmptyMessage(CHECK_VERSION);
					}break;
					// Unlike a resource failure, a failure here only shows a tip and startup
					// continues.
					case -1:{
						SDialog.tipMessage(Load.this, object.toString());
						handler.sendEmptyMessage(CHECK_VERSION);
					}break;
					}
				}
			});
		}else{
			//模板包相同
			handler.sendEmptyMessage(CHECK_VERSION);
		}
	}
	
	private void checkVersion(){
		//版本升级检查
		String bbbhVersion=IUtils.jString(dataset,"bbbh","-1");
		// A dataset without "bbbh" reads as "-1" and is compared with APP_VERSION like any other
		// value. An upgrade is started whenever the two strings differ.
		if(!bbbhVersion.equals(Config.APP_VERSION)){
			String apkurl=Config.getHost(IUtils.jString(dataset,"surl",""));
			Updateor uc= Updateor.getInstance();
			uc.initBbbh(this, apkurl,new UpdateorListener() {
				public void message(int code, Object object) {
					// Success and failure both end at CHECK_END; failure goes there only after its
					// alert is dismissed.
					if(code==3){
						handler.sendEmptyMessage(CHECK_END);
					}
					if(code==2){
						showTip("正在缓冲: " + IUtils.formatProcess(object.toString()));
					}
					if(code==-1){
						Option opts=new Option();
						opts.set("message","版本升级失败!");
						SDialog.build(Load.this,new SDListener() {
							public void onClick(int btnIndex, String newText) {
								handler.sendEmptyMessage(CHECK_END);
							}
						}).alert(opts.toString());
					}
				}
			});
		}else{
			//版本不用升级
			handler.sendEmptyMessage(CHECK_END);
		}
		//~版本升级
	}
	
	private void checkEnd(){
		// Only a stored resource version equal to "-1" blocks startup. Reading with an empty
		// default means an unset key does not match, so it continues to Main.
		if(Config.getString(Config.K_RES_VERSION,"").equals("-1")){
			// network disenable
			Option opt = new Option();
			opt.set("message", "网络连接未启用,请先启用!");
			SDialog.build(this, new SDListener() {
				public void onClick(int btnIndex, String newText) {
					finish();
				}
			}).alert(opt.toString());
		}else{
			//load main
			Intent intent = new Intent(this, Main.class);
			// finish() follows so that Back from Main does not return to this screen.
			startActivity(intent);
			finish();
		}
	}
	
	private void showTip(String message) {
		tipText.setText(message);
	}

	private void showDialogFirstOpen(){
		// 对话框
		final Dialog dialog = new Dialog(this, R.style.weight_dailog_transparent);

		// The dialog cannot be dismissed with Back, so only the two bottom buttons close it.
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.app_first_open_dialog);

		WindowManager m = dialog.getWindow().getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		m.getDefaultDisplay().getMetrics(dm);

		// setWidth
		LinearLayout confirmLayout=(LinearLayout) dialog.findViewById(R.id.weight_dialog_confirm_layout);
		ViewGroup.LayoutParams p = confirmLayout.getLayoutParams(); // 获取控件的布局
		// The dialog is 85% of the screen width; on a 1080 px wide screen that is (int)(918.0) =
		// 918 px.
		p.width = (int) (dm.widthPixels * 0.85);
		confirmLayout.setLayoutParams(p);

		// setTitile
		TextView mTitle=(TextView) dialog.findViewById(R.id.weight_dialog_title);
		mTitle.setText("温馨提示");
		TextPaint mTextPaint = mTitle.getPaint();
        mTextPaint.setFakeBoldText(true);
        
		// setText
		TextView mText=(TextView) dialog.findViewById(R.id.weight_dialog_message);
		String str="感谢您下载星河掌上服务厅!\n我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在使用我们的产品前，请您务必审慎阅读、充分理解《用户服务协议》、《隐私声明》各条款，我们会按照上述政策收集、存储、保护和使用您的个人信息。\n基于您的明示授权，我们会在必要范围内获取您的地理位置（为您提供个性化服务体验）、设备信息（以保障财产安全）、存储等权限或信息，您有权拒绝授权。更多详情敬请参阅上述条款。如您同意，请点击“同意”开始接受我们的服务。";
		mText.setText(str);
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(str);
		// The first "《" marks the start of "《用户服务协议》", which is 8 characters long including both
		// brackets, so the span covers start to start+8.
		int start = str.indexOf("《");  
		ssb.setSpan(new ClickableSpan() {
			@Override  
            public void onClick(View widget) {  
				Intent intent=new Intent(Load.this, WebShow.class);
				intent.putExtra("title", "用户服务协议");
				intent.putExtra("name", "aboutAt.htm");
				startActivity(intent);
            }  
			@Override  
			public void updateDrawState(TextPaint ds) {  
			    super.updateDrawState(ds);
			    ds.setColor(Color.BLUE);       //设置颜色  
			    ds.setUnderlineText(false);      //设置下划线  
			} 
        }, start, start+8, 0); 
		
		// lastIndexOf finds the second bracket, at the start of "《隐私声明》"; that title is 6
		// characters long, hence end+6.
		int end = str.lastIndexOf("《");  
		ssb.setSpan(new ClickableSpan() {  
            @Override  
            public void onClick(View widget) {  
            	Intent intent=new Intent(Load.this, WebShow.class);
				intent.putExtra("title", "隐私声明");
				intent.putExtra("name", "ysxy.htm");
				startActivity(intent);
            }  
  
            @Override  
            public void updateDrawState(TextPaint ds) {  
                super.updateDrawState(ds);  
                ds.setColor(Color.BLUE);// 设置颜色  
                ds.setUnderlineText(false);// 设置下划线  
            }  
        }, end, end+6, 0); 
      // LinkMovementMethod is needed for taps on the ClickableSpans to reach their onClick.
      mText.setMovementMethod(LinkMovementMethod.getInstance());
      // The spannable text replaces the plain text set earlier.
      mText.setText(ssb, BufferType.SPANNABLE);
		
		TextView left=(TextView)dialog.findViewById(R.id.bottom_left);
		left.setText("不同意");
		left.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Declining closes both the dialog and the activity, and no cookie is written, so
				// the dialog appears again on the next launch.
				dialog.dismiss();
				finish();
			}
		});
		
		
		TextView right=(TextView)dialog.findViewById(R.id.bottom_right);
		right.setText("同意");
		right.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				dialog.dismiss();
				// The cookie is written before the chain starts, so later launches skip the dialog
				// and post CHECK_LOCALCONTEXT directly from onCreate.
				mCookie.setCookie("firstopen", "no");
				handler.sendEmptyMessage(CHECK_LOCALCONTEXT);
			}
		});

		dialog.show();
	}

	private void initRequestPermissions(){ 
		//获取权限
		String[] PERMISSIONS = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };  
		
		// The listener's result lists are not used, so startup never waits for or depends on which
		// permissions were granted.
		PermissionsUtils.checkPermissions(this, PERMISSIONS, new OnPermissionsCheckListener() {
            @Override
            public void onResult(ArrayList<String> grantedPermissions,
                                 ArrayList<String> deniedCanAskPermissions,
                                 ArrayList<String> deniedNotAskPermissions) {

            }
        });
		
	}
}
