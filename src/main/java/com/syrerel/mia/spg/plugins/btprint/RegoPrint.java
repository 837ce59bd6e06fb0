/*
 * Drives a wireless receipt printer through the regoPrinter library, using the "action" option to
 * choose what to do: list paired devices, list supported models, connect, print or close.
 * executeAction stores the option and listener, then runs callPrintAction on a new thread. Every
 * result goes back through the listener, with code "1" for success or progress and "-1" for
 * failure. The connection handle and mConnected flag persist across calls, so a connect action
 * lets a later print reuse the link. Each print job closes the connection when it finishes, so the
 * next print reconnects.
 */
package com.syrerel.mia.spg.plugins.btprint;

import android.content.Context;

import com.syrerel.mia.spg.libs.Option;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import rego.printlib.export.regoPrinter;

public class RegoPrint {

    public interface PrintListener {
        void notify(String code, String message, Object data);
    }

    /**
     * Built from the application context so the printer does not keep an Activity alive; release
     * sets it to null, and after that every action reports the not-connected message.
     */
    public regoPrinter mPrinter = null;

    private boolean mConnected = false;

    private PrintListener mListener = new PrintListener() {
        public void notify(String code, String message, Object data) {

        }
    };

    /**
     * 操作选项如下：<br>
     * action:getDevices/ getSupport/connect/print/close<br>
     * name:配对打印机名称<br>
     * address:配对机器地址<br>
     * type:text/json<br>
     * text:需打印的文本(type为json时为JSON数组)<br>
     * ----------------------<br>
     * action:getDevices/action:getSupport/action:close<br>
     * action:connect,name,address<br>
     * action:print,name,address,type,text<br>
     */
    private Option mOption;
    /**
     * Handle returned by CON_ConnectDevices and passed to every later printer call; 0 means the
     * connection failed.
     */
    private int handle;

    public RegoPrint(Context context) {

        if (null == mPrinter) {
            mPrinter = new regoPrinter(context.getApplicationContext());
        }

    }

    /**
     * The worker thread reads mOption and mListener from these fields when it runs, so it sees
     * whatever the latest call stored.
     */
    public void executeAction(Option opt, PrintListener listener) {
        this.mOption = opt;
        this.mListener = listener;

        new Thread(new Runnable() {
            @Override
            public void run() {
                callPrintAction();
            }
        }).start();

    }

    private void callPrintAction() {
        try {
            if (null == mPrinter) {
                callback("1", "连接尚未建立或未持的设备", "");
                return;
            }

            String mAction = this.mOption.getString("action", "");
            // ============getDevices
            if (mAction.equals("getDevices")) {
                // Each entry holds a name and an address separated by a comma; only the first 17
                // characters after the comma are kept, the length of a colon-separated Bluetooth
                // address. For example, "P58,00:11:22:33:44:55x" becomes the key "P58" with the
                // value "00:11:22:33:44:55". A later device with the same name overwrites the
                // earlier one, and an entry with no comma throws, which is reported as "-1".
                ArrayList<String> devices = mPrinter.CON_GetWirelessDevices(0);// 获取适配设备
                JSONObject object = new JSONObject();
                for (int i = 0; i < devices.size(); i++) {
                    String name = devices.get(i).split(",")[0];
                    String address = devices.get(i).split(",")[1].substring(0, 17);
                    object.put(name, address);
                }
                // An empty device list is reported as an empty string rather than an empty JSON
                // object.
                callback("1", "已配对设备", devices.size() == 0 ? "" : object);
            }
            // ============getSupport
            if (mAction.equals("getSupport")) {
                ArrayList<String> supportList = mPrinter.CON_GetSupportPrinters();// 获取支持的打印型号
                JSONArray supportArray = new JSONArray();
                for (String value : supportList) {
                    supportArray.put(value);
                }
                callback("1", "支持型号", supportArray);
            }
            // ============connect
            if (mAction.equals("connect")) {
                String name = this.mOption.getString("name", "");
                String address = this.mOption.getString("address", "");
                handle = mPrinter.CON_ConnectDevices(name, address, 200);
                if (handle == 0) {
                    mConnected = false;
                    callback("-1", "连接失败", handle);
                } else {
                    mConnected = true;
                    callback("1", "连接成功", handle);
                }
            }
            // ============close
            if (mAction.equals("close")) {
                close();
                callback("1", "连接已关闭", true);
            }
            // ============print
            if (mAction.equals("print")) {

                String type = this.mOption.getString("type", "");
                String name = this.mOption.getString("name", "");
                String address = this.mOption.getString("address", "");
                // If no connection is open, the print action connects first. The data values "1"
                // to "4" mark its stages: connecting, connect failed, printing and done.
                if (!mConnected) {
                    callback("1", "正在连接[" + name + "]...", "1");
                    handle = mPrinter.CON_ConnectDevices(name, address, 200);
                    if (handle == 0) {
                        callback("-1", "[" + name + "]连接失败", "2");
                        return;
                    } else {
                        mConnected = true;
                    }
                }
                callback("1", "正在打印...", "3");
                // A missing type counts as plain text. Any other type prints nothing but still
                // reports done.
                if (type.equals("text") || type.equals("")) {
                    printText();
                }
                if (type.equals("json")) {
                    printJson();
                }
                callback("1", "打印完成", "4");
            }

        } catch (Exception e) {
            callback("-1", "操作失败", e.getMessage());
        }
    }

    // Json打印
    private void printJson() throws Exception {
        try {
            String text = this.mOption.getString("text", "");
            // The text must be a JSON array of single-key objects. The key of the first element is
            // printed as a centred title with a rule under it, and each later element prints as a
            // left-aligned "key : value" line.
            JSONArray mText = new JSONArray(text);

            mPrinter.CON_PageStart(handle, false, 0, 0);
            mPrinter.ASCII_CtrlReset(handle);
            // 初始化gb2312码
            mPrinter.ASCII_PrintString(handle, "", "gb2312");
            String printString = "";
            for (int i = 0; i < mText.length(); i++) {

                String[] strs = this.parseJson(mText.getJSONObject(i));
                printString = strs[0] + " : " + strs[1] + "\r\n";

                // 打印标题
                if (i == 0) {
                    mPrinter.ASCII_CtrlAlignType(handle, 1);
                    mPrinter.ASCII_PrintString(handle, 0, 0, 1, 0, 0, strs[0] + "\r\n", "gb2312");
                    mPrinter.ASCII_PrintString(handle, 0, 0, 0, 0, 0, "----------------------\r\n", "gb2312");
                }
                // 打印内容
                else {
                    mPrinter.ASCII_CtrlAlignType(handle, 0);
                    mPrinter.ASCII_PrintString(handle, 0, 0, 0, 0, 0, printString, "gb2312");
                }

            }
            // 打印空白
            mPrinter.ASCII_CtrlPrintCRLF(handle, 3);

            mPrinter.CON_PageEnd(handle, 0);

            // Closing here means the next print action has to reconnect.
            this.close();

        } catch (Exception e) {
            // Rethrown so that callPrintAction reports the failure as "-1" with the exception
            // message.
            throw e;
        }
    }

    /**
     * Only the first key the iterator returns is used. For an empty object both slots stay null,
     * so the line prints as "null : null".
     */
    private String[] parseJson(JSONObject json) {
        String[] list = new String[2];
        try {
            Iterator<String> iterator = json.keys();
            if (iterator.hasNext()) {
                String key = iterator.next();
                String value = json.getString(key);
                list[0] = key;
                list[1] = value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    // 文本打印
    private void printText() throws Exception {
        try {
            String text = this.mOption.getString("text", "");

            mPrinter.CON_PageStart(handle, false, 0, 0);
            mPrinter.ASCII_CtrlOppositeColor(handle, false);
            mPrinter.ASCII_CtrlAlignType(handle, 0);
            mPrinter.ASCII_PrintString(handle, 0, 0, 0, 0, 0, text, "gb2312");
            mPrinter.ASCII_CtrlFeedLines(handle, 1);
            mPrinter.ASCII_CtrlPrintCRLF(handle, 1);

            mPrinter.CON_PageEnd(handle, 0);
            // Plain text jobs also end by closing the connection.
            this.close();

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Does nothing unless a connection is open, so calling it twice is harmless.
     */
    private void close() {
        if (mConnected) {
            mPrinter.CON_CloseDevices(handle);
            mConnected = false;
        }
    }

    private void callback(String code, String message, Object data) {
        this.mListener.notify(code, message, data);
    }

    public void release() {
        this.close();
        mPrinter = null;
    }

}
