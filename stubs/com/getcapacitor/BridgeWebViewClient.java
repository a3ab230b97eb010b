// Stand-in for Capacitor's BridgeWebViewClient: the plain WebViewClient base of the shell's client.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    public BridgeWebViewClient(Bridge bridge) {}
}
