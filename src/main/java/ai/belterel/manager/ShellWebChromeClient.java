/*
 * Connects WebView media permission prompts and file choosers to Android. A capture request passes
 * ShellMediaPolicy, becomes the single pending request and goes through the system permission
 * dialog when needed. It is granted only after the page, origin and foreground state are
 * re-checked, and navigation or host stop and destroy deny it instead. File choosers get a content
 * picker plus camera capture intents, and the result is answered in onFileChooserActivityResult.
 */
package ai.belterel.manager;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class ShellWebChromeClient extends BridgeWebChromeClient {
	static final int MEDIA_PERMISSION_REQUEST_CODE = 7411;
	static final int FILE_CHOOSER_REQUEST_CODE = 7412;

	private static final String TAG = "BelterelManagerMedia";

	private final Activity activity;
	private final WebView webView;
	private final ShellCaps caps;
	/**
	 * At most one media request is pending at a time. Its page URL and filtered resources are
	 * stored so that a later grant can re-check that nothing changed.
	 */
	private PermissionRequest pendingMediaRequest;
	private String pendingMediaPage = "";
	private String[] pendingMediaResources = new String[0];
	/**
	 * True only while a system permission dialog for the pending request is open. It blocks a
	 * second request and makes onMediaPermissionsResult ignore results this client did not ask
	 * for.
	 */
	private boolean mediaPermissionInFlight = false;
	private boolean stopped = false;
	private ValueCallback<Uri[]> pendingFileCallback;
	private Uri pendingPhotoUri;
	private Uri pendingVideoUri;

	ShellWebChromeClient(Bridge bridge, Activity activity, WebView webView, ShellCaps caps) {
		super(bridge);
		this.activity = activity;
		this.webView = webView;
		this.caps = caps;
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		if (request == null) return;
		activity.runOnUiThread(() -> handleMediaPermissionRequest(request));
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
		activity.runOnUiThread(() -> {
			// The identity check stops a cancel for some other, already-handled request from
			// clearing the current one. No deny is sent, because WebView itself withdrew the
			// request.
			if (request != null && request == pendingMediaRequest) {
				clearPendingMediaRequest(false);
			}
		});
	}

	private void handleMediaPermissionRequest(PermissionRequest request) {
		if (!caps.isMediaAutoGrantEnabled() || !isForeground()
			|| pendingMediaRequest != null || mediaPermissionInFlight) {
			request.deny();
			return;
		}
		String currentUrl = webView.getUrl();
		String requestOrigin = request.getOrigin() != null ? request.getOrigin().toString() : "";
		// The page URL is read now and stored, so the grant can be refused if the WebView
		// navigates while the system dialog is open.
		String[] allowed = ShellMediaPolicy.allowedMediaResources(currentUrl, requestOrigin, request.getResources());
		if (allowed.length == 0) {
			Log.w(TAG, "denied WebView media request for untrusted origin or unsupported resource");
			request.deny();
			return;
		}
		pendingMediaRequest = request;
		pendingMediaPage = currentUrl != null ? currentUrl : "";
		pendingMediaResources = allowed;
		List<String> missing = missingSystemPermissions(allowed);
		if (missing.isEmpty()) {
			grantPendingMediaRequest(request);
			return;
		}
		mediaPermissionInFlight = true;
		try {
			activity.requestPermissions(missing.toArray(new String[0]), MEDIA_PERMISSION_REQUEST_CODE);
		} catch (RuntimeException e) {
			mediaPermissionInFlight = false;
			clearPendingMediaRequest(true);
		}
	}

	/**
	 * Permissions are re-read here rather than taken from the dialog result. If any one is still
	 * missing, for example camera declined while audio was allowed, the whole request is denied.
	 */
	void onMediaPermissionsResult() {
		if (!mediaPermissionInFlight) return;
		mediaPermissionInFlight = false;
		PermissionRequest request = pendingMediaRequest;
		if (request == null) return;
		if (!isPendingMediaRequestStillValid(request)) {
			clearPendingMediaRequest(true);
			return;
		}
		if (!missingSystemPermissions(pendingMediaResources).isEmpty()) {
			clearPendingMediaRequest(true);
			Toast.makeText(activity, "Microphone or camera permission declined. Enable it in Android App Settings to use voice and video.", Toast.LENGTH_LONG).show();
			return;
		}
		grantPendingMediaRequest(request);
	}

	private List<String> missingSystemPermissions(String[] resources) {
		ArrayList<String> missing = new ArrayList<>();
		// Any resource other than audio maps to CAMERA. That holds because callers pass only
		// resources already filtered to audio and video.
		for (String webResource : resources) {
			String permission = ShellMediaPolicy.RESOURCE_AUDIO.equals(webResource)
				? Manifest.permission.RECORD_AUDIO
				: Manifest.permission.CAMERA;
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
				&& !missing.contains(permission)) {
				missing.add(permission);
			}
		}
		return missing;
	}

	private boolean isPendingMediaRequestStillValid(PermissionRequest request) {
		// A request stays valid only while it is still the pending one, the host is in the
		// foreground and the page URL is exactly the one stored at request time.
		if (request != pendingMediaRequest || !isForeground()) return false;
		String currentUrl = webView.getUrl();
		if (currentUrl == null || !currentUrl.equals(pendingMediaPage)) return false;
		String requestOrigin = request.getOrigin() != null ? request.getOrigin().toString() : "";
		String[] allowed = ShellMediaPolicy.allowedMediaResources(currentUrl, requestOrigin, pendingMediaResources);
		// Re-running the policy on the already filtered, deduplicated list keeps its length only
		// if the origin still passes, so equal lengths mean every stored resource is still
		// allowed.
		return allowed.length == pendingMediaResources.length;
	}

	private void grantPendingMediaRequest(PermissionRequest request) {
		if (!isPendingMediaRequestStillValid(request)) {
			clearPendingMediaRequest(true);
			return;
		}
		// Resources are copied and the pending state cleared before grant, so a request arriving
		// afterwards is not denied as a second pending one.
		String[] grantedResources = pendingMediaResources.clone();
		pendingMediaRequest = null;
		pendingMediaPage = "";
		pendingMediaResources = new String[0];
		request.grant(grantedResources);
	}

	private void clearPendingMediaRequest(boolean deny) {
		PermissionRequest request = pendingMediaRequest;
		pendingMediaRequest = null;
		pendingMediaPage = "";
		pendingMediaResources = new String[0];
		if (deny && request != null) {
			try { request.deny(); } catch (RuntimeException ignored) {}
		}
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		if (!caps.isCameraChooserEnabled() || filePathCallback == null || fileChooserParams == null) {
			return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		}
		String[] acceptTypes = fileChooserParams.getAcceptTypes();
		boolean wantsImage = ShellMediaPolicy.wantsImageCapture(acceptTypes);
		boolean wantsVideo = ShellMediaPolicy.wantsVideoCapture(acceptTypes);
		// Only when neither image nor video is wanted does the call fall through to the default
		// chooser. A null or empty accept list counts as wanting both.
		if (!wantsImage && !wantsVideo) return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		// Any older callback is answered with null first. This also clears the capture URIs, so it
		// must run before buildCameraCaptureIntents records new ones.
		cancelPendingFileChooser();
		pendingFileCallback = filePathCallback;
		List<Intent> captureIntents = buildCameraCaptureIntents(wantsImage, wantsVideo);
		Intent contentIntent = buildContentPickerIntent(fileChooserParams);
		// With capture requested and an intent available, the first capture intent (photo when
		// images are wanted) launches directly. Otherwise the picker is wrapped in a chooser, and
		// the capture intents are added below as extra entries.
		Intent launchIntent = fileChooserParams.isCaptureEnabled() && !captureIntents.isEmpty()
			? captureIntents.get(0)
			: Intent.createChooser(contentIntent, "Select or capture media");
		if (!fileChooserParams.isCaptureEnabled() && !captureIntents.isEmpty()) {
			launchIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toArray(new Intent[0]));
		}
		try {
			activity.startActivityForResult(launchIntent, FILE_CHOOSER_REQUEST_CODE);
			return true;
		} catch (RuntimeException e) {
			Log.w(TAG, "failed to launch media chooser: " + e.getMessage());
			// The callback goes to the default chooser unanswered, as that one answers it itself.
			pendingFileCallback = null;
			cancelPendingFileChooser();
			return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		}
	}

	void onFileChooserActivityResult(int resultCode, Intent data) {
		// Fields are snapshotted and cleared first, so every exit path, including the early
		// returns, leaves nothing pending.
		ValueCallback<Uri[]> callback = pendingFileCallback;
		Uri pendingPhoto = pendingPhotoUri;
		Uri pendingVideo = pendingVideoUri;
		pendingFileCallback = null;
		pendingPhotoUri = null;
		pendingVideoUri = null;
		if (callback == null) return;
		if (resultCode != Activity.RESULT_OK) {
			callback.onReceiveValue(null);
			return;
		}
		ArrayList<Uri> uris = new ArrayList<>();
		if (data != null) {
			ClipData clipData = data.getClipData();
			if (clipData != null && clipData.getItemCount() > 0) {
				for (int i = 0; i < clipData.getItemCount(); i++) {
					Uri uri = clipData.getItemAt(i).getUri();
					if (uri != null) uris.add(uri);
				}
			} else if (data.getData() != null) {
				uris.add(data.getData());
			}
		}
		// Camera apps return no data; fall back to the file they wrote.
		if (uris.isEmpty()) {
			// Photo is checked before video, so if both temp files exist only a non-empty photo is
			// returned.
			if (pendingPhoto != null && hasCapturedFile(pendingPhoto)) uris.add(pendingPhoto);
			else if (pendingVideo != null && hasCapturedFile(pendingVideo)) uris.add(pendingVideo);
		}
		callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
	}

	private Intent buildContentPickerIntent(FileChooserParams params) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		String[] mimeTypes = normalizedMimeTypes(params.getAcceptTypes());
		if (mimeTypes.length == 1) intent.setType(mimeTypes[0]);
		else if (mimeTypes.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		return intent;
	}

	private String[] normalizedMimeTypes(String[] acceptTypes) {
		// Tokens without a slash, such as ".pdf", are dropped, duplicates are removed by exact
		// match and case is kept. For example, "image/png, .jpg,image/png" gives ["image/png"].
		if (acceptTypes == null) return new String[0];
		ArrayList<String> types = new ArrayList<>();
		for (String accept : acceptTypes) {
			if (accept == null) continue;
			for (String token : accept.split(",")) {
				String value = token.trim();
				if (value.contains("/") && !types.contains(value)) types.add(value);
			}
		}
		return types.toArray(new String[0]);
	}

	/**
	 * Each built intent records its target URI for the result fallback; a failed temp file just
	 * omits that intent.
	 */
	private List<Intent> buildCameraCaptureIntents(boolean wantsImage, boolean wantsVideo) {
		ArrayList<Intent> intents = new ArrayList<>();
		if (wantsImage) {
			Uri uri = createTempCaptureUri("IMG_", ".jpg");
			if (uri != null) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				pendingPhotoUri = uri;
				intents.add(intent);
			}
		}
		if (wantsVideo) {
			Uri uri = createTempCaptureUri("VID_", ".mp4");
			if (uri != null) {
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				pendingVideoUri = uri;
				intents.add(intent);
			}
		}
		return intents;
	}

	private Uri createTempCaptureUri(String prefix, String suffix) {
		File dir = new File(activity.getCacheDir(), "camera");
		if (!dir.exists() && !dir.mkdirs()) return null;
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		try {
			File file = File.createTempFile(prefix + stamp + "_", suffix, dir);
			// getUriForFile throws IllegalArgumentException when the file lies outside the
			// provider's configured paths, and both failures yield null.
			return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
		} catch (IOException | IllegalArgumentException e) {
			Log.w(TAG, "failed to create temp capture file: " + e.getMessage());
			return null;
		}
	}

	private boolean hasCapturedFile(Uri uri) {
		if (uri == null || uri.getLastPathSegment() == null) return false;
		// createTempFile leaves an empty placeholder, so only a non-empty file in the camera
		// folder counts as a real capture.
		File file = new File(new File(activity.getCacheDir(), "camera"), uri.getLastPathSegment());
		return file.isFile() && file.length() > 0L;
	}

	private void cancelPendingFileChooser() {
		ValueCallback<Uri[]> callback = pendingFileCallback;
		pendingFileCallback = null;
		pendingPhotoUri = null;
		pendingVideoUri = null;
		if (callback != null) callback.onReceiveValue(null);
	}

	void onNavigationStarted() {
		clearPendingMediaRequest(true);
	}

	void onHostStopped() {
		stopped = true;
		// Stop denies the media request but, unlike destroy, leaves the file chooser pending so
		// its callback can still be answered.
		clearPendingMediaRequest(true);
	}

	void onHostStarted() {
		stopped = false;
	}

	void onHostDestroyed() {
		stopped = true;
		clearPendingMediaRequest(true);
		cancelPendingFileChooser();
	}

	private boolean isForeground() {
		return !stopped && !activity.isFinishing() && !activity.isDestroyed();
	}
}
