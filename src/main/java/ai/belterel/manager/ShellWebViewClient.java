package ai.belterel.manager;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Locale;

class ShellWebViewClient extends BridgeWebViewClient {

    private static final String TAG = "BelterelManagerShell";

    private final ShellCaps caps;
    private final Listener listener;

    ShellWebViewClient(Bridge bridge, ShellCaps caps, Listener listener) {
        super(bridge);
        this.caps = caps;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri uri = request != null ? request.getUrl() : null;
        // Page-to-shell commands arrive as ios:// navigations.
        if (uri != null && "ios".equalsIgnoreCase(uri.getScheme())) {
            handleBridgeCommand(webView, uri);
            // Returning true keeps the WebView from loading the ios URL, whether or not the
            // command is acted on.
            return true;
        }
        if (uri != null) {
            String raw = uri.toString();
            // Blocks near-misses on a manager host, such as http, user info or a non-default port.
            if (ShellMediaPolicy.resemblesManagerHost(uri.getHost()) && !ShellMediaPolicy.isManagerSite(raw)) {
                Log.w(TAG, "blocked non-canonical manager navigation: " + raw);
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(webView, request);
    }

    private void handleBridgeCommand(WebView webView, Uri uri) {
        String currentUrl = webView != null ? webView.getUrl() : null;
        // Commands are honoured only while the current page is itself a manager site, wherever the
        // navigation came from.
        if (!ShellMediaPolicy.isManagerSite(currentUrl)) {
            Log.w(TAG, "ignored bridge command from untrusted page: " + uri);
            return;
        }
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
        if ("audiosession".equals(host)) {
            if (!caps.isAudioSessionEnabled()) return;
            String mode = ShellMediaPolicy.parseAudioSessionMode(uri.getQueryParameter("mode"));
            if (mode != null && listener != null) listener.onShellAudioSession(mode);
            return;
        }
        if ("opensettings".equals(host)) {
            if (!caps.isOpenSettingsEnabled()) return;
            if (listener != null) listener.onShellOpenSettings();
            return;
        }
        Log.d(TAG, "swallowed bridge navigation: " + uri);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        if (ShellMediaPolicy.isManagerSite(url)) {
            // The check uses the new URL, so navigating away from the manager site stops the
            // injection.
            webView.evaluateJavascript(caps.injectionScript(), null);
        }
        if (listener != null) listener.onShellPageStarted(webView, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        if (ShellMediaPolicy.isManagerSite(url)) {
            webView.evaluateJavascript(caps.injectionScript(), null);
        }
        if (listener != null) listener.onShellPageFinished(webView, url);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        // Subresource failures are ignored; only a main-frame failure is reported as a failed
        // load.
        if (request == null || !request.isForMainFrame()) return;
        if (listener != null) {
            listener.onShellLoadFailed(webView, "net error " + (error != null ? error.getErrorCode() : "?"));
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(webView, request, errorResponse);
        if (request == null || !request.isForMainFrame() || errorResponse == null) return;
        // Only 5xx statuses count as a load failure; 4xx responses are not reported.
        if (listener != null && errorResponse.getStatusCode() >= SERVER_ERROR_MIN) {
            listener.onShellLoadFailed(webView, "http " + errorResponse.getStatusCode());
        }
    }

    private static final int SERVER_ERROR_MIN = 500;

    /**
     * Receives page lifecycle events, load failures and shell commands. Every call is skipped when
     * no listener was given.
     */
    interface Listener {
        void onShellPageStarted(WebView webView, String url);
        void onShellPageFinished(WebView webView, String url);
        void onShellLoadFailed(WebView webView, String reason);
        void onShellAudioSession(String mode);
        void onShellOpenSettings();
    }
}
