/*
 * The shell capabilities that both clients honour, and the script that tells a manager page which
 * of them it has. A capability that is off makes the clients ignore its command or request.
 */
package ai.belterel.manager;

final class ShellCaps {
	private final boolean audioSession;
	private final boolean openSettings;
	private final boolean mediaAutoGrant;
	private final boolean cameraChooser;

	ShellCaps(boolean audioSession, boolean openSettings, boolean mediaAutoGrant, boolean cameraChooser) {
		this.audioSession = audioSession;
		this.openSettings = openSettings;
		this.mediaAutoGrant = mediaAutoGrant;
		this.cameraChooser = cameraChooser;
	}

	boolean isAudioSessionEnabled() {
		return audioSession;
	}

	boolean isOpenSettingsEnabled() {
		return openSettings;
	}

	boolean isMediaAutoGrantEnabled() {
		return mediaAutoGrant;
	}

	boolean isCameraChooserEnabled() {
		return cameraChooser;
	}

	String injectionScript() {
		return "window.managerShellCaps = {audioSession: " + audioSession + ", openSettings: " + openSettings
			+ ", mediaAutoGrant: " + mediaAutoGrant + ", cameraChooser: " + cameraChooser + "};";
	}
}
