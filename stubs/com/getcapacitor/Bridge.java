// Stand-in for Capacitor's Bridge, which is not served as a Maven artifact: it holds the WebView
// and reads the server URL from the app's capacitor.config.json, with only what the shell calls.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Bridge {
    private final WebView webView;
    private final String serverUrl;

    Bridge(Activity activity, WebView webView) {
        this.webView = webView;
        try (InputStream in = activity.getAssets().open("capacitor.config.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            serverUrl = new JSONObject(json).getJSONObject("server").getString("url");
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
        // The manager site is a script-driven page.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public WebView getWebView() {
        return webView;
    }

    void loadServerUrl() {
        webView.loadUrl(serverUrl);
    }
}
