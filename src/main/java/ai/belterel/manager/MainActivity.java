/*
 * The start of the shell. BridgeActivity makes the WebView and loads the manager site; this class
 * installs the shell's two clients on it, carries out the commands and failures that the WebView
 * client reports, and hands permission results, activity results and its lifecycle to the chrome
 * client.
 */
package ai.belterel.manager;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity implements ShellWebViewClient.Listener {
	private ShellWebChromeClient chromeClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShellCaps caps = new ShellCaps(true, true, true, true);
		WebView webView = getBridge().getWebView();
		webView.setWebViewClient(new ShellWebViewClient(getBridge(), caps, this));
		chromeClient = new ShellWebChromeClient(getBridge(), this, webView, caps);
		webView.setWebChromeClient(chromeClient);
	}

	@Override
	public void onShellPageStarted(WebView webView, String url) {
		// A pending media grant belongs to the page that asked for it.
		chromeClient.onNavigationStarted();
	}

	@Override
	public void onShellPageFinished(WebView webView, String url) {}

	@Override
	public void onShellLoadFailed(WebView webView, String reason) {
		Toast.makeText(this, "Could not load the manager site (" + reason + ").", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onShellAudioSession(String mode) {
		AudioManager audioManager = getSystemService(AudioManager.class);
		audioManager.setMode(ShellMediaPolicy.AUDIO_MODE_CALL.equals(mode)
			? AudioManager.MODE_IN_COMMUNICATION
			: AudioManager.MODE_NORMAL);
	}

	@Override
	public void onShellOpenSettings() {
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", getPackageName(), null)));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == ShellWebChromeClient.MEDIA_PERMISSION_REQUEST_CODE) chromeClient.onMediaPermissionsResult();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ShellWebChromeClient.FILE_CHOOSER_REQUEST_CODE) {
			chromeClient.onFileChooserActivityResult(resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		chromeClient.onHostStarted();
	}

	@Override
	protected void onStop() {
		chromeClient.onHostStopped();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		chromeClient.onHostDestroyed();
		super.onDestroy();
	}
}
