/*
 * Opens a fixed shop web page inside a WebView with zoom and a progress bar, and keeps in-page
 * navigation inside the view. Once the layout is injected, addListener configures the view, starts
 * the load and attaches the clients. A load error swaps the page for an inline failure text, shows
 * a toast and hides the bar. The context field, set in onCreate, is what both the error callback
 * and the message handler use for toasts. The back row leaves the screen.
 */
package com.gallatia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gallatia.utils.NetworkUtils;

import java.util.Timer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_guanwang)
public class GuanwangActivity extends BaseActivity {
    @ViewById(R.id.wb_shop)
    WebView wb_shop;
    @ViewById(R.id.layout_guanwang_back)
    LinearLayout layout_guanwang_back;
    @ViewById(R.id.guanwang_progress)
    ProgressBar guanwang_progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stored before any callback can need it; the WebView client and mHandler both toast
        // through this field.
        context = this;
    }

    Context context;

    @AfterViews
    void addListener() {
        WebSettings sws = wb_shop.getSettings();
        sws.setSupportZoom(true);
        sws.setBuiltInZoomControls(true);
        wb_shop.setInitialScale(25);// 为25%

        wb_shop.getSettings().setUseWideViewPort(true);

        wb_shop.loadUrl("https://vendor-shop.example/");

        // Progress values run from 0 to 100, and the bar is hidden once a load reaches 100.
        wb_shop.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                guanwang_progress.setProgress(progress * 100);
                if (progress == 100) {
                    guanwang_progress.setVisibility(View.GONE);
                }
            }
        });
        wb_shop.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String
                    description, String failingUrl) {
                super.onReceivedError(view, errorCode, description,
                        failingUrl);
                // A null base URL with inline HTML replaces whatever error page the WebView would
                // show with a short failure text.
                view.loadDataWithBaseURL(null, "官网打开失败", "text/html",
                        "utf-8", null);
                NetworkUtils.toast(context, R.string.toast_data_error,
                        Toast.LENGTH_SHORT);
                // Hidden here as well, so the error state does not depend on progress reaching
                // 100.
                guanwang_progress.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps followed links in this WebView.
                view.loadUrl(url);
                return true;
            }
        });
    }

    private Handler mHandler = new Handler() {
        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 does anything: it shows the same data-error toast and hides the
            // progress bar, as the error callback does. Other values are ignored.
            switch (msg.what) {
                case 1:
                    NetworkUtils.toast(context, R.string.toast_data_error,
                            Toast.LENGTH_SHORT);
                    guanwang_progress.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    };
    private Timer timer;
    private long timeout = 5000;

    @Click(R.id.layout_guanwang_back)
    void click() {
        onBackPressed();
        finish();
    }
}
