/*
 * Opens a file described by an Option (url, type, cache) in an external viewer app. A file-scheme
 * URL is opened directly, while a relative or http URL is first looked up in a cache file named
 * from the URL hash and type, and on a miss download() saves it there through HttpConnection. Both
 * routes end in callReadOpen(), which fires an ACTION_VIEW intent whose MIME type comes from
 * FileMime.
 */
package com.syrerel.mia.spg.weight;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.conn.HttpConnection;
import com.syrerel.mia.spg.conn.HttpListener;
import com.syrerel.mia.spg.libs.Logs;
import com.syrerel.mia.spg.libs.MD5Util;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebEvent;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import java.io.File;
import java.io.OutputStream;

/**
 * 文件打开视图
 */
public class FileView {
    private Option option = null;
    private Context context = null;
    /**
     * These are filled by open() from the option, and the constructor only stores the context and
     * option, so they keep their defaults until open() runs.
     */
    private String url = "",type = "";private boolean cache = true;

    public FileView(Context c, Option option) {
        this.option = option;
        this.context = c;
    }

    /**
     * Each call builds a fresh instance, so no url, type or cache state carries over between
     * files.
     */
    public static void open(Context c, Option option) {
        new FileView(c, option).open();
    }

    private void open() {
        url = option.getString("url", "");
        type = option.getString("type", "");
        cache = option.getBoolean("cache", true);
        // The checks run in order: empty url, then empty type, then the scheme. A file-scheme URL
        // skips both the cache and the network.
        if(url.equals("")){
            SDialog.tipMessage(context,"打开失败,文件不存在");
        } else if(type.equals("")){
            SDialog.tipMessage(context,"打开失败,未知文件类型");
        } else if (url.startsWith("file")) {
            callReadOpen(Uri.parse(url).getPath());
        } else{
            // A path starting with '/' is made absolute by Config.getHost before the http check,
            // so the cache name below is hashed from the full URL.
            if(url.startsWith("/")) url = Config.getHost(url);
            if(url.startsWith("http")){
                if(cache){
                    //检测缓存
                    String tmpfile = getTempCache();
                    File f = new File(tmpfile);
                    if (f.exists() && f.isFile()) {
                        callReadOpen(tmpfile);
                    } else download();
                }else download();
            }else{
                SDialog.tipMessage(context,"未知文件");
            }
        }
    }

    /**
     * 缓存文件
     * @return 缓存文件路径
     */
    private String getTempCache(){
        // The same url and type give the same name (temp dir + MD5Util.encode16 of the url + '.' +
        // type), which is how a later open finds an earlier download without hitting the network.
        return Config.getTemp() + MD5Util.encode16(url) +'.'+ type;
    }

    private void download(){
        HttpListener httpListener = new HttpListener() {
            @Override
            public void write(OutputStream os) {
            }

            @Override
            public void message(final String message) {
                // Progress text is formatted by IUtils.formatProcess and pushed as event 205.
                // Error and end both send event 206 with an empty value before acting.
                FileView.this.sendMessage(205,"正在下载:" + IUtils.formatProcess(message));
            }

            @Override
            public void error(final String title, String message) {
                FileView.this.sendMessage(206,"");
                SDialog.tipMessage(FileView.this.context, title);
            }

            @Override
            public void end(String result) {
                FileView.this.sendMessage(206,"");
                // The listener's result string is used as the local path to open.
                callReadOpen(result);
            }
        };
        Logs.d("下载:" + url);
        String savepath = getTempCache();
        HttpConnection.download(url,httpListener,savepath);
    }

    /**
     * 发送加载中消息
     * @param event 消息类型
     * @param value 消息内容
     */
    private void sendMessage(int event, Object value){
        // Only a WebEvent context receives these events, and any other context drops them
        // silently.
        if (context instanceof WebEvent) {
            ((WebEvent) context).sendMessage(event, value);
        }
    }

    /**
     * 调用打开操作
     * @param filepath 本地路径
     */
    private void callReadOpen(String filepath){
        try {
            File file = new File(filepath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the viewer start even when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setDataAndType(Uri.fromFile(file), FileMime.getMime(filepath));
            context.startActivity(intent);
        }catch (ActivityNotFoundException anfe){
            anfe.printStackTrace();
            SDialog.tipMessage(context, "未找到适合的阅读程序 ! 推荐安装[金山WPS Office]");
        }catch (Exception e){
            e.printStackTrace();
            SDialog.tipMessage(context, "打开失败[" + e.getMessage() + "]");
        }
    }
}
