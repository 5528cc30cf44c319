/*
 * Shows a web page whose address arrives in the "imageUrl" extra, under a title bar whose left
 * area closes the screen; with an empty or missing address the web view stays blank.
 */
package com.telvolio.yysfc.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvolio.yysfc.R;
import com.telvolio.yysfc.base.BaseActivity;
import com.telvolio.yysfc.base.TitleView;

/**
 * 显示banner图的链接
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity_view);

        TitleView title = findViewById(R.id.title);
        title.setTitleText("详情");
        title.setTitleLeftText("返回");
        title.setTitleLeftImg(R.mipmap.title_back);
        // Tapping the left title area finishes only this activity, returning to whatever is below
        // it.
        findViewById(R.id.title_left_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // JavaScript is turned on before loading, and the default WebViewClient keeps followed
        // links inside this view.
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页面内打开
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("imageUrl");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }
}
