// Stand-in for Capacitor's BridgeActivity: makes the WebView and the Bridge and loads the
// configured server URL, as the shell's MainActivity expects of its base.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        bridge.loadServerUrl();
    }

    public Bridge getBridge() {
        return bridge;
    }
}
