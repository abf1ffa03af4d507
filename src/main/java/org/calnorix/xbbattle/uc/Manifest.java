/*
 * Exposes the app's JPush message permission name as a constant string.
 */
package org.calnorix.xbbattle.uc;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="org.calnorix.xbbattle.uc.permission.JPUSH_MESSAGE";
    }
}
