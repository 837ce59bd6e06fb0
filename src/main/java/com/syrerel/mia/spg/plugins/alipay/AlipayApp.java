/*
 * Starts a payment for an already-built order string and passes the outcome to an AlipayListener.
 * sendPay stores the listener, selects the sandbox or online environment, then runs PayTask.payV2
 * on a new thread, since that call returns only when payment ends. The result map travels as a
 * Message to mHandler, which turns the status into a code string and a message for the listener.
 * The listener is a single field, so a second sendPay before the first finishes sends both results
 * to the newer listener.
 */
package com.syrerel.mia.spg.plugins.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class AlipayApp {
	
	private Activity payActivity=null;
	
	/**
	 * Message "what" values that tell mHandler how to read msg.obj.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;
	
	private AlipayListener listener=null;	
	
	public AlipayApp(Activity activity){
		payActivity=activity;
	}
	
	public void sendPay(final String orderInfo,boolean sandbox,AlipayListener listener){
		// mHandler reads this field when the result arrives, not when the request starts.
		this.listener=listener;
        // The environment is set before the worker thread is created, so the PayTask it builds
        // already sees it.
        if(sandbox){
        	EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }else {
        	EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
		}
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(payActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // Posting the result to the Handler makes the listener run on the Handler's thread
                // instead of the worker thread.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();//并不使用异步型任务类
    }
	
	@SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case SDK_PAY_FLAG: {
	                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
	                String code=payResult.getResultStatus();
	                // Status "9000" gives code "1" with the return data, "6001" gives "-2", and
	                // anything else gives "-1". For example, status "8000" with memo "x" reaches
	                // the listener as ("-1", "[8000]x", "").
	                if (TextUtils.equals(code, "9000")) {
	                	listener.message("1", "支付完成",payResult.getReturnData());
					}else if (TextUtils.equals(code, "6001")) {
						listener.message("-2", "["+code+"]"+payResult.getMemo(), "");
					}else {
						listener.message("-1", "["+code+"]"+payResult.getMemo(), "");
					}
	            	break;
	            }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") 
                    		&& TextUtils.equals(authResult.getResultCode(), "200")) {
                    	listener.message("1", "授权成功", authResult.getAuthCode());
                    } else {
                        // 其他状态值则为授权失败
                    	listener.message("-1", "授权失败", authResult.getAuthCode());
                    }
                    break;
                }
            default:
                break;
            }
        };
    };
}
