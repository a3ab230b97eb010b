/*
 * Checks how the chrome client answers a page's media permission requests and file chooser
 * requests. A manager-origin media request opens the runtime dialog for microphone and camera; the
 * test then feeds the dialog's answer through MainActivity.onRequestPermissionsResult, which
 * forwards it to the client, and reads the grant or denial off the fake request. The chooser tests
 * capture the launched chooser intent and return a result through the shadow activity, which
 * reaches the client by way of onActivityResult.
 */
package ai.belterel.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class ShellMediaTest extends ShellTestSupport {
	/**
	 * What the page asks for; on success the same resources must come back as the grant.
	 */
	private static final String[] AUDIO_VIDEO = {ShellMediaPolicy.RESOURCE_AUDIO, ShellMediaPolicy.RESOURCE_VIDEO};
	/**
	 * Microphone first, matching the order the test below expects in the client's dialog request.
	 */
	private static final String[] BOTH_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

	private MediaRequest askFromManagerPage() {
		MediaRequest request = new MediaRequest("https://app.example/", AUDIO_VIDEO);
		chromeClient().onPermissionRequest(request);
		return request;
	}

	private void answerDialog(int result) {
		// Both permissions get the same result; the request code must be
		// MEDIA_PERMISSION_REQUEST_CODE or MainActivity does not pass the result on.
		activity.onRequestPermissionsResult(ShellWebChromeClient.MEDIA_PERMISSION_REQUEST_CODE,
			BOTH_PERMISSIONS, new int[] {result, result});
	}

	@Test
	public void managerPageGetsMediaOnceTheDialogGrantsBoth() {
		MediaRequest request = askFromManagerPage();
		// No answer yet: the client waits for the dialog.
		assertNull(request.granted);
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Both the app's granted state and the result array say granted, so the grant follows
		// whichever the client reads.
		shadowOf(activity.getApplication()).grantPermissions(BOTH_PERMISSIONS);
		answerDialog(PackageManager.PERMISSION_GRANTED);
		assertArrayEquals(AUDIO_VIDEO, request.granted);
	}

	@Test
	public void alreadyGrantedPermissionsGrantAtOnce() {
		shadowOf(activity.getApplication()).grantPermissions(BOTH_PERMISSIONS);
		// With both permissions already held, onPermissionRequest grants at once with no dialog.
		assertArrayEquals(AUDIO_VIDEO, askFromManagerPage().granted);
	}

	@Test
	public void foreignOriginAndDeclineAreDenied() {
		MediaRequest foreign = new MediaRequest("https://elsewhere.example/", AUDIO_VIDEO);
		// An origin other than the manager site is denied immediately.
		chromeClient().onPermissionRequest(foreign);
		assertTrue(foreign.denied);

		MediaRequest declined = askFromManagerPage();
		answerDialog(PackageManager.PERMISSION_DENIED);
		assertTrue(declined.denied);
		// A declined dialog denies the request and also shows a toast beginning with this text.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Microphone or camera permission declined."));
	}

	@Test
	public void stopOrNavigationWhileTheDialogIsOpenDenies() {
		MediaRequest stopped = askFromManagerPage();
		// Stopping the activity reaches the client through onHostStopped and must deny the open
		// request.
		controller.pause().stop();
		assertTrue(stopped.denied);
		// Restarted so the second case runs in a started activity.
		controller.start().resume();

		MediaRequest navigated = askFromManagerPage();
		// onPageStarted reaches the client through MainActivity.onShellPageStarted and
		// onNavigationStarted, which drops the pending request.
		webClient().onPageStarted(webView, "https://app.example/next", null);
		assertTrue(navigated.denied);
		shadowOf(activity.getApplication()).grantPermissions(BOTH_PERMISSIONS);
		answerDialog(PackageManager.PERMISSION_GRANTED);
		// A dialog result that arrives after the denial must not grant the old request.
		assertNull(navigated.granted);
	}

	/**
	 * FileProvider keeps each authority's roots in a static map, while Robolectric gives every test
	 * a new cache dir in the same class loader; without this only the first test's dir would match.
	 */
	@Before
	public void forgetFileProviderRoots() {
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/**
	 * A one-slot array lets the lambda store the answer; since null is a valid answer (cancel),
	 * answered separately records that the callback ran.
	 */
	private final Uri[][] answer = new Uri[1][];
	private boolean answered;

	private Intent showChooser() {
		// True means the client kept the callback and launched its own chooser.
		assertTrue(chromeClient().onShowFileChooser(webView, uris -> { answer[0] = uris; answered = true; },
			new ChooserParams("image/*", "video/*")));
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private void finishChooser(Intent chooser, int resultCode, Intent data) {
		// Delivers the result to onActivityResult with the request code the chooser was started
		// with, which MainActivity routes to the client.
		shadowOf(activity).receiveResult(chooser, resultCode, data);
		assertTrue(answered);
	}

	@Test
	public void fileChooserOffersThePickerAndBothCaptures() {
		Intent chooser = showChooser();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The wrapped picker carries every accept type in EXTRA_MIME_TYPES.
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertArrayEquals(new String[] {"image/*", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		// Photo capture comes first and video second; the camera test relies on index 0 being the
		// photo.
		Parcelable[] captures = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) captures[0]).getAction());
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) captures[1]).getAction());
	}

	@Test
	public void pickedAndClipDataUrisReachThePage() {
		Uri picked = Uri.parse("content://docs/1");
		finishChooser(showChooser(), Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] {picked}, answer[0]);

		Uri second = Uri.parse("content://docs/2");
		// Several picks arrive as ClipData, and the page must get every item in order.
		ClipData clip = ClipData.newRawUri("files", picked);
		clip.addItem(new ClipData.Item(second));
		Intent several = new Intent();
		several.setClipData(clip);
		finishChooser(showChooser(), Activity.RESULT_OK, several);
		assertArrayEquals(new Uri[] {picked, second}, answer[0]);
	}

	@Test
	public void cameraCaptureReachesThePageAndCancelAnswersNull() throws IOException {
		Intent chooser = showChooser();
		Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo's output Uri is issued by the app's FileProvider authority.
		assertEquals("ai.belterel.manager.fileprovider", output.getAuthority());
		// Puts bytes in the file behind the output Uri under cache/camera, so the capture exists
		// and is not empty; the result data is null, so the answer can only come from that Uri.
		try (FileOutputStream out = new FileOutputStream(new File(new File(activity.getCacheDir(), "camera"), output.getLastPathSegment()))) {
			out.write(new byte[] {1, 2, 3});
		}
		finishChooser(chooser, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[] {output}, answer[0]);

		finishChooser(showChooser(), Activity.RESULT_CANCELED, null);
		// Cancel still answers the page, with null.
		assertNull(answer[0]);
	}

	@Test
	public void failedLaunchLeavesTheCallbackToTheDefaultChooser() {
		// Makes startActivity throw when no activity resolves the intent, so the chooser launch
		// fails.
		shadowOf(activity.getApplication()).checkActivities(true);
		// False hands the request back to WebView's default chooser, and the callback must stay
		// untouched.
		assertFalse(chromeClient().onShowFileChooser(webView, uris -> answered = true, new ChooserParams("image/*")));
		assertFalse(answered);
	}
}
