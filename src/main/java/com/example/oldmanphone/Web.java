/*
 * Shows one web page in a full-screen WebView with a back button, a title and a progress bar. The
 * starting intent's extras give the address ("url") and an optional title ("headtitle"). failedurl
 * first holds that address and later the last address that failed to load. The chrome client feeds
 * load progress to the bar, and the view client resets, shows and hides it. A failed load shows a
 * bundled local error page and a retry button that reloads failedurl. onDestroy clears the
 * WebView's data and destroys it.
 */
package com.example.oldmanphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

@SuppressLint("SetJavaScriptEnabled")
public class Web extends Activity {


    /**
     * Hidden until onReceivedError runs; clicking it reloads failedurl in the same view.
     */
    public Button retryButton = null;
    public WebView mWebView = null;
    public ProgressBar progressBar;
    /**
     * Set from the "url" extra before the first load and overwritten with the failing address on
     * each load error, so a retry always targets the most recent failure.
     */
    public String failedurl =null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because the window rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏

        setContentView(R.layout.activity_web);

        ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);//返回
        returnbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Web.this.finish();
            }
        });

        TextView navtitle = (TextView) findViewById(R.id.navigationTitle);//标题

        retryButton = (Button)findViewById(R.id.noworknettext);     //“若页面未打开”提示按钮
        retryButton.setVisibility(View.GONE);
        // This listener reads progressBar, which is only assigned further down; it still works
        // because the click can only happen after onCreate has finished.
        retryButton.setOnClickListener(new OnClickListener() {//重新加载失败的网址
            @Override
            public void onClick(View v) {
                retryButton.setVisibility(View.GONE);
                // A load started here passes no shouldOverrideUrlLoading, so the bar is reset here
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                mWebView.loadUrl(failedurl);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setMax(100); // 最大进度
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        mWebView = (WebView) findViewById(R.id.webView1);

        //WebView设置
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);//设置 webview可以运行js脚本
        // Together with LOAD_NO_CACHE this makes every page come from the network rather than from
        // a cached copy.
        settings.setAppCacheEnabled(false);//设置不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100, which matches the setMax(100) above, so the
                // value is passed through unscaled.
                progressBar.setProgress(newProgress);
            }
        });


        //========================加载页面中==========================
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // Each in-page navigation restarts the bar at 0. Returning false lets this WebView
                // load the link itself instead of handing it to another app.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                return false;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);//加载完网页进度条消失
            }

            //========================加载页面失败==========================
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.GONE);//加载完网页进度条消失

                mWebView.loadUrl("file:///android_asset/404.html");
                retryButton.setVisibility(View.VISIBLE);
                failedurl=failingUrl;//记录失败的网址
            }
        });

        Bundle bundle = getIntent().getExtras();//获得跳转值
        // Without extras, failedurl stays null. A missing "headtitle" keeps whatever title the
        // layout already has.
        if (bundle != null) {
            failedurl = bundle.getString("url");//网址
            if (bundle.getString("headtitle") != null) {
                navtitle.setText(bundle.getString("headtitle"));
            }
        }
        mWebView.loadUrl(failedurl);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cleanup calls run before destroy() because the view can't be used afterwards. Any
        // exception is swallowed so that activity teardown still completes.
        try {
            mWebView.clearCache(true);
            mWebView.removeAllViews();
            mWebView.clearHistory();
            mWebView.clearAnimation();
            mWebView.clearDisappearingChildren();
            mWebView.clearFormData();
            mWebView.clearMatches();

            mWebView.destroy();
            mWebView = null;
            System.gc();
        } catch (Exception e) {

        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
