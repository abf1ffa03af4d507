package cn.uc.gamesdk;

/**
 * SDK 界面风格.
 */
public enum UCUIStyle {
    /**
     * STANDARD is the only style defined here.
     */
    STANDARD
}
