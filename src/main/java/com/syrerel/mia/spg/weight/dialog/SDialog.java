/*
 * Builds and shows Android dialogs (alert, timed tip, two-button confirm, text prompt and progress
 * panels) from a JSON option string, and reports button presses to an SDListener with status -1, 0
 * or 1. Each option-taking show method first runs parse(), which copies the recognized keys into
 * fields that persist across calls. It then inflates a layout into a new Dialog, fills it from
 * those fields, wires the click handlers and shows it. tipMessage is a static toast helper that
 * uses no instance state.
 */
package com.syrerel.mia.spg.weight.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.mia.spg.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one dialog at a time. Each show method replaces the held dialog, so close() and
 * setCancelable() act only on the most recent one; setMessage() acts on the last progressStep().
 */
public class SDialog {
	private Context context = null;
	private String title = null;
	/**
	 * Default text shown when no parse() call has supplied a "message" key.
	 */
	private String message = "未设置内容";
	/**
	 * Delay in milliseconds, read only by tip(); without a "timeout" key a tip closes after one
	 * second.
	 */
	private long timeout = 1000;
	private SDListener mlistener = null;
	private Dialog dialog = null;
	private JSONObject opt = null;
	private JSONArray buttons = null;
	private TextView mTextMessage = null;
	/**
	 * Only the value "left" has an effect; any other value keeps the layout's own gravity.
	 */
	private String textAlign = "";
	/**
	 * Status codes passed to SDListener.onClick, matching the values documented there.
	 */
	public static final int btnLeft = -1;
	public static final int btnCenter = 0;
	public static final int btnRight = 1;
	/**
	 * -9 matches neither case of the focus switch, so no button is highlighted until an option
	 * sets "focus".
	 */
	private int btnFocus = -9;

	public SDialog(Context context, SDListener sdlistener) {
		this.context = context;
		this.mlistener = sdlistener;
	}

	/**
	 * Static factory equal to the constructor, for chaining such as SDialog.build(ctx,
	 * l).confirm(json).
	 */
	public static SDialog build(final Context context, SDListener sdlistener) {
		return new SDialog(context, sdlistener);
	}

	// 警告确定-{message,align}
	public SDialog alert(String opts) {
		parse(opts);
		dialog = new Dialog(context, R.style.weight_dailog_transparent);
		// Not cancelable, so the back key and outside taps cannot close it; only the button
		// dismisses it and reaches the listener.
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.weight_dialog_alert);
		TextView mText = (TextView) dialog
				.findViewById(R.id.weight_dialog_message);

		mText.setText(message);
		if (this.textAlign.equals("left")) {
			mText.setGravity(Gravity.LEFT);
		}
		mText.setMovementMethod(ScrollingMovementMethod.getInstance());
		// The alert layout's single button has the id bottom_left, but a press reports btnCenter
		// with an empty string instead of its label.
		TextView close = (TextView) dialog.findViewById(R.id.bottom_left);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mlistener != null) {
					mlistener.onClick(btnCenter, "");
				}
			}
		});
		dialog.show();
		return this;
	}

	// 提示,无标题，倒计时
	public SDialog tip(String opts) {
		parse(opts);
		dialog = new Dialog(context, R.style.weight_dailog_transparent);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.weight_dialog_tip);
		TextView mText = (TextView) dialog
				.findViewById(R.id.weight_dialog_message);
		mText.setText(message);
		// The final local lets the delayed runnable dismiss this tip even if another show method
		// has replaced the field before the delay ends.
		final Dialog tipDialog = dialog;
		// A no-argument Handler binds to the calling thread's Looper, so tip() needs such a
		// thread. With {"timeout":3000} the tip closes after 3 s and the listener gets 0 and "".
		new Handler().postDelayed(new Runnable() {
			public void run() {
				tipDialog.dismiss();
				if (mlistener != null) {
					mlistener.onClick(0, "");
				}
			}
		}, timeout);
		dialog.show();
		return this;
	}

	/**
	 * 提示框
	 * 
	 * @param context
	 * @param message
	 */
	public static void tipMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	/**
	 * 
	 * @param opts
	 * @return
	 */
	// 询问确定para:{message,align,buttons,focus}
	public SDialog confirm(String opts) {
		parse(opts);
		dialog = new Dialog(context, R.style.weight_dailog_transparent);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.weight_dialog_confirm);
		WindowManager m = dialog.getWindow().getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		m.getDefaultDisplay().getMetrics(dm);
		LinearLayout confirmLayout = (LinearLayout) dialog
				.findViewById(R.id.weight_dialog_confirm_layout);
		LayoutParams p = confirmLayout.getLayoutParams();
		// For a screen 1080 px wide this gives 918 px; the cast truncates any fraction.
		p.width = (int) (dm.widthPixels * 0.85); // 宽度设置为屏幕的0.85
		confirmLayout.setLayoutParams(p);
		TextView mText = (TextView) dialog
				.findViewById(R.id.weight_dialog_message);
		mText.setText(message);
		if (this.textAlign.equals("left")) {
			mText.setGravity(Gravity.LEFT);
		}
		mText.setMovementMethod(ScrollingMovementMethod.getInstance());
		// The first element relabels the left button; the second is used only when the array has
		// exactly two elements, so ["OK"] or a three-element array relabels only the left one. A
		// read failure is printed, and any button it skips keeps its layout text.
		if (buttons != null) {
			try {
				if (buttons.length() > 0) {
					String leftValue = buttons.getString(0);
					TextView mTitle = (TextView) dialog
							.findViewById(R.id.bottom_left);
					mTitle.setText(leftValue);
				}
				if (buttons.length() == 2) {
					String rightValue = buttons.getString(1);
					TextView mTitle = (TextView) dialog
							.findViewById(R.id.bottom_right);
					mTitle.setText(rightValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		TextView left = (TextView) dialog.findViewById(R.id.bottom_left);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mlistener != null) {
					// Passes the button's current label, so callers can tell buttons apart by text
					// as well as by status.
					mlistener.onClick(btnLeft, ((TextView) v).getText().toString());
				}
			}
		});
		TextView right = (TextView) dialog.findViewById(R.id.bottom_right);
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mlistener != null) {
					mlistener.onClick(btnRight, ((TextView) v).getText().toString());
				}
			}
		});
		// "focus" -1 highlights the left button and 1 the right one; 0 or the default -9 leaves
		// both unchanged.
		switch (btnFocus) {
		case btnLeft:
			left.setTextColor(context.getResources().getColorStateList(
					R.color.weight_button_font_focus));
			break;
		case btnRight:
			right.setTextColor(context.getResources().getColorStateList(
					R.color.weight_button_font_focus));
			break;
		}
		dialog.show();
		return this;
	}

	/**
	 * 输入框
	 * 
	 * @param opts
	 * @return
	 */
	// 输入框para:{title,message，buttons:[1]}
	public SDialog prompt(String opts) {
		parse(opts);
		dialog = new Dialog(context, R.style.weight_dailog_transparent);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.weight_dialog_prompt);
		WindowManager m = dialog.getWindow().getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		m.getDefaultDisplay().getMetrics(dm);
		LinearLayout mLayout = (LinearLayout) dialog
				.findViewById(R.id.weight_dialog_prompt_layout);
		LayoutParams p = mLayout.getLayoutParams();
		p.width = (int) (dm.widthPixels * 0.85); // 宽度设置为屏幕的0.85
		mLayout.setLayoutParams(p);
		final EditText mEdit = (EditText) dialog
				.findViewById(R.id.weight_dialog_edittext);
		// The message is used as the initial input, and the cursor is put after its last
		// character.
		mEdit.setText(message);
		mEdit.setSelection(message.length());
		// title keeps its value from earlier parse() calls, so an old title shows again unless
		// these options set "title" to "".
		if (title == null || title.equals("")) {
			LinearLayout top = (LinearLayout) dialog
					.findViewById(R.id.weight_dialog_alert_topbar);
			// GONE also removes the space the bar would take.
			top.setVisibility(View.GONE);
		} else {
			TextView mTitle = (TextView) dialog
					.findViewById(R.id.weight_dialog_title);
			mTitle.setText(title);
		}
		if (buttons != null) {
			try {
				if (buttons.length() > 0) {
					String leftValue = buttons.getString(0);
					TextView mTitle = (TextView) dialog
							.findViewById(R.id.bottom_left);
					mTitle.setText(leftValue);
				}
				if (buttons.length() == 2) {
					String rightValue = buttons.getString(1);
					TextView mTitle = (TextView) dialog
							.findViewById(R.id.bottom_right);
					mTitle.setText(rightValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		TextView left = (TextView) dialog.findViewById(R.id.bottom_left);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Left button only dismisses; the listener is not called, so cancelling produces
				// no callback.
				dialog.dismiss();
			}
		});
		TextView right = (TextView) dialog.findViewById(R.id.bottom_right);
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mlistener != null) {
					// Reports the typed text, not the button label, with status btnRight.
					mlistener
							.onClick(SDialog.btnRight, mEdit.getText()
									.toString());
				}
			}
		});
		dialog.show();
		return this;
	}

	// 加载中
	public SDialog progressDoing() {
		// Reads no options and has no buttons; it stays until close() or until setCancelable(true)
		// lets the user back out.
		dialog = new Dialog(context, R.style.weight_dailog_transparent);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.weight_dialog_progress_doing);
		dialog.show();
		return this;
	}

	// 加载中
	public SDialog progressDoingBlank() {
		dialog = new Dialog(context, R.style.weight_dailog_transparent);
		// Unlike the other variants it is cancelable, so the back key closes it without any
		// listener call.
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.weight_dialog_progress_doing_blank);
		dialog.show();
		return this;
	}

	// 处理中 para:{message}
	public SDialog progressStep(String opts) {
		parse(opts);
		dialog = new Dialog(context, R.style.weight_dailog_transparent);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.weight_dialog_progress_step);
		// Kept in a field so setMessage() can change the text while this dialog is showing.
		mTextMessage = (TextView) dialog
				.findViewById(R.id.weight_dialog_message);
		mTextMessage.setText(message);
		dialog.show();
		return this;
	}

	// 供处理中步骤修改使用
	public void setMessage(String message) {
		if (mTextMessage != null && message != null) {
			// Only takes effect after progressStep() has set mTextMessage. Before that, or with a
			// null message, the call does nothing. It sets the text of that dialog, never of one
			// shown later.
			mTextMessage.setText(message);
		}
	}

	// 设置对话框是否可取消
	public void setCancelable(boolean flag) {
		// Acts on the dialog from the latest show method; does nothing before any show or after
		// close().
		if (dialog != null) {
			dialog.setCancelable(flag);
		}
	}

	// 关闭
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// Clearing the field makes later close() and setCancelable() calls no-ops until the next
		// show method.
		dialog = null;
	}

	/**
	 * Merges options into the fields instead of resetting them, so values from one dialog carry
	 * into the next unless overwritten.
	 */
	private void parse(String param) {
		try {
			// A null or empty string changes no field, so the next dialog reuses all earlier
			// values.
			if (param != null && !param.equals("")) {
				opt = new JSONObject(param);
				// org.json's isNull is true both for a missing key and for an explicit null, so
				// either leaves the field as it was.
				if (!opt.isNull("message")) {
					message = opt.getString("message");
				}
				if (!opt.isNull("title")) {
					title = opt.getString("title");
				}
				if (!opt.isNull("align")) {
					textAlign = opt.getString("align");
				}
				if (!opt.isNull("buttons")) {
					buttons = opt.getJSONArray("buttons");
				}
				if (!opt.isNull("timeout")) {
					timeout = opt.getLong("timeout");
				}
				if (!opt.isNull("focus")) {
					btnFocus = opt.getInt("focus");
				}
			}
		} catch (Exception e) {
			// Keys are read in the order message, title, align, buttons, timeout, focus; on a
			// wrong type, keys read before the failure keep their new values. On malformed JSON
			// none change; either way the toast shows and the dialog is still built.
			Toast.makeText(context, "读取参数错误", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 询问确定，无title时隐藏标题栏
	 * para:{title,message,buttons:[1]}
	 */
	public SDialog confirmNew(String opts) {
		// Same as confirm() except that it shows a title bar from the "title" option.
		parse(opts);
		dialog = new Dialog(context, R.style.weight_dailog_transparent);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.weight_dialog_confirm);
		WindowManager m = dialog.getWindow().getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		m.getDefaultDisplay().getMetrics(dm);
		LinearLayout confirmLayout = (LinearLayout) dialog
				.findViewById(R.id.weight_dialog_confirm_layout);
		LayoutParams p = confirmLayout.getLayoutParams();
		p.width = (int) (dm.widthPixels * 0.85); // 宽度设置为屏幕的0.85
		confirmLayout.setLayoutParams(p);
		TextView mText = (TextView) dialog
				.findViewById(R.id.weight_dialog_message);
		mText.setText(message);
		if (this.textAlign.equals("left")) {
			mText.setGravity(Gravity.LEFT);
		}
		mText.setMovementMethod(ScrollingMovementMethod.getInstance());
		if (title != null && !title.equals("")) {
			TextView mTitle = (TextView) dialog
					.findViewById(R.id.weight_dialog_title);
			mTitle.setText(title);
		} else {
			LinearLayout top = (LinearLayout) dialog
					.findViewById(R.id.weight_dialog_alert_topbar);
			// INVISIBLE hides the bar but keeps its space, unlike prompt(), which uses GONE.
			top.setVisibility(View.INVISIBLE);
		}
		if (buttons != null) {
			try {
				if (buttons.length() > 0) {
					String leftValue = buttons.getString(0);
					TextView mTitle = (TextView) dialog
							.findViewById(R.id.bottom_left);
					mTitle.setText(leftValue);
				}
				if (buttons.length() == 2) {
					String rightValue = buttons.getString(1);
					TextView mTitle = (TextView) dialog
							.findViewById(R.id.bottom_right);
					mTitle.setText(rightValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		TextView left = (TextView) dialog.findViewById(R.id.bottom_left);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mlistener != null) {
					mlistener.onClick(btnLeft, ((TextView) v).getText().toString());
				}
			}
		});
		TextView right = (TextView) dialog.findViewById(R.id.bottom_right);
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mlistener != null) {
					mlistener.onClick(btnRight, ((TextView) v).getText().toString());
				}
			}
		});
		switch (btnFocus) {
		case btnLeft:
			left.setTextColor(context.getResources().getColorStateList(
					R.color.weight_button_font_focus));
			break;
		case btnRight:
			right.setTextColor(context.getResources().getColorStateList(
					R.color.weight_button_font_focus));
			break;
		}
		dialog.show();
		return this;
	}

}
