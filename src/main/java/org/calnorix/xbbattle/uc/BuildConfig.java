package org.calnorix.xbbattle.uc;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
