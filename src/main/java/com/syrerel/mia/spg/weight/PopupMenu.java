/*
 * Shows a popup menu of JSON-described items and reports the chosen item back to script through
 * the WebEvent. buildMenu creates a fresh instance whose init reads callbackid, the menus array
 * and a type code, then dispatches: "0" gives a dark drop-down near the top right, "2" a light
 * panel at the bottom of the screen, and "1" only a notice. Both menu builders dim the activity
 * window while the popup is shown and restore it on dismiss. Each row carries its title, value and
 * index as a tag, and a tap dismisses the popup and passes them to jsCallBack with the stored
 * callbackid.
 */
package com.syrerel.mia.spg.weight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebEvent;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建弹出菜单器
 */
public class PopupMenu {
    /**
     * Receives the jsCallBack results, and in bottom mode it also supplies the content root used
     * as the anchor.
     */
    private WebEvent mEvent;
    private Context mContext = null;
    /**
     * The anchor view's context becomes mContext, which setBackgroundAlpha casts to Activity, so
     * the target must belong to an Activity.
     */
    private View mTarget = null;
    private JSONArray menuArray = new JSONArray();
    private PopupWindow popupWindow = null;
    /**
     * Echoed back with each selection so the script side can match the reply to its request.
     */
    private String callbackid = "";
    public static void buildMenu(WebEvent webevent,View target,Option opts){
        new PopupMenu().init(webevent,target,opts);
    }
    private void init(WebEvent webevent,View target,Option opts){
        this.mEvent = webevent;
        this.mTarget = target;
        this.mContext = target.getContext();
        this.callbackid = opts.getString("callbackid", "");
        try {
            // A missing or non-array menus entry throws JSONException and ends in the parse-error
            // notice. An empty or unknown type is raised as an Exception and shown with its text.
            menuArray = opts.getJSONArray("menus");
            String type = opts.getString("type","");
            if(type.equals("")){
                throw new Exception("解释参数出错!");
            }else if(type.equals("0")){
                topRightMenu();
            }else if(type.equals("1")){
                centerMenu();
            }else if(type.equals("2")){
                bottomMenu();
            }else{
                throw new Exception("参数类型未知!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SDialog.tipMessage(target.getContext(), "解释参数出错!");
        } catch (Exception e) {
            e.printStackTrace();
            SDialog.tipMessage(target.getContext(), "创建菜单失败[ " + e.getMessage()+" ]");
        }
    }

    /**
     * 顶部右上角菜单
     */
    private void topRightMenu() throws Exception {
        //布局装载器
        if (popupWindow == null) {
            // The popup is created once per instance, and buildMenu always makes a new instance,
            // so each call inflates a fresh layout. In this mode the size is a fixed 320x480
            // pixels.
            LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = mLayoutInflater.inflate(R.layout.weight_popmenu_item, null);
            rootView.setBackgroundColor(Color.parseColor("#000000"));
            popupWindow = new PopupWindow(rootView, 320, 480);
        }
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Setting a background drawable together with outsideTouchable lets a touch outside the
        // popup dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1.0f);
            }
        });
        // Dims the whole activity window to half opacity. The dismiss listener above restores full
        // opacity whichever way the popup is closed.
        setBackgroundAlpha(0.5f);
        // This is the horizontal offset from the anchor's left edge that places the popup 5 px
        // from the screen's right; for example, a screen width of 1080 gives 1080 - 320 - 5 = 755.
        // Without a configured width, the anchor's width is used instead.
        int mX = Config.getInt("screen.width",mTarget.getWidth()) - popupWindow.getWidth() - 5;
        popupWindow.showAsDropDown(mTarget,mX,1);

        try {
            LinearLayout mLL = (LinearLayout)popupWindow.getContentView().findViewById(R.id.popupmenu_item);
            // 30 px spacers pad the top and bottom of the list.
            addWhite(mLL);
            for (int i = 0;i < menuArray.length();i++){
                final JSONObject mMenu = menuArray.getJSONObject(i);
                //私有参数
                final Option mParam = new Option();
                mParam.put("title",mMenu.getString("title"));
                mParam.put("value",mMenu.getString("value"));
                mParam.put("index",i);

                final TextView ml = new TextView(mContext);
                LinearLayout.LayoutParams mP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,64);
                mP.topMargin = 20;
                ml.setLayoutParams(mP);
                ml.setText(mMenu.getString("title"));
                ml.setTextColor(Color.WHITE);
                ml.setPadding(50,0,5,0);
                ml.setSingleLine(true);
                ml.setTextSize(14);
                // The row's data travels as the Option's string form in the tag, and Option.parse
                // turns it back into an Option on click.
                ml.setTag(mParam.toString());
                ml.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        jsCallBack(Option.parse(view.getTag().toString()));
                    }
                });
                mLL.addView(ml);
                // Leaving the loop after the last row means dividers sit only between rows. The
                // closing spacer is still added after the loop.
                if(menuArray.length()-1 == i) break;
                View hr = new View(mContext);
                hr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
                hr.setBackgroundColor(Color.parseColor("#404040"));
                mLL.addView(hr);
            }
            addWhite(mLL);
        }catch (Exception e){
            e.printStackTrace();
            SDialog.tipMessage(mContext,"构建菜单失败");
        }
    }

    /**
     * 弹出菜单位于中间模式
     */
    private void centerMenu(){
        //居中位置
        SDialog.tipMessage(mContext, "抱歉!未实现该功能.");
    }

    /**
     * 弹出菜单位于底部模式
     */
    private void bottomMenu(){
        //布局装载器
        if (popupWindow == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = mLayoutInflater.inflate(R.layout.weight_popmenu_item, null);
            rootView.setBackgroundColor(Color.parseColor("#ffffff"));
            popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, 480);
        }
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1.0f);
            }
        });
        setBackgroundAlpha(0.5f);
        // The anchor is replaced by the first child of the activity's content frame.
        // showAtLocation only needs it to reach the window, and the gravity puts the popup at the
        // bottom-left, spanning the full width.
        mTarget = ((ViewGroup)mEvent.findViewById(android.R.id.content)).getChildAt(0);
        popupWindow.showAtLocation(mTarget,Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        try {
            LinearLayout mLL = (LinearLayout)popupWindow.getContentView().findViewById(R.id.popupmenu_item);
            addWhite(mLL);
            // Builds the same rows as the top-right menu, but with black text on white and no
            // dividers between rows.
            for (int i = 0;i < menuArray.length();i++){
                final JSONObject mMenu = menuArray.getJSONObject(i);
                //私有参数
                final Option mParam = new Option();
                mParam.put("title",mMenu.getString("title"));
                mParam.put("value",mMenu.getString("value"));
                mParam.put("index",i);

                final TextView ml = new TextView(mContext);
                LinearLayout.LayoutParams mP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,64);
                mP.topMargin = 20;
                ml.setLayoutParams(mP);
                ml.setText(mMenu.getString("title"));
                ml.setTextColor(Color.BLACK);
                ml.setPadding(50,0,5,0);
                ml.setSingleLine(true);
                ml.setTextSize(14);
                ml.setTag(mParam.toString());
                ml.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        jsCallBack(Option.parse(view.getTag().toString()));
                    }
                });
                mLL.addView(ml);
            }
            addWhite(mLL);

        }catch (Exception e){
            e.printStackTrace();
            SDialog.tipMessage(mContext,"构建菜单失败");
        }
    }

    private void addWhite(ViewGroup vg){
        //添加留白
        View mView = new View(mContext);
        mView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
        vg.addView(mView);
    }
    /**
     * 设置窗口背景透明度
     * @param bgAlpha 透明度
     */
    public void setBackgroundAlpha(float bgAlpha) {
        // Alpha on the window attributes fades the whole activity window, and the attributes must
        // be set back for the change to take effect.
        WindowManager.LayoutParams lp = ((Activity)mContext).getWindow().getAttributes();
        lp.alpha = bgAlpha;
        ((Activity)mContext).getWindow().setAttributes(lp);
    }


    /**
     * Javascript回调方法
     *
     */
    private void jsCallBack(Option result) {
        // Sends the tapped row's title, value and index to script under the callbackid that init
        // stored.
        mEvent.jsCallBack(callbackid, result);
    }
}
