package cn.uc.gamesdk.alipay;

import cn.uc.gamesdk.log.Logger;

/**
 * File helpers of the payment plugin: sets the access mode of a downloaded file, so that the
 * package installer can read an apk kept in the app's own cache dir.
 */
public class FileModeHelper {

	private static final String TAG = "FileModeHelper";

	/**
	 * Runs chmod on the file, e.g. setFileMode("644", path).
	 * @param mode octal mode, as chmod takes it
	 * @param path the file
	 */
	public static void setFileMode(String mode, String path) {
		try {
			// The array form passes mode and path as separate arguments, so a path with spaces
			// needs no quoting.
			Process process = Runtime.getRuntime().exec(new String[] { "chmod", mode, path });
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				Logger.warn(TAG, "setFileMode", "chmod " + mode + " " + path + " exit " + exitCode);
			}
		} catch (Exception e) {
			// Failures are only logged; the caller gets no signal whether the mode changed.
			Logger.error(TAG, "setFileMode", "chmod " + mode + " " + path, e);
		}
	}
}
