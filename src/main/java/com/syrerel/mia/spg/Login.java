/*
 * Collects an account, password and optional image code, then either checks the password against
 * the one saved by the last online login or sends all fields, Base64-encoded as one query string,
 * to the login URL. Network callbacks post LOGIN_SUCCESS or LOGIN_FAIL to the handler, so the
 * reply is processed on the thread that created the activity. A successful reply is parsed and
 * stored in Config. It then drives a chain: model-package check, then binary-version check, then
 * loginEnd opening Main. The dataset field holds the reply's "dataset" object for every later
 * step, and one progress dialog is created lazily by showProgress and dropped by closeProgress.
 */
package com.syrerel.mia.spg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syrerel.mia.spg.b64.Base64;
import com.syrerel.mia.spg.conn.HttpConnection;
import com.syrerel.mia.spg.conn.HttpListener;
import com.syrerel.mia.spg.conn.Updateor;
import com.syrerel.mia.spg.conn.UpdateorListener;
import com.syrerel.mia.spg.libs.AppImpl;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.weight.dialog.SDListener;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：登录界面
 */
public class Login extends Activity {

	/*
	 * 登录状态
	 */
	private static final int LOGIN_SUCCESS = 1;
	/**
	 * Handler message codes: LOGIN_SUCCESS and LOGIN_FAIL carry a string in obj, LOGIN_END carries
	 * nothing and goes straight to loginEnd.
	 */
	private static final int LOGIN_FAIL = -1;
	private static final int LOGIN_END = 2;

	/**
	 * Filled with trimmed input by loginAction; onlineLogin, loginSuccess and offlineLogin read
	 * them, so they must be set first.
	 */
	private String userid, password, imagecode; //临时缓存变量

	/**
	 * Loaded from Config in onCreate; offlineLogin refuses to proceed while this is false.
	 */
	private boolean loginOffline = false; //是否支持离线登录
	/**
	 * Chooses the branch in loginAction: true calls onlineLogin, false calls offlineLogin.
	 */
	private boolean loginType = false; //false:本地登录 true:在线登录
	private boolean savePassword = false; //返回是否可保存密码

	/**
	 * Null until a successful online reply; set in loginSuccess before checkMbbb, and read by
	 * checkMbbb, updateMbbb, checkVersion and updateApp.
	 */
	private JSONObject dataset = null; //在线登录成功时返回的数据集缓存
	/**
	 * Null means no dialog is showing; showProgress creates it and closeProgress closes it and
	 * sets it back to null.
	 */
	private SDialog dialog = null; //用户过度的进度对话框
	private ImageButton imageView; //用于显示验证码
	private EditText inputUserid, inputPassword, inputImage;

	/**
	 * 初始化界面事件
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * 不显示标题栏
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must come after requestWindowFeature, because Android rejects window feature requests
		// once content is set.
		setContentView(R.layout.login);
		/*
		 * 绑定登录按钮
		 */
		Button login = (Button) findViewById(R.id.login_start);
		login.setOnClickListener(new OnClickListener() {
			/**
			 * @see OnClickListener
			 */
			@Override
			public void onClick(View v) {
				loginAction();
			}
		});
		/*
		 * 绑定相关文本,点击设置
		 */
		TextView mSetting = (TextView) findViewById(R.id.login_setting);
		mSetting.setOnClickListener(new OnClickListener() {
			/**
			 * @see OnClickListener
			 */
			@Override
			public void onClick(View v) {
				openSet();
			}
		});
		/*
		 * 点击切换验证码
		 */
		imageView = (ImageButton) findViewById(R.id.imagecode);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadImageCode();
			}
		});
		inputUserid = (EditText) findViewById(R.id.login_userid);
		inputPassword = (EditText) findViewById(R.id.login_password);
		inputImage = (EditText) findViewById(R.id.login_imagecode);
		/*
		 * 获取配置参数,格式化登录界面
		 */
		inputUserid.setText(Config.getUserid());
		loginType = Config.getBoolean(Config.K_LOGIN_TYPE, false);
		loginOffline = Config.getBoolean(Config.K_LOGIN_OFFLINE, false);
		savePassword = Config.getBoolean(Config.K_SAVE_PASSWORD, false);
		// The stored password is prefilled only when offline login, online mode and password
		// saving are all enabled.
		if (loginOffline && loginType && savePassword) {
			inputPassword.setText(Config.getString(Config.K_PASSWORD, ""));
		}
		int screen_width = Config.getInt(Config.K_SCREEN_WIDTH, -1);
		TableLayout layout = (TableLayout) this.findViewById(R.id.table);
		// Sets the table to 80% of the stored screen width, e.g. 1080 * 8 / 10 = 864; with the
		// default -1 the integer result is 0.
		layout.getLayoutParams().width = screen_width * 8 / 10;
		/*
		 * 是否显示验证码
		 */
		boolean isShowImageCode = Config.getBoolean(Config.K_IMAGECODE_ENABLED, false);
		// The image-code row is shown and the first image fetched only when enabled; otherwise
		// inputImage stays empty and an empty _imagecode is sent.
		if (isShowImageCode) {
			TableRow tr = (TableRow) this.findViewById(R.id.imagecode_layout);
			tr.setVisibility(View.VISIBLE);

			loadImageCode();
		}
	}

	/**
	 * 加载验证码
	 */
	private void loadImageCode() {
		AppImpl mApp = (AppImpl) getApplication();
		// The device IMEI is passed so each fetched image is requested for this device.
		String url = Config.getHost("/mia/sysService?_at=imagecode&imei=" + mApp.getImei());

		// An empty URL from Config.getHost skips the download without any message.
		if (!url.equals("")) {
			String savepath = Config.getTemp() + "imagecode.png";
			HttpListener httplistener = new HttpListener() {
				/**
				 * @see HttpListener
				 */
				@Override
				public void message(String message) {
					// 消息
				}

				@Override
				public void error(String message, String reason) {
					// 错误提示
					SDialog.tipMessage(Login.this, "加载验证码失败");
				}

				@Override
				public void end(String result) {
					// 运行完毕
					imageView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(result)));
				}

				@Override
				public void write(OutputStream os) {
					// 写入输出流的数据
				}
			};
			/*
			 * 加载验证码,设置回调函数
			 */
			HttpConnection.download(url, httplistener, savepath);
		}
	}

	/*
	 * 登录处理
	 */
	private void loginAction() {
		userid = inputUserid.getText().toString().trim();
		password = inputPassword.getText().toString().trim();
		imagecode = inputImage.getText().toString().trim();
		// Empty input after trimming stops both login modes; the image code is not checked here.
		if (userid.equals("") || password.equals("")) {
			SDialog.tipMessage(this, "帐号密码必须输入!");
		} else if (loginType) {
			onlineLogin();
		} else {
			offlineLogin();
		}
	}

	/*
	 * 在线登录
	 */
	private void onlineLogin() {
		// Shown before the request; closed later by loginFail, checkVersion or loginEnd.
		showProgress("正在登录...");
		/*
		 * 使用指定格式打包参数
		 */
		StringBuffer uri = new StringBuffer();
		// Every parameter, including the first, is prefixed with '&', and the whole string is
		// Base64-encoded into _qString.
		uri.append("&_at=login");
		uri.append("&_userid=" + userid);
		uri.append("&_password=" + password);
		uri.append("&_imei=" + Config.getString(Config.K_IMEI, ""));
		uri.append("&_os=android");
		uri.append("&_version=spg_20210126");
		/*
		 * 电话号码、型号
		 */
		uri.append("&_number=");
		uri.append("&_model=");
		// Both versions default to "-1"; the model version is replaced after a successful model
		// download in updateMbbb.
		uri.append("&_res=" + Config.getString(Config.K_RES_VERSION, "-1"));
		uri.append("&_mbbb=" + Config.getString(Config.K_MODEL_VERSION, "-1"));
		uri.append("&_imagecode=" + imagecode);
		uri.append("&_appid=spg");
		/*
		 * 组合参数
		 */
		String url = Config.getHost(Config.URL_REQUEST_LOGIN) + "?_qString=" + Base64.encode(uri.toString());
		HttpListener httplistener = new HttpListener() {
			/**
			 * @see HttpListener
			 */
			@Override
			public void message(String message) {
			}

			@Override
			public void error(String message, String reason) {
				// Both outcomes are posted to handler instead of being handled here, so loginFail
				// and loginSuccess run on the thread that created the activity.
				handler.sendMessage(IUtils.Message(LOGIN_FAIL, message));
			}

			@Override
			public void end(String result) {
				handler.sendMessage(IUtils.Message(LOGIN_SUCCESS, result));
			}

			@Override
			public void write(OutputStream os) {
			}
		};
		/*
		 * 发送登录处理
		 */
		HttpConnection.request(url, httplistener, null);
	}

	/*
	 * 登录失败
	 */
	private void loginFail(String message) {
		// Closes the progress dialog first so the failure tip is not hidden behind it.
		closeProgress();
		/*
		 * 登录失败
		 */
		Config.setObject(Config.K_LOGIN_STATE, false);
		/*
		 * Toast显示内容
		 */
		SDialog.tipMessage(this, message);
	}

	/*
	 * 登录成功
	 */
	private void loginSuccess(String result) {
		try {
			JSONObject body = new JSONObject(result);
			/*
			 * 失败提示并中止运行
			 */
			boolean success = IUtils.jString(body, "code", "-1").equals("-1") ? false : true;
			if (!success) {
				// Reposted to handler so loginFail closes the progress dialog and clears the login
				// state.
				handler.sendMessage(IUtils.Message(LOGIN_FAIL, IUtils.jString(body, "message", "未知错误")));
			} else {
				// getJSONObject throws when "dataset" is absent, which lands in the catch below
				// and reports a parse error.
				dataset = body.getJSONObject("dataset");
				/*
				 * 保存登录信息，用于离线验证
				 */
				Config.setObject(Config.K_USERID, userid);
				// offlineLogin later compares against this password, and the server's "offline"
				// flag decides whether offline login is allowed next time.
				Config.setObject(Config.K_PASSWORD, password);
				Config.setObject(Config.K_LOGIN_OFFLINE, IUtils.jBoolean(dataset, "offline", false));
				/*
				 * 保存登录参数
				 */
				Config.setObject(Config.K_LOGIN_PARAM, result);
				// The raw reply is kept whole; offlineLogin only checks that it is non-empty.
				Config.setObject(Config.K_PUSH_ADDRESS, IUtils.jString(dataset, "pushaddress", ""));
				Config.setObject(Config.K_PUSH_PORT, IUtils.jString(dataset, "pushport", "5222"));
				/*
				 * 登录成功
				 */
				Config.setObject(Config.K_LOGIN_STATE, true);
				/*
				 * 检查模型包
				 */
				checkMbbb();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Also catches JSONException thrown from the checkMbbb chain, turning it into a login
			// failure.
			handler.sendMessage(IUtils.Message(LOGIN_FAIL, "解释登录参数错误"));
		}
	}

	/*
	 * 模型包升级
	 */
	private void checkMbbb() throws JSONException {
		// Every path ends in either updateMbbb or checkVersion, even when the update URL is
		// missing.
		boolean mbbb = IUtils.jBoolean(dataset, "mbbb", false);
		if (mbbb) {
			String updateFile = IUtils.jString(dataset, "mbbb_url", "");
			if (updateFile.equals("")) {
				SDialog.tipMessage(this, "更新文件未找到!");
				checkVersion();
			} else {
				updateMbbb(updateFile);
			}
		} else {
			/*
			 * 不需要更新模型,检查二进制包
			 */
			checkVersion();
		}
	}

	/**
	 * 更新模型包
	 */
	private void updateMbbb(String updateFile) {
		// Codes 1 and 2 update progress text; 3 saves the model version, and both 3 and -1
		// continue to checkVersion; other codes are ignored.
		Updateor.getInstance().initMbbb(this, updateFile, new UpdateorListener() {
			/**
			 * @see UpdateorListener
			 */
			@Override
			public void message(int code, Object object) {
				switch (code) {
				case 1: {
					// 开始连接
					showProgress(object.toString());
					break;
				}
				case 2: {
					// 下载状态
					showProgress("正在缓冲 " + IUtils.formatProcess(object.toString()));
					break;
				}
				case 3: {
					// 下载成功
					String mbbbVersion = IUtils.jString(dataset, "mbbb_version", "-1");
					Config.setObject(Config.K_MODEL_VERSION, mbbbVersion);
					checkVersion();
					break;
				}
				case -1: {
					// 升级出错
					SDialog.tipMessage(Login.this, object.toString());
					checkVersion();
					break;
				}
				default:
					break;
				}
			}
		});
	}

	/*
	 * 二进制升级
	 */
	private void checkVersion() {
		// Without a binary update flag, login completes immediately through loginEnd.
		boolean bbbh = IUtils.jBoolean(dataset, "bbbh", false);
		if (bbbh) {
			/*
			 * 关闭提示
			 */
			closeProgress();
			/*
			 * 获取版本信息
			 */
			try {
				String info = "最新版本: " + IUtils.jString(dataset, "bbbh_version", "");
				// Each '@' in the description becomes a line break plus tab, e.g. "a@b" shows as
				// "a", then an indented "b".
				info += "\n\t" + IUtils.jString(dataset, "bbbh_desc", "").replaceAll("\\@", "\n\t");
				JSONObject opts = new JSONObject();
				opts.put("title", "软件更新 ");
				opts.put("message", info);
				opts.put("align", "left");
				opts.put("buttons", new JSONArray("['下次提醒','现在更新']"));
				SDialog.build(this, new SDListener() {
					/**
					 * @see SDListener
					 */
					@Override
					public void onClick(int btnIndex, String newText) {
						// BUTTON_POSITIVE finishes login without updating; any other index starts
						// updateApp.
						if (btnIndex == Dialog.BUTTON_POSITIVE) {
							handler.sendEmptyMessage(LOGIN_END);
						} else {
							updateApp();
						}
					}
				}).confirm(opts.toString());
			} catch (Exception e) {
				e.printStackTrace();
				// If the prompt cannot be built, login completes without offering the update.
				loginEnd();
			}
		} else {
			/*
			 * 不需要更新,登录结束
			 */
			loginEnd();
		}
	}

	/**
	 * 下载并安装
	 */
	private void updateApp() {
		String apkurl = IUtils.jString(dataset, "bbbh_url", "");
		// Code 3 posts LOGIN_END, code 4 finishes this activity without opening Main, and -1 shows
		// an alert whose button posts LOGIN_END.
		Updateor.getInstance().initBbbh(this, apkurl, new UpdateorListener() {
			/**
			 * 消息通知
			 */
			@Override
			public void message(int code, Object object) {
				switch (code) {
				case 1: {
					// 开始连接
					showProgress(object.toString());
					break;
				}
				case 2: {
					// 下载状态
					showProgress("正在缓冲 " + IUtils.formatProcess(object.toString()));
					break;
				}
				case 3: {
					// 下载成功
					handler.sendEmptyMessage(LOGIN_END);
					break;
				}
				case 4: {
					// 开始安装
					closeProgress();
					finish();
					break;
				}
				case -1: {
					// 提示
					closeProgress();
					Option opts = new Option();
					opts.set("message", object.toString());
					SDialog.build(Login.this, new SDListener() {
						@Override
						public void onClick(int btnIndex, String newText) {
							handler.sendEmptyMessage(LOGIN_END);
						}
					}).alert(opts.toString());
					break;
				}
				default:
					break;
				}
			}
		});
	}

	/*
	 * 离线登录(基本策略是与上次登录数据比较)
	 */
	private void offlineLogin() {
		// No progress dialog is shown on this path, so only a tip appears on refusal.
		if (!loginOffline) {
			SDialog.tipMessage(this, "请检查网络连接并重新运行软件!");
		} else {
			String lastParam = Config.getString(Config.K_LOGIN_PARAM, "");
			/*
			 * 没有登录参数说明从未在线登录过
			 */
			if (lastParam.equals("")) {
				SDialog.tipMessage(this, "首次登录必须在线验证!");
			} else {
				String lastPassword = Config.getString(Config.K_PASSWORD, "");
				// The password typed now is compared with the one saved by loginSuccess; on a
				// match the login state is set and Main opens.
				if (!password.equals(lastPassword)) {
					SDialog.tipMessage(this, "帐号密码错误!");
				} else {
					Config.setObject(Config.K_LOGIN_STATE, true);
					loginEnd();
				}
			}
		}
	}

	/**
	 * 设置
	 */
	private void openSet() {
		Intent intent = new Intent(this, Set.class);
		startActivity(intent);
	}

	/**
	 * 登录结束
	 */
	private void loginEnd() {
		// finish removes Login so Back from Main does not return here.
		closeProgress();
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		finish();
	}

	/*
	 * 显示等待动画
	 */
	private void showProgress(String message) {
		// An existing dialog is reused and only its text changes, e.g. repeated download-progress
		// updates in updateMbbb.
		if (dialog == null) {
			Option opts = new Option();
			opts.set("message", message);
			dialog = SDialog.build(this, new SDListener() {
				/**
				 * @see SDListener
				 */
				@Override
				public void onClick(int btnIndex, String newText) {
				}
			}).progressStep(opts.toString());
			dialog.setCancelable(false);
		}
		dialog.setMessage(message);
	}

	/*
	 * 关闭提示
	 */
	private void closeProgress() {
		if (dialog != null) {
			dialog.close();
		}
		// Setting to null lets the next showProgress build a fresh dialog.
		dialog = null;
	}

	/*
	 * 消息处理
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// For LOGIN_SUCCESS and LOGIN_FAIL, m.obj must be non-null because toString is called
			// on it.
			switch (m.what) {
			case LOGIN_SUCCESS: {
				loginSuccess(m.obj.toString());
				break;
			}
			case LOGIN_FAIL: {
				loginFail(m.obj.toString());
				break;
			}
			case LOGIN_END: {
				loginEnd();
				break;
			}
			default:
				break;
			}
		}
	};

}
