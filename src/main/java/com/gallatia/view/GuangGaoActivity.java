/*
 * Shows an ad page: the title and URL arrive as the "adTitle" and "adLink" intent extras, and init
 * fills the header text and loads the link into an embedded WebView with zoom and a progress bar.
 * AndroidAnnotations builds a subclass that sets the layout, injects the @ViewById fields and then
 * calls init, so those fields are only usable from init onward. The back row runs the normal back
 * navigation.
 */
package com.gallatia.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_guanggao)
public class GuangGaoActivity extends Activity {
    @ViewById(R.id.tv_guanggao)
    TextView tv_guanggao;
    @ViewById(R.id.guanggao_progress)
    ProgressBar guanggao_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the layout is set; the annotation-generated subclass sets it only after
        // this onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @ViewById(R.id.wb_guanggao)
    WebView wb_guanggao;
    @ViewById(R.id.layout_guanggao_back)
    LinearLayout layout_guanggao_back;

    @AfterViews
    void init() {
        Intent it = this.getIntent();
        String adLink = it.getStringExtra("adLink");
        String adTitle = it.getStringExtra("adTitle");
        // Null or empty extras leave the layout's default title, and an empty link skips all
        // WebView setup, so nothing loads.
        if (adTitle != null && !adTitle.equals("")) {
            tv_guanggao.setText(adTitle);
        }
        if (adLink != null && !adLink.equals("")) {
            WebSettings sws = wb_guanggao.getSettings();
            sws.setSupportZoom(true);
            sws.setBuiltInZoomControls(true);
            wb_guanggao.setInitialScale(25);// 为25%

            wb_guanggao.getSettings().setUseWideViewPort(true);

            wb_guanggao.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    guanggao_progress.setProgress(progress * 100);
                    // The bar is hidden with GONE, freeing its space, only when loading reports
                    // exactly 100.
                    if (progress == 100) {
                        guanggao_progress.setVisibility(View.GONE);
                    }
                }
            });
            wb_guanggao.loadUrl(adLink);
            wb_guanggao.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the link here and returning true keeps every followed link inside
                    // this WebView instead of handing it to another app.
                    view.loadUrl(url);
                    return true;
                }
            });
        }
    }

    @Click(R.id.layout_guanggao_back)
    void addListener(View v) {
        switch (v.getId()) {
            case R.id.layout_guanggao_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }
}
