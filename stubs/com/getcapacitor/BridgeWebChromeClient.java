// Stand-in for Capacitor's BridgeWebChromeClient: the plain WebChromeClient base of the shell's
// client.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    public BridgeWebChromeClient(Bridge bridge) {}
}
