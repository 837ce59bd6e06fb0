/*
 * Full-screen activity that pages through local images passed as a JSON string in the intent extra
 * "opts" ({files: [...], index: n}). onCreate builds one page view per file up front, each decoded
 * by getBitmap at a sample size that calculateInSampleSize chooses against the configured screen
 * size. It then hands the list to a ViewPager adapter and adds one indicator dot per page.
 * currentPage is shared by the dots and the pager listener: a page selection updates it and setTip
 * repaints the dots.
 */
package com.syrerel.mia.spg.weight;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片浏览器
 *  {'files':['本地路径','本地路径'],
 *   'index':1   //显示第几张
 *  }
 */
public class PhotoView extends Activity {
    private ViewPager viewPager = null;
    /**
     * Pre-built pages, one per file and in file order. The adapter indexes into this list and
     * never creates views itself.
     */
    private ArrayList<View> pageview;
    /**
     * Indicator dots, parallel to pageview by index.
     */
    private ImageView[] tips;
    private int currentPage =0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call has to come before
        // setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.weight_photoview);
        /** 绘制头部按钮框 */
        View btnLeft = findViewById(R.id.btn_left);
        if (btnLeft != null) {
            ImageButton mButton = (ImageButton)btnLeft;
            mButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PhotoView.this.finish();
                }
            });
        }
        ((TextView) findViewById(R.id.title)).setText("图片/照片浏览");
        pageview=new ArrayList<View>();
        //初始化图片列表
        try {
            String opt = getIntent().getStringExtra("opts");
            // Without the extra there is nothing to show, so the activity reports the problem and
            // closes.
            if(opt == null || opt.equals("")) {
                SDialog.tipMessage(this,"解释参数错误");
                this.finish();
                return;
            }
            JSONObject opts = new JSONObject(opt);
            JSONArray listObj = opts.getJSONArray("files");
            currentPage = opts.getInt("index");
            // An index past the end is clamped to the last file; for example, 3 files with index 5
            // gives page 2.
            if(listObj.length() <= currentPage)
                currentPage = listObj.length()-1;
            LayoutInflater lay = getLayoutInflater();
            for (int i = 0;i < listObj.length(); i++) {
                View v=lay.inflate(R.layout.weight_photoview_item, null);
                ImageView img =(ImageView) v.findViewById(R.id.activity_nav_icon);
                // All images are decoded here at once. A null bitmap (unreadable file or out of
                // memory) leaves that page's image empty, but the page still counts.
                Bitmap mBit = getBitmap(listObj.getString(i));
                if(mBit!=null) img.setImageBitmap(mBit);
                pageview.add(v);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }


        viewPager=(ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(mPagerAdapter);
        //设置ViewPage的滑动事件
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Keeps currentPage in step with swipes so that setTip highlights the matching
                // dot.
                currentPage = position;
                setTip();
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        LinearLayout tipsBoxs = (LinearLayout)findViewById(R.id.tipsBox);
        tips=new ImageView[pageview.size()];
        for(int i=0;i<tips.length;i++){
            ImageView img=new ImageView(this);
            img.setLayoutParams(new ViewGroup.LayoutParams(10,10));
            tips[i]=img;
            // The starting page's dot is drawn selected here, and later changes go through setTip.
            if(i == currentPage)
                img.setBackgroundResource(R.drawable.point_selected);
            else
                img.setBackgroundResource(R.drawable.point_normal);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            lp.leftMargin = 5;
            lp.rightMargin = 5;
            tipsBoxs.addView(img, lp);
        }
        // Moves the pager to the start page, after which selection events keep the dots in sync.
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * 获取图片文件并根据屏幕进行自动的的局部加载
     * @param imageFile 本地图片路径
     */
    public Bitmap getBitmap(String imageFile){
        Bitmap mBit = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds into outWidth/outHeight without allocating
        // pixels, so the sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile,options);
        //获取屏幕大小
        int screenWidth = Config.getInt("screen.width", 640);
        int screenHeight = Config.getInt("screen.height",800);
        options.inSampleSize = calculateInSampleSize(options, screenWidth, screenHeight);
        options.inJustDecodeBounds = false;
        try{
            mBit = BitmapFactory.decodeFile(imageFile, options);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        return mBit;
    }
    /**
     * 切换提示点
     */
    private void setTip(){
        for(int i=0;i<tips.length;i++){
            if(i==currentPage)
                tips[i].setBackgroundResource(R.drawable.point_selected);
            else
                tips[i].setBackgroundResource(R.drawable.point_normal);
        }
    }

    private int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Only images larger than the target in some dimension are downsampled, and the ratio
        // comes from the shorter side. For example, a 4000x3000 image against 640x800 gives
        // round(3000/800) = 4.
        if(height > reqHeight || width > reqWidth){
            if(width > height){
                inSampleSize = Math.round((float)height / (float)reqHeight);
            }else{
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        // Ratios up to 8 are raised to the next power of two (3 becomes 4, 5 becomes 8, and 0 ends
        // as 1). Larger ratios are rounded up to a multiple of 8; for example, 10 gives (10+7)/8*8
        // = 16.
        if(inSampleSize <= 8){
            int n = 1;
            while (n < inSampleSize){
                n <<= 1;
            }
            inSampleSize = n;
        }else{
            inSampleSize = (inSampleSize + 7) / 8 * 8;
        }
        return inSampleSize;
    }
    /**
     * Serves the pre-built views. instantiateItem attaches and returns the view itself, so
     * isViewFromObject is an identity check, and destroyItem detaches that same view from the
     * pager without discarding it.
     */
    PagerAdapter mPagerAdapter=new PagerAdapter(){
        @Override
        public int getCount() {
            return pageview.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(pageview.get(position));
        }
        @Override
        public Object instantiateItem(View container, final int position) {
            ((ViewPager)container).addView(pageview.get(position));
            return pageview.get(position);
        }
    };
}
