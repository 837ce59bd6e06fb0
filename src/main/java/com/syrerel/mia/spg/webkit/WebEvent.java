/*
 * Bridges a web page and native features in a base activity. Page script sends a Base64-wrapped
 * request, apiCall decodes it, and the public method whose name matches its event field is invoked
 * by reflection. That method replies by running window[callbackid](...) in the page. Most work is
 * funnelled through sendMessage and mHandler, where a numeric code selects a title update, script
 * execution, API dispatch, a progress dialog, URL loading or an error tip. Methods that launch a
 * separate activity usually first store this activity in the application object under the callback
 * id. Scan, card and printer helpers live in fields; the scan and printer helpers are stopped or
 * released in onDestroy.
 */
package com.syrerel.mia.spg.webkit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrerel.mia.spg.BaseApp;
import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.Page;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.Set;
import com.syrerel.mia.spg.b64.Base64;
import com.syrerel.mia.spg.conn.HttpConnection;
import com.syrerel.mia.spg.conn.HttpListener;
import com.syrerel.mia.spg.conn.NwManager;
import com.syrerel.mia.spg.libs.Cookie;
import com.syrerel.mia.spg.libs.Logs;
import com.syrerel.mia.spg.libs.Mobile;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.plugins.alipay.AlipayApp;
import com.syrerel.mia.spg.plugins.alipay.AlipayListener;
import com.syrerel.mia.spg.plugins.baidu.LocEntity;
import com.syrerel.mia.spg.plugins.baidu.LocGet;
import com.syrerel.mia.spg.plugins.baidu.LocListener;
import com.syrerel.mia.spg.plugins.baidu.LocMarker;
import com.syrerel.mia.spg.plugins.baidu.LocSelect;
import com.syrerel.mia.spg.plugins.barcode.Scanner;
import com.syrerel.mia.spg.plugins.bluetooth.DeviceCtrl;
import com.syrerel.mia.spg.plugins.bluetooth.DeviceListener;
import com.syrerel.mia.spg.plugins.bluetooth.DeviceScan;
import com.syrerel.mia.spg.plugins.btprint.RegoPrint;
import com.syrerel.mia.spg.plugins.video.AudioPlay;
import com.syrerel.mia.spg.plugins.video.Recorder;
import com.syrerel.mia.spg.plugins.video.Stt;
import com.syrerel.mia.spg.plugins.video.Video;
import com.syrerel.mia.spg.weight.FileSelect;
import com.syrerel.mia.spg.weight.FileUpload;
import com.syrerel.mia.spg.weight.FileView;
import com.syrerel.mia.spg.weight.PhotoView;
import com.syrerel.mia.spg.weight.PopupMenu;
import com.syrerel.mia.spg.weight.dialog.SDListener;
import com.syrerel.mia.spg.weight.dialog.SDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the web activities; a subclass must assign mPage before key events or
 * page-level calls arrive, because onKeyDown, openPage, showModalDialog and sysBack call it
 * without a null check.
 */
public abstract class WebEvent extends Activity{
    /**
     * Web view that receives every script produced by execJs and every URL loaded by openUrl.
     */
    protected WebPage  mPage            = null;
    /**
     * Application object, set in onCreate; it holds the shared mJavaScriptCacheValue and the
     * callback-id-to-activity registrations used by launched pages.
     */
    protected BaseApp  mApp             = null;
    protected boolean  mReturnKeyEnable = false;//为true时禁用返回键
    /**
     * Created with the no-argument constructor while the activity is constructed, so it is bound
     * to that thread's Looper; posting here moves work from any thread onto it.
     */
    protected Handler  mHandler = new Handler()
    {
        public void handleMessage(Message m)
        {
            onHandleMessage(m);
        }
    };
    
    /**
     * Page-load spinner driven by codes 301 and 302; non-null only while shown, so repeated 301
     * messages do not stack dialogs.
     */
    private SDialog    pageProgress     = null;
    
    /**
     * Message dialog opened by showProgress and closed by closeProgress; while non-null, later
     * showProgress calls only change its text.
     */
    private SDialog    dialogProgress   = null;
    
    /**
     * Active Bluetooth LE scan; non-null means a scan is running and a second startScan is
     * refused.
     */
    private DeviceScan mDeviceScan      = null;
    /**
     * Card controller taken from the shared DeviceVarib instance on first card action and then
     * reused.
     */
    private DeviceCtrl mDeviceCtrl      = null;
    /**
     * Printer helper created lazily by regoPrint and released in onDestroy.
     */
    private RegoPrint  mRegoPrint       = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mApp = (BaseApp) getApplication();
        // Clears any value left in the shared cache by a previously closed page, so a new page
        // starts with an empty result.
        mApp.mJavaScriptCacheValue = "";
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Default true means the key is consumed; when mReturnKeyEnable is true nothing below runs
        // and every key, not only Back, is swallowed.
        boolean ret = true;
        
        if(mReturnKeyEnable == false)
        {
            // canGoBack is evaluated before the key code is checked, so this runs for every key
            // while mReturnKeyEnable is false.
            if (mPage.canGoBack() && (keyCode == KeyEvent.KEYCODE_BACK)) 
            {
                // Back with page history is not handled natively here; a script is run that asks
                // the page to raise the sysBack event, which then comes back through apiCall.
                sendMessage(202, "Amia.callApi({event:'sysBack'})");
            } 
            else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount()==0)) 
            {
                // Only the first Back event closes the activity; an auto-repeat of a held Back key
                // falls through to the platform handler.
                this.finish();
            } 
            else 
            {
                ret=super.onKeyDown(keyCode, event);
            }
        }
        
        return ret;
    }
    
    /* **********************************************************************
     *  内置消息处理函数
     *********************************************************************** */
    
    // 消息处理函数
    public void sendMessage(int what, Object obj) 
    {
        // Builds a fresh Message each time; what selects the branch in onHandleMessage and obj
        // carries its text argument.
        Message message = new Message();
        message.what = what;
        message.obj  = obj;
        mHandler.sendMessage(message);
    }
    
    // 消息响应解析函数
    @SuppressWarnings("static-access")
    protected void onHandleMessage(Message m) 
    {
        // Codes 2xx handle API and dialog work, 3xx the page-loading spinner and errors; unknown
        // codes are ignored.
        switch (m.what) 
        {
            
            case 201:      /* 设置标题 */
                // The argument is inserted inside the braces before parsing, so it must already be
                // a valid value, e.g. obj 'Home' gives the text {title:'Home'}.
                setTitle(Option.parse("{title:"+m.obj.toString() +"}"));
                break;
            case 202:      /* 执行Js脚本 */
                execJs(m.obj.toString());
                break;
            case 203:      /* 接口回调 */
                apiCall(m.obj.toString());
                break;
            case 204://关闭所有提示框
                closeAllDialog();
                break;
            case 205://显示提示框
            {
                // Type 2 opens a stepped dialog with this text; if a dialog is already showing,
                // showProgress only replaces its message.
                Option opts = new Option();
                opts.set("message", m.obj.toString());
                opts.set("type","2");
                showProgress(opts);
                break;
            }
            case 206://关闭提示框
                closeProgress(null);
                break;  
            case 207://重新添加要打开的地址
                openUrl(m.obj.toString());
                break;
            case 301://显示进度条
                showPageProgress();
                break;
            case 302://关闭进度条
                closePageProgress();
                break;
            case 303://加载页面错误
                loadPageError(m.obj.toString());
                break;
            default:
                break;
        }
    }
    
    // 显示加载进度条
    private void showPageProgress()
    {
        if(pageProgress == null){
            // The listener ignores clicks; the spinner closes only through code 302, 204 or 303.
            pageProgress = SDialog.build(this, new SDListener() {
                @Override
                public void onClick(int btnIndex,String newText) {
                    ;
                }
            }).progressDoing();
        }
    }
    
    private void closePageProgress()
    {
        if(pageProgress!=null)
            pageProgress.close();
        // Reset to null so the next code 301 builds a new dialog instead of reusing a closed one.
        pageProgress = null;
    }
    
    /**
     * Closes both the page spinner and the message dialog; each close is a no-op when that dialog
     * is absent.
     */
    public void closeAllDialog(){
        closePageProgress();
        closeProgress(null);
    }
    
    private void loadPageError(String message){
        // Dialogs are closed first so the error tip is not covered by a spinner still showing.
        closeAllDialog();
        SDialog.tipMessage(this, message);
    }
    
    // 执行Js脚本
    private void execJs(final String func)
    {
        // Posted back onto the same handler, so the script runs after messages already queued,
        // keeping callbacks in send order.
        mHandler.post(new Runnable() 
        {
            public void run() 
            {
                Logs.d(func);
                // Skipped silently when no page is attached; the javascript: scheme makes the web
                // view evaluate the text as script.
                if(mPage!=null) mPage.loadUrl("javascript:" + func);
            }
        });
    }
    
    //js回调消息格式 code:"",message:"", dataset:{}
    
    public void jsCallBack(String callbackid,Object result) {
        // result.toString() is inserted verbatim as the call argument, so result must be non-null
        // and its text a valid script expression; e.g. id cb1 with result "" gives
        // window['cb1'](), and an Integer 2 gives window['cb1'](2).
        sendMessage(202,"window['"+ callbackid+"']("+result.toString()+")");
    }
    
    /**
     * Sends an object literal with code and message; a null message is replaced by an empty string
     * via IUtils.Null.
     */
    public void jsCallBack(String callbackid,String code,Object message) {
        Option opt = new Option();
        opt.set("code",code);
        opt.set("message",IUtils.Null(message,""));        
        sendMessage(202,"window['"+callbackid+"']("+opt.toString()+")");
    }
    
    public void jsCallBack(String callbackid,String code,String message,Object result) {
        Option opt = new Option();
        opt.set("code",code);
        opt.set("message",message);
        // A null result is sent as an empty string under dataset, so the page always receives the
        // three keys code, message and dataset.
        opt.set("dataset", result==null?"":result);
        sendMessage(202,"window['"+callbackid+"']("+opt.toString()+")");
    }
    
    // 解析Base64编码的接口参数,按event名反射调用对应方法
    private void apiCall(final String base64Param)
    {        
        try
        {
            // After Base64 decoding, the text is parsed into an Option; its event field names the
            // method to call and the whole Option is passed as its argument.
            Option opts = Option.parse(Base64.decode(base64Param.substring(7)));// 跳过前7个字符的前缀
            Logs.d(opts.toString());
            String funcName = opts.getString("event");
            // getMethod finds only public methods, including those of subclasses and inherited
            // ones, that take exactly one Option; private helpers such as openUrl or cachePage
            // cannot be reached by name.
            Method method   = getClass().getMethod(funcName, Option.class);
            // For example event getConfig invokes getConfig(opts) on this activity; an exception
            // thrown inside the target arrives wrapped and falls into the generic catch below.
            method.invoke(this, opts);
        } 
        catch(NoSuchMethodException e)
        {
            e.printStackTrace();
            // Only an unknown event name produces a visible tip; decoding, parsing and invocation
            // failures are just printed.
            SDialog.tipMessage(this, "0001:解释参数错误");
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    /* **********************************************************************
     * 外部调用函数
     *********************************************************************** */
    
    // 设置标题 
    public void setTitle(Option opt)
    {
        // Does nothing when the layout has no title view or it is not a TextView; a missing title
        // key shows empty text.
        View view = this.findViewById(R.id.title);
        if(view!=null && view instanceof TextView){
            TextView textview = (TextView)view;
            textview.setText(opt.getString("title", ""));
        }
    }
    
    //设置右键按钮
    public void setRightButton(final Option opt)
    {
        // The right text button and the popup-menu icon share the title bar, so showing or hiding
        // the button always hides the icon set by setPopupMenu.
        View btnPopup = this.findViewById(R.id.bar_button_popupmenu);
        
        if(btnPopup!=null && btnPopup instanceof ImageButton)
        {
            ImageButton imgButtonPopup = (ImageButton)btnPopup;
            imgButtonPopup.setVisibility(View.GONE);
        }
        
        View view = this.findViewById(R.id.btn_right);
        
        if(view!=null && view instanceof Button)
        {
            Button button = (Button)view;
            
            // state defaults to remove; any value other than show hides the button with INVISIBLE,
            // which keeps its space in the layout.
            if(opt.getString("state", "remove").equals("show"))
            {
                button.setVisibility(View.VISIBLE);
                button.setText(opt.getString("title", "?"));
                final String callBackName = opt.getString("callbackid");
                
                button.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0) 
                    {
                        // Every tap invokes the stored callback with no argument, i.e.
                        // window['id'](); each call replaces the previous click listener.
                        jsCallBack(callBackName, "");
                    }
                });
            }
            else button.setVisibility(View.INVISIBLE);
        }
    }
    
    public void  setLeftButton(Option opt)
    {
        View view = this.findViewById(R.id.btn_left);
        
        if(view!=null && view instanceof ImageButton)
        {
            ImageButton imgButton = (ImageButton)view;
            
            // Unlike the right button, state has no named default; only show makes the icon
            // visible.
            if(opt.getString("state", "").equals("show"))
            {
                imgButton.setVisibility(View.VISIBLE);
                final String callBackName = opt.getString("callbackid");
                
                imgButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0) 
                    {
                        jsCallBack(callBackName, "");
                    }
                });
            }
            else imgButton.setVisibility(View.INVISIBLE);
        }
        
    }
    
    // 关闭窗口,result传回上层
    public void closeWindow(Option opt)
    {
        // Cleared before reading so that closing without a result does not leave an older value
        // for the previous page.
        mApp.mJavaScriptCacheValue = "";
        try 
        {
            if(opt.has("result"))
            {
                // A JSONException here is only printed; finish still runs below, so the window
                // always closes.
                mApp.mJavaScriptCacheValue = opt.get("result");
            }
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
        finish();
    }
    
    /**
     * Stores a value without closing the window and without clearing first, so a call lacking
     * value keeps the earlier cached value.
     */
    public void returnValue(Option opt)
    {
        try 
        {
            if(opt.has("value"))
            {
                mApp.mJavaScriptCacheValue = opt.get("value");
            }
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }
    // 取登录参数 
    public void getLoginParam(Option opt)
    {
        try 
        {
            // Reads the saved login response text; an empty string, or one lacking dataset.other,
            // makes parsing or lookup throw and the catch below sends no callback.
            String loginParam = Config.getString(Config.K_LOGIN_PARAM, "");
            Option json_LoginParams = Option.parse(loginParam);
            // The nested other object is passed as the result, so its JSON text becomes the
            // callback argument.
            jsCallBack(opt.getString("callbackid"), 
            json_LoginParams.getJSONObject("dataset").getJSONObject("other"));
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }
    
    // 设置参数
    public void setConfig(Option opt)
    {
        
        try         
        {
            String callbackid = opt.getString("callbackid"); 
            JSONObject ojson = opt.getJSONObject("param");
            // Only the five whitelisted keys below are written to Config; every other key in param
            // is ignored without notice.
            Iterator<String> it = ojson.keys();
            while(it.hasNext()) 
            {
               String key   = it.next();
               Object value = ojson.get(key);
               
               if(key.equals("savepassword")||
                  key.equals("host")||
                  key.equals("webhdup")||
                  key.equals("runmode")||
                  key.equals("pushopened")
                 )
               {
                   Config.setObject(key, value);
               }
            }
            // Sent after the loop; any exception, such as a missing param object, skips this
            // reply.
            jsCallBack(callbackid, "");
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        
    }
    // 取参数
    public void getConfig(Option opt)
    {
        // Collects login state, stored settings and device data into one object for the page.
        Option  jsConfig = new Option();
        
        try
        {
            jsConfig.set("userid",        Config.getUserid());
            jsConfig.set("password",      Config.getString(Config.K_PASSWORD, ""));
            
            jsConfig.set("host",          Config.getHost(""));
            jsConfig.set("logined",       Config.getBoolean(Config.K_LOGIN_STATE, false));
            
            String imei = mApp.getImei();
            jsConfig.set("imei",          imei);
            jsConfig.set("version",       Config.APP_VERSION);
            jsConfig.set("resversion",    Config.getString(Config.K_RES_VERSION, "-1"));
            jsConfig.set("modelversion",  Config.getString(Config.K_MODEL_VERSION, "-1"));
            jsConfig.set("savepassword",  Config.getBoolean(Config.K_SAVE_PASSWORD, false));
            jsConfig.set("pushopened",    Config.getBoolean(Config.K_PUSH_OPENED,   true));
            jsConfig.set("webhdup",       Config.getBoolean(Config.K_WEBHDUP, false));
            jsConfig.set("appid",         Config.APP_ID);
            jsConfig.set("runmode",       Config.getBoolean(Config.K_RUN_MODE, false));
            
            jsConfig.set("bankhost",  Config.getString(Config.K_BANK_HOST,  ""),"");
            
            jsConfig.set("client",  "android");
            // The caller's other object is echoed back; if reading it throws, the catch puts an
            // empty object in its place while keeping the fields already set.
            jsConfig.set("other", IUtils.Null(opt.getJSONObject("other"), "{}"));
            
        }
        catch (JSONException e) 
        {
            jsConfig.set("other", new JSONObject());
        }
        
        // Reached on both paths, so the page always receives the configuration object.
        jsCallBack(opt.getString("callbackid"), jsConfig);
    }
    
    // 网络状态 
    public void getNetworkState(Option opt)
    {
        // The network description string is inserted verbatim as the callback argument.
        String networkinfo = NwManager.getNetworkInfo(getApplicationContext());
        jsCallBack(opt.getString("callbackid"), networkinfo);        
    }
    
    public void showTip(Option opt)
    {
        SDialog.tipMessage(this, opt.getString("message"));
    }
    // 消息框提示 
    public void showMessage(final Option opt)
    {
        Option opts = new Option();
        // Defaults to 2000 for the automatic close; the callback fires from the dialog listener
        // with no argument.
        opts.set("timeout", opt.getInt("timeout", 2000));
        opts.set("message", opt.getString("message", ""));
        SDialog.build(this, new SDListener() {
            @Override
            public void onClick(int btnIndex,String newText) {
                jsCallBack(opt.getString("callbackid"),"");
            }
        }).tip(opts.toString());
    }
    
    // 弹出提示框 
    public void showAlert(final Option opt)
    {
        try
        {
            Option opts = new Option();
            // Buttons default to a single close button; a malformed buttons value throws and the
            // alert is not shown.
            opts.set("timeout", opt.getInt("timeout", 30*1000));//自动关闭时间,默认30s
            opts.set("title", opt.getString("title", ""));
            opts.set("message", opt.getString("message", ""));
            opts.set("buttons", opt.has("buttons")?opt.getJSONArray("buttons"):new JSONArray("['关闭']") );
            SDialog.build(this, new SDListener() {
                @Override
                public void onClick(int btnIndex,String newText) {
                    // The clicked button index is sent as a bare number, e.g. window['id'](0) for
                    // the first button.
                    jsCallBack(opt.getString("callbackid"),btnIndex);
                }
            }).alert(opts.toString());
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    // 显示确认框 
    public void showConfirm(final Option opt)
    {
        try
        {
            Option opts = new Option();
            opts.set("message", opt.getString("message", ""));
            opts.set("title", opt.getString("title", ""));
            opts.set("align",opt.getString("align", ""));
            // buttons is read without a default, so a confirm without buttons throws here and no
            // dialog appears.
            opts.set("buttons", opt.getJSONArray("buttons"));
            SDialog.build(this, new SDListener() {
                @Override
                public void onClick(int btnIndex,String newText) {
                    Option result = new Option();
                    result.set("index", btnIndex);
                    result.set("text",  newText);
                    // Replies with an index and text pair as an object literal, e.g.
                    // window['id']({"index":1,"text":""}).
                    jsCallBack(opt.getString("callbackid"), result.toString());
                }
            }).confirm(opts.toString());
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }
    
    //显示输入对话框,回调 {index:n,text:''}
    public void showPrompt(final Option opt)
    {
        try
        {
            Option opts = new Option();
            opts.set("message", opt.getString("message",""));
            opts.set("title", opt.getString("title", "") );
            opts.set("buttons", opt.getJSONArray("buttons") );
            
            SDialog.build(this, new SDListener() {
                @Override
                public void onClick(int btnIndex,String newValue) 
                {
                    // The entered text comes from the dialog listener and is returned with the
                    // button index in the same shape as showConfirm.
                    Option result = new Option();
                    result.set("index", btnIndex);
                    result.set("text",  newValue);
                    
                    jsCallBack(opt.getString("callbackid"), result.toString());
                }
            }).prompt(opts.toString());
            
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }
    // 显示进度,type 1:doing 2:step
    public void showProgress(final Option opt)
    {
        Option  option = new Option();
        option.set("message", opt.getString("message",""));
        // Read without a default; only 1 (spinning) and 2 (stepped with message) select a dialog
        // style.
        String  pdType = opt.getString("type");
        
        // When a dialog already exists only its text changes, so the first call's type stays in
        // force until closeProgress.
        if(dialogProgress!=null)// 有提示框
        {
            dialogProgress.setMessage(opt.getString("message",""));
        }
        else                     // 无提示框
        {
            dialogProgress=SDialog.build(this, new SDListener()
                {
                    @Override
                    public void onClick(int btnIndex,String newValue) {;}
                });
            // With any type other than 1 or 2 a dialog object is built but neither style is
            // started, and it still blocks later calls from creating another.
            if(pdType.equals("1"))
                dialogProgress.progressDoing();
            if(pdType.equals("2"))
                dialogProgress.progressStep(option.toString());
        }
    }
    // 关闭进度 
    public void closeProgress(Option opt)
    {
        // The argument is unused; internal callers pass null, and nulling the field lets the next
        // showProgress build a new dialog.
        if(dialogProgress!=null)
            dialogProgress.close();
        dialogProgress = null;
    }
    
    public void showModalDialog(Option opt)
    {
        // Registers this activity under the callback id in the application object before the new
        // page starts.
        mApp.setObject(opt.getString("callbackid"),this);
        Intent intent = new Intent(this, Page.class);
        intent.putExtra("opts",opt.toString());
        // Passes the current page URL as root so the opened page knows which page opened it.
        intent.putExtra("root",mPage.getUrl());  //自哪个页面开启的第二页面
        startActivity(intent);
    }
    
    public void httpConnection(final Option opt)
    {
        String  url     = opt.getString("url" ,"");
        
        // Anything not starting with http is treated as a path and resolved by Config.getHost,
        // e.g. /api/list becomes Config.getHost("/api/list").
        if(!url.startsWith("http"))
            url = Config.getHost(url);
            
        String  message = opt.getString("message","");
        
        // A non-empty message opens the stepped dialog via code 205, and progress text then
        // updates it.
        final boolean isShowMessage = !message.equals("") ;
        
        if(isShowMessage)          // 有等待信息提示
        {
            sendMessage(205,message);
        }
        
        Option option = new Option();
        // Read timeout defaults to 60000 when the caller gives none.
        option.set("read_timeout",opt.getInt("timeout",60000));
        
        HttpListener httplistener = new HttpListener()
        {
            @Override
            public void message(String errorMessage) 
            {
                // Progress text replaces the dialog message only when a dialog was opened; the
                // page receives every progress event with code 0.
                if(isShowMessage)
                    sendMessage(205,errorMessage);
                
                jsCallBack(opt.getString("callbackid"),"0",errorMessage,null);
            }
            @Override
            public void error(String errorMessage, String errorException)
            {
                // Code 206 is sent even when no dialog was shown; closeProgress tolerates that
                // because it checks for null.
                sendMessage(206, "");
                jsCallBack(opt.getString("callbackid"),"-1",errorMessage,errorException);
            }
            @Override
            public void end(String result)
            {
                sendMessage(206, "");
                // The raw response text is inserted verbatim as the callback argument, so it must
                // be a valid script expression such as JSON.
                jsCallBack(opt.getString("callbackid"),result);
            }
            @Override
            public void write(OutputStream os) 
            {
                try
                {
                    String sendData = opt.getString("data", "");
                    // Appends the user id unless the data already carries one, e.g. data a=1
                    // becomes a=1&_userid= followed by Config.getUserid().
                    if(sendData.indexOf("_userid=")==-1)
                        sendData+="&_userid="+Config.getUserid();
                    
                    if(!sendData.trim().equals(""))
                        os.write(("_qString="+Base64.encode(sendData)).getBytes("UTF-8"));
                }
                catch (UnsupportedEncodingException e) 
                {
                    e.printStackTrace();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        };
        
        HttpConnection.request(url, httplistener, option);
        
    }
    
    public void httpConnectionPost(final Option opt) {
        // Uploads are handled entirely by FileUpload, which receives the raw options and this
        // activity.
        FileUpload.upload(this,opt);
    }
    
    // URL COOKIE 
    public void setCookie(Option opt)
    {
        String name  = opt.getString("key");
        String value = opt.getString("value");
        // Uses a Cookie instance bound to this activity, unlike the session methods below, which
        // use Cookie's static temp calls.
        Cookie cookie= new Cookie(this);
        cookie.setCookie(name, value);
        jsCallBack(opt.getString("callbackid"),"");
    }
    
    public void getCookie(Option opt)
    {
        Cookie cookie= new Cookie(this);
        String value = cookie.getCookie(opt.getString("key"));
        Option opts    = new Option();
        opts.set("value", value);
        // Replies with an object of the form {value: ...}.
        jsCallBack(opt.getString("callbackid"), opts);
    }
    
    public void removeCookie(Option opt)
    {
        Cookie cookie= new Cookie(this);
        cookie.delCookie(opt.getString("key"));
        jsCallBack(opt.getString("callbackid"),"");
    }
    
    // SESSION COOKIE 
    public void setSessionCookie(Option opt)
    {
        String name  = opt.getString("key");
        String value = opt.getString("value");
        // Stored through Cookie's static temp calls, which are separate from the instance-based
        // store used by setCookie.
        Cookie.setTempCookie(name, value);
        jsCallBack(opt.getString("callbackid"),"");
    }
    
    public void getSessionCookie(Option opt)
    {
        String value = Cookie.getTempCookie(opt.getString("key"));
        Option opts    = new Option();
        opts.set("value", value);
        jsCallBack(opt.getString("callbackid"), opts);
    }
    
    public void removeSessionCookie(Option opt)
    {
        Cookie.delTempCookie(opt.getString("key"));
        jsCallBack(opt.getString("callbackid"),"");
    }
    
    // 打开页面
    public void openPage(Option opt)
    {
        // Starts a new page with the same options and root extras as showModalDialog but without
        // registering a callback owner.
        Intent intent = new Intent(this,Page.class);
        intent.putExtra("opts",opt.toString());
        intent.putExtra("root",mPage.getUrl());
        startActivity(intent);
    }
    
    private void openUrl(String url_)
    {
        // The lowercase copy is only for the scheme test; the original text is loaded so that case
        // in the path is kept.
        String mUrl = url_.toLowerCase();
        if(  mUrl.startsWith("http://")||
             mUrl.startsWith("file://")||
             mUrl.startsWith("javascript:"))
        {
            // http, file and javascript addresses go straight to the web view; every other input,
            // including https, takes the host-relative path below.
            if(mPage!=null)
                mPage.loadUrl(url_);
        }
        else
        {
            mUrl = url_;
            
            String param = "";
            
            // Query text after the first ? is kept so it can be put back on the cached local file
            // address.
            if(mUrl.contains("?"))
                param = mUrl.substring(mUrl.indexOf("?")+1);
            
            // Relative paths are made absolute under the configured host, e.g. list.htm becomes
            // Config.getHost("/list.htm").
            if(mUrl.startsWith("/"))
                mUrl = Config.getHost(mUrl);
            else
                mUrl = Config.getHost("/"+mUrl);
            
            // Guarantees a query part so the & field appended below is well formed, e.g.
            // host/list.htm becomes host/list.htm?1=1.
            if( mUrl.indexOf("?")==-1)
                mUrl+="?1=1";
            
            if( mUrl.endsWith("?"))
                mUrl+="1=1";
            
            String qString = "";
            
            qString += "&_admsType=android";
            // The query block carries the platform marker, the stored user id and the stored
            // password, all Base64-encoded into _qString.
            qString += "&_userid="        + Config.getUserid();
            qString += "&_password="      + Config.getString(Config.K_PASSWORD, "");
            
            final String tUrl = mUrl + "&_qString="+Base64.encode(qString);
            
            // The cache file name comes from the hash of the address before _qString is added, so
            // repeated visits to one page reuse one file name.
            final String tmpFile = "_tmp_" + IUtils.getHashCode(mUrl)+".htm";
            
            final String tParam  = param;
            
            // Posted so that the download starts from the handler thread after messages already
            // queued.
            mHandler.post(new Runnable() 
            {
                public void run() 
                {
                    cachePage(tUrl,tParam,tmpFile);
                }
            });
        }
    }
    
    // 将页面下载到本地缓存后再打开
    private void cachePage(final String url,final String param,String tmpfile)
    {
        // Shows a stepped dialog while the page downloads; both end and error close it with code
        // 206.
        sendMessage(205, "正在缓冲...");
        // The download goes into the directory from Config.getBin() under the hashed temp name.
        String distfile = Config.getBin()+tmpfile;
        HttpConnection.download(url, new HttpListener()
        {
            public void error(String message,String reason) 
            {
                sendMessage(206,"");
                SDialog.tipMessage(WebEvent.this,"缓冲失败 ["+message+"]");
            }
            public void message(String message) {;}
            public void end(String result) 
            {
                sendMessage(206,"");
                String mUrl         = "file://" + result+"?"+param;
                Logs.i(mUrl);
                // Goes back through openUrl, which now sees the file scheme and loads it directly,
                // ending the cycle.
                sendMessage(207, mUrl);
            }
            public void write(OutputStream os) {};
        },distfile);
    }
    
    /* **********************************************************************
     * 框架调用函数
     *********************************************************************** */
    
    // 返回 
    public void sysBack(Option opt)
    {
        // Called from the sysBack script that onKeyDown raises; with no page history the activity
        // closes.
        if(mPage.canGoBack()){
            mPage.goBack();
        }
        else finish();
    }
    
    public void openSet(Option opt)
    {
        Intent intent = new Intent(this,Set.class);
        startActivity(intent);
        
    }
    
    // 扫码 
    public void scannerCode(Option opt)
    {
        // Registers this activity under the callback id so the scanner activity can deliver its
        // result.
        mApp.setObject(opt.getString("callbackid"),this);
        Intent intent = new Intent(this,Scanner.class);
        intent.putExtra("opts",opt.toString());
        startActivity(intent);
    }
    // 手机命令,type: sms 短信, tel 拨打电话
    public void mobileAction(Option opt)
    {
        String type = opt.getString("type", "");
        // Only sms and tel are handled; any other type does nothing and sends no callback.
        if(type.equals("sms"))
            Mobile.instance(this).Sms(opt);
            
        if(type.equals("tel"))
            Mobile.instance(this).Tel(opt);
    }
    // 启动语音识别
    public void openRecognizer(Option opt)
    {
        String callbackid = opt.getString("callbackid");
        // As with the scanner, video and recorder launches, this activity is registered under the
        // callback id before the new activity starts.
        mApp.setObject(callbackid,this);
        Intent intent = new Intent(this,Stt.class);
        intent.putExtra("opts",opt.toString());
        startActivity(intent);
    }
    
    // 启动一个video 
    public void videoAction(Option opt)
    {
        String callbackid = opt.getString("callbackid");
        mApp.setObject(callbackid,this);
        Intent intent = new Intent(this,Video.class);
        intent.putExtra("opts",opt.toString());
        startActivity(intent);
    }
    
    // 启动录音
    public void openRecorder(Option opt)
    {
        String callbackid = opt.getString("callbackid");
        mApp.setObject(callbackid,this);
        Intent intent = new Intent(this,Recorder.class);
        intent.putExtra("opts",opt.toString());
        startActivity(intent);
    }
    
    public void audioPlay(final Option opt)
    {
        final String callbackid = opt.getString("callbackid");
        
        AudioPlay.AudioPlayListener listener = new AudioPlay.AudioPlayListener(){
            @Override
            public void callback(String code, String message) 
            {
                jsCallBack(callbackid, code, message,"");
            }
        };
        
        String url = opt.getString("url", "");
        // An empty url fails immediately with code -1; otherwise every player event is forwarded
        // with an empty dataset.
        if(url.equals(""))
        {
            jsCallBack(callbackid, "-1", "未指定播放文件", "");
        }
        else
        {
            AudioPlay.play(this, url, listener);
        }
    
    }
    
    public void locationGet(final Option opt)
    {
        // Uses the application context; each result is sent with its numeric code as a string and
        // the location JSON, or an empty string when no data arrives.
        LocGet.requestLocation(this.getApplicationContext(), 
                new LocListener()
                {  
                    @Override
                    public void onReceive(int code, String message, LocEntity data)
                    {
                        jsCallBack(opt.getString("callbackid"), String.valueOf(code), message,
                                   data!=null?data.getJSON():"");
                    }
    
            },1);
    
    }
    
    public void LocationMarker(Option opt)
    {
        String callbackid = opt.getString("callbackid");
        // Registers this activity under the callback id before the map activity starts, the same
        // way LocationSelect does.
        mApp.setObject(callbackid,this);
        Intent intent = new Intent(this,LocMarker.class);
        intent.putExtra("opts",opt.toString());
        startActivity(intent);
    }
    
    public void LocationSelect(Option opt)
    {
        String callbackid = opt.getString("callbackid");
        mApp.setObject(callbackid,this);
        Intent intent = new Intent(this,LocSelect.class);
        intent.putExtra("opts",opt.toString());
        startActivity(intent);
    }
    
    public void openNavigation(Option opt)
    {
        // The provider defaults to the only supported value; any other provider does nothing and
        // sends no callback.
        String provider = IUtils.jString(opt, "provider", "baidu");
        
        if("baidu".equals(provider))
        {
            // Before building the route, checks that the package the route URI targets is
            // installed; otherwise the store page opens.
            if (isInstalled("com.baidu.BaiduMap"))
            {
                JSONObject start = null;
                JSONObject end   = null;
    
                try 
                {
                    // start and end are optional; a missing one leaves its origin= or destination=
                    // value empty in the URI.
                    if(!opt.isNull("start"))
                        start = opt.getJSONObject("start");
                    
                    if(!opt.isNull("end"))
                        end   = opt.getJSONObject("end");
                    
                    // Travel mode defaults to walking and is appended as given.
                    String mode = IUtils.jString(opt, "mode", "walking");
                    
                    StringBuffer sb = new StringBuffer();
                    // E.g. start {lat:30.1,lng:120.2} and end {lat:30.3,lng:120.4} give
                    // ...origin=30.1,120.2&destination=30.3,120.4&mode=walking.
                    sb.append("baidumap://map/direction?");  
                    sb.append("origin=");
                    if(start!=null)
                    {
                        sb.append(start.getString("lat"));
                        sb.append(",");
                        sb.append(start.getString("lng")); 
                    }
                    sb.append("&destination=");
                    if(end!=null)
                    {
                        sb.append(end.getString("lat"));
                        sb.append(",");
                        sb.append(end.getString("lng")); 
                    }
                    
                    sb.append("&mode="+mode);
                    
                    // The city, when present, is added as the region field.
                    if(!opt.isNull("city"))
                        sb.append("&region="+IUtils.jString(opt, "city", ""));
                    
                    Intent intent = new Intent();   
                    // The intent carries only data and no action, so the system resolves it by the
                    // URI scheme; a lookup or start failure shows the tip below.
                    intent.setData(Uri.parse(sb.toString()));
                    startActivity(intent);
                    
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                    SDialog.tipMessage(this, "打开百度地图失败!");
                }
    
            }
            else
            {
                SDialog.tipMessage(this,"您尚未安装百度地图");
                // When the app is missing, the user is told and the store page for that package
                // opens.
                Uri uri     = Uri.parse("market://details?id=com.baidu.BaiduMap");
                Intent itnt = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(itnt);
            }
        }
    }
    
    private boolean isInstalled(String packageName)
    {
        final PackageManager packageManager = getPackageManager();// 获取packagemanager
        
        // Lists every installed package with no extra flags; a null list leaves the name list
        // empty and the check returns false.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        
        List<String> packageNames = new ArrayList<String>();// 用于存储所有已安装程序的包名
       
        if (packageInfos != null) 
        {
            for (int i = 0; i < packageInfos.size(); i++) 
            {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        
        // Exact, case-sensitive match on the package name.
        return packageNames.contains(packageName);// 判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
    }
    
    public void fileSelect(Option opt)
    {
        // The options are passed to the file chooser as JSON text.
        FileSelect.showFileDialog(this,opt.toString());
    }
    
    public void fileView(Option opt)
    {
        FileView.open(this,opt);
    }
    
    // 通过文档服务读取文件,param 为请求参数
    public void fileRead(final Option opt)
    {
        // The stepped dialog stays open until the request ends or fails, which send code 206.
        sendMessage(205, "正在请求...");
        HttpListener httplistener = new HttpListener()
        {
            public void message(String errorMessage) {;}
            public void error(String errorMessage, String errorException)
            {
                sendMessage(206, "");
                String callbackid = opt.getString("callbackid","");
                
                jsCallBack(callbackid,"-1",errorMessage,errorException);
            }
            public void end(String result)
            {
                sendMessage(206, "");
                
                String callbackid = opt.getString("callbackid","");
                
                jsCallBack(callbackid, result);
            }
            public void write(OutputStream os) {};
        };
        
        // The caller's param text is Base64-encoded under _qString and appended to the document
        // service address, which already ends with ?.
        String param = "_qString=" + Base64.encode(opt.getString("param",""));
        String url   = Config.getHost("/mia/docsService?") + param;
        
        Option option = new Option();
        // Uses a 120000 read timeout, twice the default of httpConnection.
        option.set("read_timeout",1000*120);
        HttpConnection.request(url, httplistener, option);
        
    }
    
    // 下载文件到本地路径 {url,path}
    public void fileDownload(final Option opt)
    {
        String url = opt.getString("url", "");
        // Host-relative URLs starting with / are resolved against the configured host before
        // downloading.
        if(url.startsWith("/")) url = Config.getHost(url);
        // With no path given, the file is saved under Config.getPhone() with the last URL segment
        // as its name, e.g. /files/a.pdf is saved as a.pdf there.
        String path = opt.getString("path", Config.getPhone() + url.substring(url.lastIndexOf("/") + 1));
        HttpListener httplistener = new HttpListener()
        {
            public void message(String message)
            {
                // Each progress report is formatted by IUtils.formatProcess and shown in the
                // stepped dialog.
                sendMessage(205, "正在下载:" + IUtils.formatProcess(message));
            }
            public void error(String title, String message)
            {
                sendMessage(206, "");
                jsCallBack(opt.getString("callbackid"), "-1", title, message);
            }
            public void end(String result)
            {
                sendMessage(206, "");
                // Success uses the three-argument form, so the saved location arrives as the
                // message with code 1.
                jsCallBack(opt.getString("callbackid"), "1", result);
            }
            public void write(OutputStream os) {}
        };
        HttpConnection.download(url, httplistener, path);
    }
    
    // 删除文件及其缩略图
    public void fileDelete(Option opt)
    {
        try
        {
            // A missing or malformed files array fails the whole call with code -1 and the
            // exception text.
            JSONArray files = opt.getJSONArray("files");
            
            for(int i=0;i<files.length();i++)
            {
                try
                {
                    // Each entry is handled in its own try, so a bad entry is logged and the loop
                    // moves on to the next file.
                    String file = files.getString(i);
                    File f = new File(file);
                    String path = f.getPath();
                    String name = f.getName();
                    // Delete results are ignored, so the final reply reports success even if files
                    // remain.
                    f.delete();
                    
                    int index = path.lastIndexOf(name);//去除文件名
                    // Keeps the parent part of the path, e.g. /sd/docs/a.pdf leaves /sd/docs/.
                    path = path.substring(0,index);
                    
                    // A name with no dot gives -1 here, so the substring below throws; the file
                    // itself is already deleted, but its thumbnail is skipped.
                    index = name.lastIndexOf(".");//去除扩展名
                    
                    // The thumbnail sits beside the file as an underscore, the base name and .png,
                    // e.g. /sd/docs/a.pdf maps to _a.png in /sd/docs.
                    String icon = path + "/_" + name.substring(0,index) + ".png";
                    Logs.i(icon);
                    File f1 = new File(icon);
                    f1.delete();//删除缩略图文件
                }
                catch(Exception e)
                {
                  e.printStackTrace();
                }
            }            
            // Sent once after all entries, regardless of how many deletions succeeded.
            jsCallBack(opt.getString("callbackid"),"1","删除成功");
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
            jsCallBack(opt.getString("callbackid"),"-1","删除失败[" + e.getMessage()+ "]");
        }
    }
    
    public void imageView(Option opt)
    {
        // Opens the photo viewer with the options as JSON text and registers no callback.
        Intent intent = new Intent(this,PhotoView.class);
        intent.putExtra("opts",opt.toString());
        startActivity(intent);
    }
    
    public void setPopupMenu(Option opt) {
        try
        {
            ((Button)this.findViewById(R.id.btn_right)).setVisibility(View.GONE);
            // The right text button is hidden and this icon shown instead; setRightButton reverses
            // that. A missing view makes the cast or call throw into the catch below.
            ImageButton imagebutton = (ImageButton)this.findViewById(R.id.bar_button_popupmenu);
            imagebutton.setVisibility(View.VISIBLE);
            // The options are kept in the view tag, so each tap builds the menu from the latest
            // options set here.
            imagebutton.setTag(opt);
            imagebutton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) 
                {
                    showPopupMenu((Option)view.getTag());
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
            SDialog.tipMessage(this,"设置菜单错误[" + e.getMessage()+ "]");
        }
    }
    
    private void showPopupMenu(Option opt)
    {
        View target = this.findViewById(R.id.titlebarlayout);
        // The menu is anchored to the title bar layout.
        PopupMenu.buildMenu(this, target, opt);
    }
    
    public void openPageByOther(Option option)
    {
        //获取当前要加载的对象及参数
        String url = option.getString("url", "");
        
        // An empty url shows a tip and returns without a callback.
        if(url.equals(""))
        {
            SDialog.tipMessage(WebEvent.this, "解释参数错误!");
            return;
        }
        
        // ACTION_VIEW hands the address to whatever external app handles its scheme.
        Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        startActivity(it);
    }
    
    public void returnKey(Option option)
    {
        // Defaults to false; true makes onKeyDown consume every key until a later call resets it.
        mReturnKeyEnable = option.getBoolean("state", false);
        String callbackid= option.getString("callbackid");
        jsCallBack(callbackid, "1", mReturnKeyEnable==true?"返回键已禁用":"返回键已启用");
    }
    
    public void weixinApi(final Option option) 
    {
        final String callbackid = option.getString("callbackid");   
        final String action     = option.getString("action","");
    
        // An empty action is rejected with -1; an unknown non-empty action does nothing.
        if(action.equals(""))
        {
            jsCallBack(callbackid, "-1", "不合法的调用");
        }
        else if(action.equals("isEnabled"))
        {   
            // Reports whether the payment app is installed and supports the API, checked in that
            // order, each failure with code -1.
            IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
            if(!msgApi.isWXAppInstalled()){
                jsCallBack(callbackid, "-1", "尚未安装微信APP");
           }else if (!msgApi.isWXAppSupportAPI()) {
                jsCallBack(callbackid, "-1", "当前微信版本过低,请升级到最新版本");
           }else {
                jsCallBack(callbackid, "1", "当前版本支持Api接口");
           }   
        }        
        else if(action.equals("orderPay"))
        {
            // Registers this activity under the callback id before paying; the registration and
            // the stored callback id are undone only on failure below.
            mApp.setObject(callbackid, this);
            try
            {
                JSONObject json = option.getJSONObject("data");
                String appId    = json.getString("appid");
                // The app id and callback id are persisted in Config so they can be read after the
                // payment app returns.
                Config.setObject(Config.K_WX_APPID, appId);
                Config.setObject(Config.K_WX_PAY_CALLBACKID, callbackid);
    
                IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
                msgApi.registerApp(appId);
                
                // Every field below is required; a missing key throws JSONException and falls into
                // the failure path.
                PayReq req    = new PayReq();
                req.appId     = appId;
                req.partnerId = json.getString("partnerid");
                req.prepayId  = json.getString("prepayid");
                req.nonceStr  = json.getString("noncestr");
                req.timeStamp = json.getString("timestamp");
                req.packageValue = json.getString("package");
                req.sign      = json.getString("sign");
                
                IWXAPI wxApi  = WXAPIFactory.createWXAPI(this, appId);
                boolean isTrue= wxApi.sendReq(req);
                // A refused request is turned into an exception so that it shares the same failure
                // reply and cleanup; on success nothing is sent from this method.
                if(isTrue==false)
                {
                    throw new Exception("调用微信支付接口失败");
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                jsCallBack(callbackid, "-1", "打开微信支付失败["+e.getMessage()+"]");
                mApp.removeObject(callbackid);
                
                // Clears the stored callback id so no stale id is left after a failed start.
                Config.setObject(Config.K_WX_PAY_CALLBACKID, "");
            }
        }
    }
    
    public void icCardApi(final Option option)
    {
        final String callbackid = option.getString("callbackid");   
        final String action     = option.getString("action","");
        
        if(action.equals("startScan"))
        {
            // Only one scan runs at a time; a second start while mDeviceScan is set is refused
            // with -1.
            if(mDeviceScan!=null)
                jsCallBack(callbackid,"-1","正在扫描设备中,请稍候...","");
            else
            {
                mDeviceScan = new DeviceScan(this);
                mDeviceScan.startLeScan(new DeviceListener() 
                {
                    @Override
                    public void notify(String code, String message, Object data) 
                    {
                        // The field is cleared when the scan reports its end text, which allows
                        // the next startScan.
                        if(message.equals("搜索结束"))
                            mDeviceScan = null;
            
                        jsCallBack(callbackid, code,message,data);
                    }
                });
            }        
        }
        else if(action.equals("stopScan"))
        {
            if(mDeviceScan!=null)
                mDeviceScan.stopLeScan();
            
            // Cleared whether or not a scan was running, and the reply is always code 1.
            mDeviceScan = null;
            jsCallBack(callbackid,"1","扫描已中止","");
        }
        else if(action.equals("encodeCard")||
                action.equals("startCard") ||
                action.equals("initCard")  ||
                action.equals("readCard")  ||
                action.equals("writeCard")||
                action.equals("readUserInfo"))
        {
            // The controller is kept in a static shared field, so every activity reuses one
            // instance once it has been created.
            if(DeviceVarib.m_glo_DeviceCtrl == null)
            {
                DeviceVarib.m_glo_DeviceCtrl = new DeviceCtrl(this);
            }
            
            if(mDeviceCtrl == null)
            {
                mDeviceCtrl = DeviceVarib.m_glo_DeviceCtrl;
            }
            
            // Listener is replaced on every card action, so notifications go to the most recent
            // caller's callback id.
            mDeviceCtrl.setListener(new DeviceListener() 
            {
                @Override
                public void notify(String code, String message,Object data) 
                {
                    jsCallBack(callbackid, code, message,data);
                }
            });
            
            if(action.equals("startCard"))
            {
                String deviceName    = option.getString("deviceName", "");
                String deviceAddress = option.getString("deviceAddress", "");
                
                // startCard needs a device address; the name may be empty.
                if(deviceAddress.equals(""))
                    jsCallBack(callbackid,"-1","设备地址丢失","");
                else
                {
                    mDeviceCtrl.setDeviceName(deviceName);
                    mDeviceCtrl.setDeviceAddress(deviceAddress);
                    mDeviceCtrl.startCard();
                }
            }
            else if(action.equals("initCard"))
            {
                mDeviceCtrl.initCard(option);
            }
            else if(action.equals("readCard"))
            {
                mDeviceCtrl.readCard(option);
            }
            else if(action.equals("writeCard"))
            {                
                mDeviceCtrl.writeCard(option);
            }
            else if(action.equals("readUserInfo"))
            {                
                mDeviceCtrl.readUserInfo(option);
            }
            else if(action.equals("encodeCard"))
            {                
                mDeviceCtrl.encodeCard(option);
            }
        }
        else if(action.equals("closeCard"))
        {
            if(mDeviceCtrl!=null)
            {
                // Releases the controller but leaves both references set, so a later card action
                // reuses the same controller object.
                mDeviceCtrl.onDestroy();
            }
            jsCallBack(callbackid,"1","设备已关闭","");
        }
        
    }
    
    public void regoPrint(final Option option)
    {
        final String callbackid = option.getString("callbackid");  
        
        // One printer helper per activity, created on first use and reused by later calls; each
        // call supplies its own listener.
        if(mRegoPrint==null)
        {
            mRegoPrint = new RegoPrint(this);
        }
        mRegoPrint.executeAction(option,new RegoPrint.PrintListener(){
            @Override
            public void notify(String code, String message, Object data) {
                jsCallBack(callbackid, code, message, data);
                
            }
        });
    }
    
    public void alipayApi(final Option option)
    {
        final String callbackid = option.getString("callbackid");   
        final String action             = option.getString("action","");
        if(action.equals(""))
        {
            jsCallBack(callbackid, "-1", "不合法的调用");
        }
        else if(action.equals("isEnabled"))
        {
            // Availability is judged by whether any activity can resolve this URI, not by a
            // package check.
            Uri uri = Uri.parse("alipays://platformapi/startApp");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            if(componentName != null)
            {
                jsCallBack(callbackid, "1", "支付宝已安装");
            }
            else
            {
                jsCallBack(callbackid, "-1", "尚未安装支付宝");
            }            
        }        
        else if(action.equals("orderPay"))
        {      
            boolean sandbox;
            String orderInfo;
            
            try
            {
                // Both sandbox and orderinfo are required; if either is missing or has the wrong
                // type, the call replies -1 and returns before paying.
                JSONObject ds = option.getJSONObject("data");
                
                sandbox   = ds.getBoolean("sandbox");              
                orderInfo = ds.getString("orderinfo");
                
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
                jsCallBack(callbackid, "-1", "未知参数格式", "");
                return;
            }
            
            // A new payment helper is made per call; each result is forwarded with its code,
            // message and data.
            AlipayApp alipay  = new AlipayApp(this);
            alipay.sendPay(orderInfo,sandbox,new AlipayListener()
            {
                @Override
                public void message(String code,String message,Object result)
                {
                    jsCallBack(callbackid, code, message, result);
                }
            });

            
        }
    }
    
    @Override
    public void onDestroy() {
        
        // Stops a running scan and releases the printer before the platform teardown; the shared
        // card controller is left untouched.
        if(mDeviceScan!=null)
            mDeviceScan.stopLeScan();
        
        mDeviceScan=null;
        if(mRegoPrint!=null)
        {
            mRegoPrint.release();
        }
        mRegoPrint=null;
        
        super.onDestroy();
    }

}
