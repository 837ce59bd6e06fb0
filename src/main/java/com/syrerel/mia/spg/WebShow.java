/*
 * Web page screen driven by the launching intent, reusing the settings layout: the "title" extra
 * labels the header, and the "name" extra names a file under /android_asset/ that loads into the
 * inherited mPage after it joins pageLayout.
 */
package com.syrerel.mia.spg;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.mia.spg.webkit.WebActivity;

public class WebShow extends WebActivity {



    @Override
    public void onCreateSub(Bundle savedInstanceState){

        setContentView(R.layout.set);

        final String inTitle = getIntent().getStringExtra("title");
        final String inName = getIntent().getStringExtra("name");

        final TextView mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(inTitle);
        ImageButton mBack = (ImageButton) findViewById(R.id.btn_left);
        // The left header button closes this screen.
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final RelativeLayout mPageLayout = (RelativeLayout)findViewById(R.id.pageLayout);
        mPageLayout.addView(mPage);
        // A missing "name" extra gives the path /android_asset/null.
        final String mUrl = "/android_asset/"+inName;
        loadUrlByFile(mUrl);
    }
}
