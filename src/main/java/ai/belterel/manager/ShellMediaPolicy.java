/*
 * Stateless checks that decide which URLs count as the manager site, which WebView capture
 * resources a page may be granted, which shell audio modes are recognised, and whether a file
 * chooser should offer photo or video capture. trustedManagerOrigin is the central test, and
 * isManagerSite and allowedMediaResources build on it. resemblesManagerHost compares only a bare
 * host, so callers can catch near-matches that the full test rejects.
 */
package ai.belterel.manager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

final class ShellMediaPolicy {
	static final String AUDIO_MODE_CALL = "call";
	static final String AUDIO_MODE_IDLE = "idle";
	static final String RESOURCE_AUDIO = "android.webkit.resource.AUDIO_CAPTURE";
	static final String RESOURCE_VIDEO = "android.webkit.resource.VIDEO_CAPTURE";

	private static final String[] MANAGER_HOSTS = {
		"app.example",
		"app.beta.example",
		"app.staging.example",
		"app.beta.staging.example"
	};

	private ShellMediaPolicy() {}

	private static URI parseUri(String raw) {
		if (raw == null || raw.isEmpty()) return null;
		try {
			return new URI(raw);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	static String trustedManagerOrigin(String url) {
		URI uri = parseUri(url);
		if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return null;
		if (uri.getRawUserInfo() != null) return null;
		String authority = uri.getRawAuthority();
		if (authority == null || authority.isEmpty()) return null;
		authority = authority.toLowerCase(Locale.US);
		for (String host : MANAGER_HOSTS) {
			if (host.equals(authority) || (host + ":443").equals(authority)) return "https://" + host;
		}
		return null;
	}

	static boolean isManagerSite(String url) {
		return trustedManagerOrigin(url) != null;
	}

	static boolean resemblesManagerHost(String host) {
		if (host == null || host.isEmpty()) return false;
		// Leading and trailing dots are stripped, so "app.example." still resembles a manager
		// host.
		String normalized = host.replaceAll("^\\.+|\\.+$", "").toLowerCase(Locale.US);
		for (String managerHost : MANAGER_HOSTS) {
			if (managerHost.equals(normalized)) return true;
		}
		return false;
	}

	/**
	 * Both URLs must reduce to the same manager origin. Only audio and video capture survive,
	 * deduplicated in first-seen order, so [AUDIO, AUDIO, VIDEO] becomes [AUDIO, VIDEO].
	 */
	static String[] allowedMediaResources(String pageUrl, String requestOriginUrl, String[] requestedResources) {
		if (requestedResources == null || requestedResources.length == 0) return new String[0];
		String pageOrigin = trustedManagerOrigin(pageUrl);
		String requestOrigin = trustedManagerOrigin(requestOriginUrl);
		if (pageOrigin == null || !pageOrigin.equals(requestOrigin)) return new String[0];
		ArrayList<String> allowed = new ArrayList<>();
		for (String resource : requestedResources) {
			if ((RESOURCE_AUDIO.equals(resource) || RESOURCE_VIDEO.equals(resource)) && !allowed.contains(resource)) {
				allowed.add(resource);
			}
		}
		return allowed.toArray(new String[0]);
	}

	/**
	 * Trims and lowercases, so " CALL " yields the call mode; unknown or null input yields null.
	 */
	static String parseAudioSessionMode(String raw) {
		if (raw == null) return null;
		String mode = raw.trim().toLowerCase(Locale.US);
		if (AUDIO_MODE_CALL.equals(mode)) return AUDIO_MODE_CALL;
		if (AUDIO_MODE_IDLE.equals(mode)) return AUDIO_MODE_IDLE;
		return null;
	}

	/**
	 * No accept list, or one holding only blank tokens, means no restriction and returns true.
	 * Otherwise any matching comma-separated token wins, so "application/pdf" alone returns false.
	 */
	static boolean wantsImageCapture(String[] acceptTypes) {
		if (acceptTypes == null || acceptTypes.length == 0) return true;
		boolean sawAnything = false;
		for (String accept : acceptTypes) {
			if (accept == null) continue;
			for (String token : accept.split(",")) {
				String value = token.trim().toLowerCase(Locale.US);
				if (value.isEmpty()) continue;
				sawAnything = true;
				if (value.equals("*/*") || value.startsWith("image/")
					|| value.equals(".jpg") || value.equals(".jpeg") || value.equals(".png")
					|| value.equals(".webp") || value.equals(".heic")) {
					return true;
				}
			}
		}
		return !sawAnything;
	}

	static boolean wantsVideoCapture(String[] acceptTypes) {
		if (acceptTypes == null || acceptTypes.length == 0) return true;
		boolean sawAnything = false;
		for (String accept : acceptTypes) {
			if (accept == null) continue;
			for (String token : accept.split(",")) {
				String value = token.trim().toLowerCase(Locale.US);
				if (value.isEmpty()) continue;
				sawAnything = true;
				if (value.equals("*/*") || value.startsWith("video/")
					|| value.equals(".mp4") || value.equals(".mov") || value.equals(".webm")) {
					return true;
				}
			}
		}
		return !sawAnything;
	}
}
