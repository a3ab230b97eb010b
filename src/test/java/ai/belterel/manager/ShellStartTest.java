/*
 * Checks what MainActivity sets up at start and how the WebView client handles URLs: both shell
 * clients installed, the configured manager URL loaded, near-miss manager URLs blocked, other
 * hosts passed on, and the pages where the caps script runs.
 */
package ai.belterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class ShellStartTest extends ShellTestSupport {
	@Test
	public void startInstallsShellClientsAndLoadsManagerSite() {
		assertTrue(shadowOf(webView).getWebViewClient() instanceof ShellWebViewClient);
		assertTrue(shadowOf(webView).getWebChromeClient() instanceof ShellWebChromeClient);
		// The URL exactly as read from server.url, without a trailing slash.
		assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void nearMissManagerUrlsAreBlockedAndOtherUrlsGoToTheBridge() {
		// Each differs from the manager origin only in scheme, userinfo or port; the client
		// consumes them so they never load.
		for (String nearMiss : new String[] {"http://app.example/", "https://user@app.example/", "https://app.example:8443/"}) {
			assertTrue(nearMiss, webClient().shouldOverrideUrlLoading(webView, request(nearMiss, true)));
		}
		// Other hosts return false, leaving the load to the normal path.
		assertFalse(webClient().shouldOverrideUrlLoading(webView, request("https://app.beta.example/home", true)));
		assertFalse(webClient().shouldOverrideUrlLoading(webView, request("https://docs.other.example/", true)));
	}

	@Test
	public void capsScriptRunsOnManagerPagesOnly() {
		ShadowWebView shadow = shadowOf(webView);
		webClient().onPageStarted(webView, "https://elsewhere.example/", null);
		webClient().onPageFinished(webView, "https://elsewhere.example/");
		// No script ran for a foreign page.
		assertNull(shadow.getLastEvaluatedJavascript());

		String script = new ShellCaps(true, true, true, true).injectionScript();
		webClient().onPageStarted(webView, "https://app.example/", null);
		// The script runs as soon as a manager page starts loading.
		assertEquals(script, shadow.getLastEvaluatedJavascript());
		// Overwrites the last evaluated script so the next check sees only what onPageFinished
		// runs.
		webView.evaluateJavascript("0", null);
		webClient().onPageFinished(webView, "https://app.staging.example/");
		// The script is back after onPageFinished, though its url argument names another host.
		assertEquals(script, shadow.getLastEvaluatedJavascript());
	}
}
