/*
 * Dialog that lets a page pick a file or a folder under Config.getRoot. Its options JSON gives a
 * type ("folder" or "file"), an extension filter and a callback id. Directory listings are
 * filtered by type and shown through FileAdapter. Tapping a directory descends into it, and the
 * option button moves to the parent. Picking a file, or pressing select in folder mode, sends name
 * and path to WebActivity.jsCallBack and dismisses the dialog. The constructor shows the dialog
 * itself.
 */
package com.syrerel.mia.spg.weight;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.webkit.WebActivity;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONObject;

public class FileSelect extends Dialog {
    /**
     * Must stay the same array the adapter shows, because getValue indexes it by list position.
     */
    private File []files = new File[]{};
    private File curFile = null;
    private String curPath = "";
    private ListView listView = null;
    private FileAdapter fileAdapter = null;
    /**
     * -1 means no file is selected; getValue then returns an empty string.
     */
    private int select_position = -1;
    private boolean sdReadable = true;
    private String callbackid = "";
    /**
     * Updated by every getFileList call. In folder mode this directory is what gets returned.
     */
    private String curSelectPath ="";
    private String sType,sFilter;
    private Context context=null;
    
    public FileSelect(Context context,String opts) {
        super(context);
        this.context=context;
        try {
			// A missing key falls back to "". A type other than folder or file then lists nothing.
			JSONObject mOpts = new JSONObject(opts);
			sType = IUtils.jString(mOpts, "type","");
			sFilter = IUtils.jString(mOpts, "filter","");
			callbackid = IUtils.jString(mOpts, "callbackid","");
		} catch (Exception e) {
			SDialog.tipMessage(context, "读取参数错误");
			dismiss();
			return;
		}
        
    	View view = LayoutInflater.from(context).inflate(R.layout.file_select,null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	setContentView(view);
    	ViewGroup.LayoutParams param = view.getLayoutParams();
    	// Height is 80% of screen.height, e.g. the default 480 gives 384.
    	param.height = (Config.getInt("screen.height", 480)*8)/10;
    	initList();
    	// When storage can't be read, the dialog is dismissed without being shown and no listeners
    	// are attached.
    	if(sdReadable){
	    	initListener();
	    	show();
    	}else{
    		dismiss();
    	}
    }
    
    @Override
	public void setTitle(CharSequence title) {
    	TextView titleView = (TextView) findViewById(R.id.dialogTitle);
    	titleView.setText(title);
	}
    
    /**
     * The constructor shows the dialog itself, so the new instance needs no further call.
     */
    public static void showFileDialog(Context context,String opts){
    	new FileSelect(context,opts);
    } 

    private void initList(){
    	curPath = Config.getRoot();
		if(curPath != null && !curPath.equals("")){
	    	curFile = new File(curPath);
	    	files = curFile.listFiles();
	    	// listFiles returns null when the path can't be listed. getFileList below can then
	    	// also yield null, which FileAdapter.getCount treats as empty.
	    	if(files == null){
	    		/*sd取消挂载的时候返回null*/
	    		SDialog.tipMessage(context, context.getResources().getString(R.string.appSdkNotRead));
	    		sdReadable = false;
	    	}
	    	files = getFileList(curFile);
	    	fileAdapter = new FileAdapter(files,context);
			listView = (ListView) findViewById(R.id.listview);
			listView.setAdapter(fileAdapter);
		}else{
		    SDialog.tipMessage(context, "未找到存储设备");
		    sdReadable = false;
		}
    }
    
    /**
     * Also sets curSelectPath and the title as side effects. In file mode, directories stay so the
     * user can browse, and a file is kept when its lowercased extension appears in the filter
     * text. For example, with filter "jpg,png", a.PNG gives "png", which is found, so the file is
     * kept.
     */
    private File[] getFileList(File file){
    	curSelectPath = file.getPath();
    	setTitle("当前位置\n"+curSelectPath);
        return file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
            	boolean flag = false;
            	if (sType.equals("folder")) {
					flag = f.isDirectory();
				}else if (sType.equals("file")) {
					// 文件模式下目录也保留，以便进入浏览
					if (f.isDirectory()) {
						flag = true;
					} else {
						String ext = IUtils.getExt(f.getName());
						if(ext != null && sFilter.indexOf(ext.toLowerCase()) > -1 ){
							flag = true;
						}
					}
				}else{
					flag = false;
				}
                return flag;
            }
        });
    }

    private String getValue() {
        String value = "";
        if (select_position == -1) {
            value = "";
        } else {
            // Builds the path from curPath rather than the File object, so curPath must match the
            // listed directory.
            value = curPath + File.separator + files[select_position].getName();
        }
        return value;
    }
 
    private void back(){
    	if(curFile != null){
    		curFile = curFile.getParentFile();
    		// Navigation stops at the filesystem root or at a null parent, leaving the list
    		// unchanged.
    		if(curFile != null && !curFile.getAbsolutePath().equals(File.separator) && curFile.isDirectory()){
    			curPath = curFile.getAbsolutePath();
    	    	files = getFileList(curFile);
    	    	fileAdapter.refresh(files);
    		}
    	}
    }
    
    private void initListener(){
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View convertview, int position, long id) {
				// The item comes from the adapter, which holds the same array as files, so
				// position also indexes files in getValue.
				File f = (File)parent.getAdapter().getItem(position);
				if(f.isDirectory()){
					curFile = f;
					curPath = f.getAbsolutePath();
			    	files = getFileList(f);
			    	select_position = -1;
			    	fileAdapter.refresh(files);
				}else{
			    	select_position = position;
			    	executeCallBack();
				}
			}
		});
    	
    	Button priv = (Button)findViewById(R.id.option);
    	priv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileSelect.this.back();
			}
		});
    	
    	Button back = (Button)findViewById(R.id.back);
    	back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileSelect.this.dismiss();
			}
		});
    	
    	Button dSelect = (Button)findViewById(R.id.dialogSelect);
    	dSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileSelect.this.executeCallBack();
			}
		});
    	// The select button is made visible only in folder mode. In file mode, picking happens by
    	// tapping a file.
    	if (sType.equals("folder")) {
			dSelect.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * In folder mode it reports the current directory. In file mode it reports the selected file,
     * but only if it exists. The dialog is dismissed on every path, and nothing is sent unless the
     * context is a WebActivity.
     */
    private void executeCallBack(){
    	try {
    		if (sType.equals("folder")) {
    			File f = new File(curSelectPath);
				JSONObject mR = new JSONObject();
				mR.put("name", f.getName());
				mR.put("path", f.getAbsolutePath());
				if(context instanceof WebActivity){
					((WebActivity)context).jsCallBack(callbackid,mR);
				}
				dismiss();
				return;
			}
			File f = new File(getValue());
			if(f.exists()){
				JSONObject mR = new JSONObject();
				mR.put("name", f.getName());
				mR.put("path", f.getAbsolutePath());
				if (context instanceof WebActivity) {
					((WebActivity)context).jsCallBack(callbackid,mR);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	this.dismiss();
    }
    
    class FileAdapter extends BaseAdapter {
        private File[] myfiles = null;
        private final Context context;
        
	    public FileAdapter(File[] files,Context c) {
	    	this.myfiles = files;  
	    	this.context = c;
	    }
	    
	    @Override  
	    public int getCount() { 
	        // A null array from listFiles shows as an empty list instead of throwing.
	        return myfiles == null ? 0 : myfiles.length;
	    }
	    
        @Override  
        public Object getItem(int position) {  
            return myfiles[position];  
        }  
        
        @Override  
        public long getItemId(int position) {  
            return position;  
        }  
  
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {  
            View view = convertView; 
            // Recycled rows are reused, and only new ones are inflated. Icon and name are reset on
            // every call, so a reused row never shows stale data.
            if (view == null) {  
                LayoutInflater l =  
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
               
                LinearLayout layout = (LinearLayout)l.inflate(R.layout.ui_list_item_2, null);           
                layout.setPadding(10, 10, 10, 10);
                view = layout;  
            }  
            ImageView icon = (ImageView)view.findViewById(R.id.itemImage);  
            TextView fName = (TextView)view.findViewById(R.id.itemText);  
            if (myfiles[position].isDirectory()) {
                icon.setImageResource(R.drawable.folder);  
            } else {
                icon.setImageResource(R.drawable.file);  
            }  
            fName.setText(myfiles[position].getName());  
  
            return view;  
        }  
        
        public void refresh(File[] f){
        	this.myfiles = f;
        	this.notifyDataSetChanged();
        }
    }
}
