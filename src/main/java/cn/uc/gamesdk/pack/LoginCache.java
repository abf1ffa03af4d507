/*
 * Stores SDK state (SI, login account, channel id, update times, orientation, file digests and
 * more) in one private SharedPreferences file that is opened lazily from AppContext's context.
 * Every key has a getter and a setter; each accessor calls initPrefs on demand, getters fall back
 * to a default when no context exists yet, and setters write through prefs and commit
 * synchronously. The file can only be opened once AppContext holds a context; until then getters
 * keep returning defaults and getEditor returns null.
 */
package cn.uc.gamesdk.pack;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.uc.gamesdk.core.AppContext;

/**
 * 登入缓存
 */

public class LoginCache {
	private static final String LOG_TAG = "SdkPreference";

	// ---------------封装keyname---------------//
	// 上次更新的时间
	private static final String KEY_REX_LAST_UPDATE = "cn.uc.gamesdk.rex.lastupdatetime"; // xplat
																				// rex
																				// last
																				// update
																				// time
	// 是否正在更新中
	private static final String KEY_REX_DOWNLOADING = "cn.uc.gamesdk.rex.isdownloading"; // xplat
																				// rex
																				// is
																				// downloading
	// 文件名
	private static final String PREF_NAME = "cn.uc.gamesdk.pref"; // xplat
																	// setting
																	// preference
	// 认证返回的结果
	private static final String KEY_CMCC_LOGIN_RESULT = "cn.uc.gamesdk.cmcc.pay.loginresult";
	// 认证时间
	private static final String KEY_CMCC_AUTH_TIME = "cn.uc.gamesdk.cmcc.download.authentication.time"; // xplay
																								// setting
																								// authencation
																								// time
	// 登入接口被调用后，返回的si串
	private static final String KEY_SI = "cn.uc.gamesdk.si"; // xplat setting si
	// App缓存策略
	private static final String KEY_APP_CACHE_POLICY = "cn.uc.gamesdk.appcachepolicy"; // xplat
																			// app
																			// cache
																			// policy
	
	/** 资源工程目录大小 */
	private static final String KEY_REX_PROJ_DIR_SIZE = "cn.uc.gamesdk.lastrexprojdirsize";
	// 游戏用户的账号类型
	private static final String KEY_USER_ACCOUNT_TYPE = "cn.uc.gamesdk.useraccounttype";
	// 默认的RexContainer中的Package的打包时间
	private static final String KEY_DEFAULT_PACK_TIME = "cn.uc.gamesdk.rexDefaultPackageLastPackTime";
	// 游戏打包时配置的参数配置
	private static final String KEY_REX_CONFIG_OPTION = "cn.uc.gamesdk.rexconfigoption";
	
	// 游戏启动时开关屏转屏方式
	private static final String KEY_ORIENT = "cn.uc.gamesdk.orient";
	
	/**
	 * Key strings name entries in the PREF_NAME file; renaming one makes values already saved
	 * under the old string unreachable.
	 */
	private static final String KEY_CHANNEL_ID = "cn.uc.gamesdk.channelid";
	/** 打包渠道文件md5 */
	private static final String KEY_PACKFILE_MD5 = "cn.uc.gamesdk.setting.packfile.md5";
	/**  上次登录的账号 */
	private static final String KEY_LAST_LOGIN_ACCOUNT = "cn.uc.gamesdk.lastLoginUCAccount";
	/**  系统配置文件md5 */
	private static final String KEY_SYSTEM_CONFIG_MD5 = "cn.uc.gamesdk.systemConfigFile.MD5";
	
	
	/**
	 * app创建完成后使用
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Synchronized so racing first callers create a single instance; with no context yet, prefs
	 * stays null and the next accessor tries again.
	 */
	private static synchronized void initPrefs() {

		if (prefs == null && AppContext.getContext()!=null) {
			// The instance is kept for the life of the process and shared by every accessor below.
			prefs = AppContext.getContext().getSharedPreferences(PREF_NAME,
					Context.MODE_PRIVATE); //仅本应用可读写
		}

	}

	/**
	 * 是否正在Xplat更新
	 */
	public static boolean isRexDownloading() {
		// This unsynchronized check is only a fast path; initPrefs repeats it under the class
		// lock.
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			return prefs.getBoolean(KEY_REX_DOWNLOADING, false);
		}
		return false;
	}

	/**
	 * 是否正在Xplat更新
	 * @param downloading
	 */
	public static synchronized void setRexDownloading(boolean downloading) {
		if (prefs == null) {
			initPrefs();
		}
		// Setters, unlike getters, use prefs without a null check, so they rely on AppContext
		// already holding a context.
		Editor settings = prefs.edit();
		settings.putBoolean(KEY_REX_DOWNLOADING, downloading);
		// commit writes to disk before returning, so the caller blocks on I/O; its boolean result
		// is not checked.
		settings.commit();
	}

	
	/**
	 * 上次默认RexContainer中Package的打包时间
	 */
	public static String getDefaultPackTime() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// A missing key gives "" while a missing context gives null, so callers can tell the
			// two cases apart.
			return prefs.getString(KEY_DEFAULT_PACK_TIME, "");
		}
		return null;
	}

	/**
	 * 上次默认RexContainer中Package的打包时间
	 */
	public static synchronized void setDefaultPackTime(String packTime) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putString(KEY_DEFAULT_PACK_TIME, packTime);
		settings.commit();
	}

	/**
	 * 上次更新时间
	 * @return
	 */
	public static long getRexLastUpdateTime() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// 0 means no update time was recorded, both for a missing key and for a missing
			// context.
			return prefs.getLong(KEY_REX_LAST_UPDATE, 0);
		}
		return 0;
	}

	/**
	 * 某一时刻更新过Rex文件
	 * @param updateTime
	 */
	public static synchronized void setRexLastUpdateTime(long updateTime) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putLong(KEY_REX_LAST_UPDATE, updateTime);
		settings.commit();
	}

	/**
	 * 获取共享保存信息的编辑器
	 * @return SharePreferences.Editor
	 */
	public static Editor getEditor() {
		// Unlike the other accessors this does not call initPrefs, so it returns null until some
		// earlier call has opened the file; the caller must commit the returned editor itself.
		if (prefs == null) {
			return null;
		}
		return prefs.edit();
	}

	/**
	 * 移动认证时间更新
	 * @param authTime
	 */
	public static synchronized void setCmccAuthTime(long authTime) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		// Stored as a long; getCmccAuthTime returns 0 when the entry is absent.
		settings.putLong(KEY_CMCC_AUTH_TIME, authTime);
		settings.commit();
	}

	/**
	 * 移动登入认证时间
	 * @return
	 */
	public static long getCmccAuthTime() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			return prefs.getLong(KEY_CMCC_AUTH_TIME, 0);
		}
		return 0;
	}

	/**
	 * 移动登入认证的结果
	 * @param loginResult
	 */
	public static synchronized void setCmccLoginResult(String loginResult) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putString(KEY_CMCC_LOGIN_RESULT, loginResult);
		settings.commit();
	}

	/**
	 * 移动登入认证的结果
	 * @return
	 */
	public static String getCmccLoginResult() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			return prefs.getString(KEY_CMCC_LOGIN_RESULT, null);
		}
		return null;
	}

	/**
	 * 是否已经缓存了用户的SI信息
	 * @return
	 */
	public static boolean hasSi() {
		// True for any stored string, including an empty one; setSi(null) removes the key, since
		// SharedPreferences treats putString(key, null) as remove, so hasSi turns false again.
		String si = getSi();
		if (si != null) {
			return true;
		}
		return false;
	}

	/**
	 * 保存用户的SI信息
	 * @param si
	 */
	public static synchronized void setSi(String si) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putString(KEY_SI, si);
		settings.commit();
	}

	/**
	 * 获取缓存的用户SI信息
	 * @return
	 */
	public static String getSi() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			return prefs.getString(KEY_SI, null);
		}
		return null;
	}

	/**
	 * 用户登入的账号类型
	 * @param accountType
	 */
	public static synchronized void setUserAccountType(int accountType) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putInt(KEY_USER_ACCOUNT_TYPE, accountType);
		settings.commit();
	}

	/**
	 * 用户登入的账号类型
	 */
	public static int getUserAccountType() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// 0 is returned both when no type was saved and when no context exists.
			return prefs.getInt(KEY_USER_ACCOUNT_TYPE, 0);
		}
		return 0;
	}

	/**
	 * 设置app缓存策略
	 * 
	 * @param appCachePolicy
	 */
	public static void setAppCachePolicy(int appCachePolicy) {
		// Not synchronized, unlike most setters here; it writes only its own key.
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putInt(KEY_APP_CACHE_POLICY, appCachePolicy);
		settings.commit();
	}

	/**
	 * 获取app缓存策略
	 * 
	 * @return (app缓存策略)
	 */
	public static int getAppCachePolicy() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			return prefs.getInt(KEY_APP_CACHE_POLICY, 0);
		}
		return 0;
	}
	//-------------------------------------------------------------
	
	/**
	 * 设置最近的Rex资源工程的尺寸大小<br>
	 * @param rexProjDirSize
	 * (xplat)
	 */
	public static void setRexProjDirSize(long rexProjDirSize) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		// From this commit on, hasRexProjDirSize returns true.
		settings.putLong(KEY_REX_PROJ_DIR_SIZE, rexProjDirSize);
		settings.commit();
	}
	
	/**
	 * 获取最近的Rex资源工程的尺寸大小<br>
	 * (xplat)
	 */
	public static long getRexProjDirSize() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			return prefs.getLong(KEY_REX_PROJ_DIR_SIZE, 0);
		}
		return 0;
		
	}
	
	/**
	 * 是否有Rex资源工程的尺寸大小记录<br>
	 * (xplat)
	 */
	public static boolean hasRexProjDirSize() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// contains tells a never-recorded size apart from a stored 0, which getRexProjDirSize
			// cannot do.
			return prefs.contains(KEY_REX_PROJ_DIR_SIZE);
		}
		return false;
	}
	
	/**
	 * 设置渠道ID值
	 */
	public static synchronized void setChannelId(String value) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putString(KEY_CHANNEL_ID, value);
		settings.commit();
	}

	/**
	 * 获得渠道ID号 无缓存时为null，无法读取时为""
	 */
	public static String getChannelId() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// A missing key yields null, whereas the no-context branch below yields "", as the
			// javadoc states.
			return prefs.getString(KEY_CHANNEL_ID, null);
		}
		return "";
	}
	
	
	  /** 设置游戏的配置项（参数配置） */
	public static synchronized void setRexConfigOption(String value){
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putString(KEY_REX_CONFIG_OPTION, value);
		settings.commit();
	}
	/** 获取游戏的配置项（参数配置） */
	public static String getRexConfigOption(){
		if(prefs == null){
			initPrefs();
		}
		if(prefs != null){
			// Same split as getChannelId: null for a missing key, "" when no context exists.
			return prefs.getString(KEY_REX_CONFIG_OPTION, null);
		}
		return "";
	}
	
	//------------脚本屏幕转屏KEY--------------
	/** 缓存游戏启动时转屏 */
	public static void setOrient(String val) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putString(KEY_ORIENT, val);
		// Storing null removes the key, so hasOrient becomes false again.
		settings.commit();
	}
	
	/** 是否缓存游戏启动转屏 */
	public static boolean hasOrient() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// Lets callers tell a stored orientation from the "P" default that getOrient returns.
			return prefs.contains(KEY_ORIENT);
		}
		return false;
	}
	/**
	 * 获取游戏启动转屏缓存 默认竖屏
	 * @return 	 P - 竖屏
	 */
	public static String getOrient() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// "P" is the default both for a missing key and for a missing context.
			return prefs.getString(KEY_ORIENT, "P");
		}
		return "P";
	}
	
	/**
	 * 设置游戏配置文件MD5值
	 */
	public static synchronized void setPackFileMd5(String value) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putString(KEY_PACKFILE_MD5, value);
		// PackFileHelper.savePackFileMd5 writes here after digesting the asset file.
		settings.commit();
	}
	/**
	 * 获取游戏配置文件MD5值,没有则默认为null
	 * @return
	 */
	public static String getPackFileMd5() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// A null here makes PackFileHelper.isPackFileChanged report a change.
			return prefs.getString(KEY_PACKFILE_MD5, null);
		}
		return null;
	}
	
	
	/**
	 * 设置上次登录的账号
	 */
	public static synchronized void setLastLoginAccount(String value) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putString(KEY_LAST_LOGIN_ACCOUNT, value);
		settings.commit();
	}
	/**
	 * 获取上次登录的账号,没有则默认为null
	 * @return
	 */
	public static String getLastLoginAccount() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// null when no account was ever saved or the context is missing.
			return prefs.getString(KEY_LAST_LOGIN_ACCOUNT, null);
		}
		return null;
	}
	
	
	/**
	 * 设置系统文件配置文件MD5值
	 */
	public static synchronized void setSystemConfigMd5(String value) {
		if (prefs == null) {
			initPrefs();
		}
		Editor settings = prefs.edit();
		settings.putString(KEY_SYSTEM_CONFIG_MD5, value);
		settings.commit();
	}
	/**
	 * 获取系统文件配置文件MD5值,没有则默认为null
	 * @return
	 */
	public static String getSystemConfigMd5() {
		if (prefs == null) {
			initPrefs();
		}
		if (prefs != null) {
			// null until setSystemConfigMd5 has stored a value.
			return prefs.getString(KEY_SYSTEM_CONFIG_MD5, null);
		}
		return null;
	}
}
