/*
 * Static holder for the game-supplied IGameUserLogin and IUCBindGuest implementations, plus a
 * public enabled flag. Each setter overwrites the stored value, and the getters return null until
 * something is set.
 */
package cn.uc.gamesdk.core;

import cn.uc.gamesdk.IGameUserLogin;
import cn.uc.gamesdk.IUCBindGuest;

public class UserLoginRegistry {
    public static boolean enabled;
    private static IGameUserLogin userLoginListener;
    private static IUCBindGuest bindGuestListener;

    public static IGameUserLogin getUserLogin(){
        return userLoginListener;
    }

    public static void setUserLogin(IGameUserLogin userLogin){
        userLoginListener = userLogin;
    }

    public static void setBindGuest(IUCBindGuest bindGuest){
        bindGuestListener = bindGuest;
    }

    public static IUCBindGuest getBindGuest(){
        return bindGuestListener;
    }
}
