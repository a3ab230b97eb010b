/*
 * Drives the WebView client's command URLs and load-failure callbacks against a started
 * MainActivity and checks their visible effects: the system audio mode, the settings activity that
 * gets started and the toasts. Each command is sent to shouldOverrideUrlLoading as a main-frame
 * request, and the helper requires the client to consume it.
 */
package ai.belterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShellCommandsTest extends ShellTestSupport {
	/**
	 * Taken from the activity itself, so it reads the mode that MainActivity sets in
	 * onShellAudioSession.
	 */
	private final AudioManager audioManager = activity.getSystemService(AudioManager.class);

	/**
	 * A command must be consumed (true) so that it never loads as a page; a false return fails the
	 * test before any effect is checked.
	 */
	private void command(ShellWebViewClient client, String url) {
		assertTrue(client.shouldOverrideUrlLoading(webView, request(url, true)));
	}

	@Test
	public void audioSessionCommandSwitchesTheAudioModeBothWays() {
		// MainActivity maps "call" to MODE_IN_COMMUNICATION and any other mode it receives, such
		// as "idle", to MODE_NORMAL.
		command(webClient(), "ios://audiosession?mode=call");
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		command(webClient(), "ios://audiosession?mode=idle");
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
	}

	@Test
	public void audioSessionCommandIsIgnoredForUnknownModeCapOffOrForeignPage() {
		// Starts in a call, so that any mode reaching MainActivity other than "call" would show.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// An unknown mode must not reach MainActivity at all, since MainActivity would turn it
		// into MODE_NORMAL and the final check would fail.
		command(webClient(), "ios://audiosession?mode=speaker");
		// Same bridge and listener, but audioSession, the first flag, is off.
		ShellWebViewClient capOff = new ShellWebViewClient(activity.getBridge(), new ShellCaps(false, true, true, true), activity);
		command(capOff, "ios://audiosession?mode=idle");
		// After this load the current page is a foreign origin, so the command below must be
		// ignored even though its cap is on.
		webView.loadUrl("https://elsewhere.example/");
		command(webClient(), "ios://audiosession?mode=idle");
		// None of the three commands changed the mode set at the start.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
	}

	@Test
	public void openSettingsCommandOpensThisAppsSettings() {
		command(webClient(), "ios://opensettings");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// Built by Uri.fromParts with this app's package name.
		assertEquals(Uri.parse("package:ai.belterel.manager"), started.getData());
	}

	@Test
	public void onlyMainFrameNetworkErrorsAndServerErrorsShowAToast() {
		// A failed subresource (not main frame) and a 404 on the main frame both stay silent.
		webClient().onReceivedError(webView, request("https://app.example/logo.png", false), netError(-2));
		webClient().onReceivedHttpError(webView, request("https://app.example/", true), response(404));
		assertEquals(0, ShadowToast.shownToastCount());

		webClient().onReceivedError(webView, request("https://app.example/", true), netError(-2));
		// A network error's reason is "net error " followed by the error code, here -2.
		assertEquals("Could not load the manager site (net error -2).", ShadowToast.getTextOfLatestToast());
		webClient().onReceivedHttpError(webView, request("https://app.example/", true), response(503));
		assertEquals("Could not load the manager site (http 503).", ShadowToast.getTextOfLatestToast());
		// Exactly the two main-frame failures produced toasts.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	private static WebResourceResponse response(int status) {
		// Headers and body are null; only the status code feeds the toast's reason.
		return new WebResourceResponse("text/html", "utf-8", status, "status", null, null);
	}
}
