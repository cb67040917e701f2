/*
 * A dialog that fills itself with the layout's WebView, enables JavaScript and loads a fixed web
 * page as soon as it is created.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;

public class TestWeb extends CustomDialog implements View.OnClickListener {
    private final Context _context;
    private WebView webView;

    public TestWeb(Context context) {
        super(context);
        this._context = context;
    }

    /**
     * Builds a separate WebView in code and sets it as the whole content, replacing any layout set
     * earlier.
     */
    private void onInitialization() {
        WebView webView = new WebView(_context);
        setContentView(webView);

        // Bật JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // Load trang
        webView.loadUrl("https://google.com");

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById; otherwise webView is null and the settings
        // call throws.
        setContentView(R.layout.test_webview);

        //init web view
        webView = findViewById(R.id.webview);
        //init Js
        webView.getSettings().setJavaScriptEnabled(true);
        // Load trang
        webView.loadUrl("https://google.com");

    }
}
