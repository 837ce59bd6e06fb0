/*
 * Settings screen built on the inherited web page view: after setting the layout and title, it
 * adds mPage to pageLayout and loads config_android.htm from the Config.getBin() directory.
 */
package com.syrerel.mia.spg;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.mia.spg.webkit.WebActivity;

/**
 * 设置页面
 *
 */
public class Set extends WebActivity {



	@Override
	public void onCreateSub(Bundle savedInstanceState){
		
		setContentView(R.layout.set);
		
		final TextView mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("设置");
		
		final RelativeLayout mPageLayout = (RelativeLayout)findViewById(R.id.pageLayout);
		mPageLayout.addView(mPage);
		// The name is appended with no separator, so Config.getBin() must end with one.
		final String mUrl = Config.getBin()+"config_android.htm";
		loadUrlByFile(mUrl);
	}
}
