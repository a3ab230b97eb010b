/*
 * MainActivity as Robolectric starts it, and the WebView callbacks' arguments that only a real
 * WebView makes, written as small fakes.
 */
package ai.belterel.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestSupport {
	/**
	 * Field initializers run for each test instance, so every test gets a fresh MainActivity;
	 * setup() takes it through create, start and resume, so the clients are installed and the
	 * server URL loaded before the test body runs.
	 */
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity activity = controller.get();
	final WebView webView = activity.getBridge().getWebView();

	ShellWebViewClient webClient() {
		// Read back from the WebView, so tests use the very instances MainActivity installed.
		return (ShellWebViewClient) shadowOf(webView).getWebViewClient();
	}

	ShellWebChromeClient chromeClient() {
		return (ShellWebChromeClient) shadowOf(webView).getWebChromeClient();
	}

	/**
	 * Only the URL and the main-frame flag vary; the rest are fixed values.
	 */
	static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/**
	 * The description is always "failed"; only the code shows up in the toast, e.g. -2 gives "net
	 * error -2".
	 */
	static WebResourceError netError(int code) {
		return new WebResourceError() {
			public int getErrorCode() { return code; }
			public CharSequence getDescription() { return "failed"; }
		};
	}

	/** Records the page's answer: the granted resources, or null once denied. */
	static final class MediaRequest extends PermissionRequest {
		final String origin;
		final String[] resources;
		/**
		 * Stays null until grant is called.
		 */
		String[] granted;
		boolean denied;

		MediaRequest(String origin, String... resources) {
			this.origin = origin;
			this.resources = resources;
		}

		public Uri getOrigin() { return Uri.parse(origin); }
		public String[] getResources() { return resources; }
		/**
		 * Keeps the given array so tests can compare it with what was asked for.
		 */
		public void grant(String[] resources) { granted = resources; }
		public void deny() { denied = true; }
	}

	/**
	 * Multiple-open mode with capture off; only the accept types vary between tests.
	 */
	static final class ChooserParams extends WebChromeClient.FileChooserParams {
		final String[] acceptTypes;

		ChooserParams(String... acceptTypes) {
			this.acceptTypes = acceptTypes;
		}

		public int getMode() { return MODE_OPEN_MULTIPLE; }
		public String[] getAcceptTypes() { return acceptTypes; }
		public boolean isCaptureEnabled() { return false; }
		public CharSequence getTitle() { return null; }
		public String getFilenameHint() { return null; }
		public Intent createIntent() { return null; }
	}
}
