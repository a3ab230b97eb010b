/*
 * Starts the app on this machine: Robolectric is the Android host, so a one-case JUnit run builds
 * MainActivity as Android would and prints the URL its WebView loaded.
 */
package ai.belterel.manager;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellLauncher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(ShellLauncher.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		WebView webView = Robolectric.setupActivity(MainActivity.class).getBridge().getWebView();
		System.out.println("MainActivity started; its WebView loaded " + shadowOf(webView).getLastLoadedUrl());
	}
}
