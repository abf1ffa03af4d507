/*
 * Enum with two constants, portrait and landscape, naming the game's screen orientation.
 */
package cn.uc.gamesdk;

/**
 * 游戏屏幕方向.
 */
public enum UCOrientation {
    PORTRAIT, LANDSCAPE
}
