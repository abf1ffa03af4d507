/*
 * Fetches the SDK's system configuration from the server, applies it to shared static settings and
 * keeps an encoded copy on disk for later startups. requestSystemConfig posts the request. On
 * success, parseSystemConfig hands the response data to writeConfigToFile and applySystemConfig.
 * The apply step sets client limits, hosts, trusted domains, log upload, app cache policy and the
 * si value, in that order. loadLocalConfig replays the same apply step from the saved file, or
 * from the bundled asset when the saved file's MD5 no longer matches the one recorded in
 * LoginCache. configState, pendingCallback and configLock are shared across threads so that
 * waitForSystemConfig can block until a request started by requestSystemConfigAsync finishes.
 */
package cn.uc.gamesdk.config;

import cn.uc.gamesdk.bridge.TrustDomain;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.pack.PackFileHelper;
import cn.uc.gamesdk.resource.update.RexUpdateState;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.Callback;
import cn.uc.gamesdk.core.ClientConfigHelper;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.http.ConfigRequester;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.net.model.ConfigRequest;
import cn.uc.gamesdk.util.FileUtil;
import cn.uc.gamesdk.util.IoUtils;
import cn.uc.gamesdk.util.StringUtils;
import cn.uc.gamesdk.util.codec.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemConfigCtrl {
	private static final String LOG_TAG = "SystemConfigCtrl";
	
	/**
	 * configState moves to REQUESTING when requestSystemConfig starts and to DONE when it ends,
	 * whether or not the response succeeded; only REQUESTING is ever tested.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_REQUESTING = 1;
	private static final int STATE_DONE = 2;
	
	private static final String CONFIG_FILE_NAME = "uc_systemConfig.json";
	/**
	 * Built when the class initializes, so AppContext.context must already be set before any
	 * member of this class is touched.
	 */
	private static final String LOCAL_CONFIG_PATH = AppContext.context
			.getFilesDir().getAbsolutePath()
			+ File.separator + CONFIG_FILE_NAME;
	private static final String ASSET_CONFIG_PATH = "ucgamesdk"
			+ File.separator + "config" + File.separator + CONFIG_FILE_NAME;
	
	/**
	 * Read and written by the request thread and by waiting callers; no member sets it back to
	 * IDLE.
	 */
	private static int configState = STATE_IDLE;
	private static Object configLock = new Object();
	/**
	 * Set by waitForSystemConfig, then fired and cleared by the async thread once its request
	 * returns.
	 */
	private static Callback<Boolean> pendingCallback = null;

	/**
	 * Returns true at once when LoginCache already holds an si. If a request is under way, it
	 * parks on configLock until the async thread's callback notifies it, then makes its own
	 * synchronous request if there is still no si. With no request under way, it requests
	 * synchronously. The result is whether an si exists afterwards. Because the method is
	 * synchronized on the class, concurrent callers run one at a time.
	 */
	public static synchronized boolean waitForSystemConfig() {
		if (LoginCache.hasSi()) {
			return true;
		}
		Logger.debug(LOG_TAG, "waitSystemConfigResult", "尚未获得si");

		if (isRequesting()) {
			try {
				Logger.debug(LOG_TAG, "waitSystemConfigResult", "SystemConfig 请求正在进行中");
				// A fresh lock object for each wait, so the callback below notifies the same
				// object this call waits on.
				configLock = new Object();
				pendingCallback = new Callback<Boolean>() {

					@Override
					public void callback(Boolean result) {
						// ignore the result
						synchronized (configLock) {
							configLock.notify();
						}
					}
				};
				synchronized (configLock) {
					// Rechecked while holding the lock, because the request may have finished
					// since the first check. If the state is still REQUESTING here, the callback
					// can only take the lock and notify after wait releases it.
					if (isRequesting()) {
						configLock.wait();
					}
				}
				
				// The awaited request may have failed or returned no si, so one more attempt is
				// made on this thread.
				if (!LoginCache.hasSi()) {
					requestSystemConfig();
				}
			} catch (Exception e) {
				Logger.exceptionAtLevel(LOG_TAG, "waitSystemConfigResult",
						"SDK INNER API call error", e.getMessage(), e,
						Logger.LEVEL_ERROR);
			}
		} else {
			Logger.debug(LOG_TAG, "waitSystemConfigResult", "没有正在进行的 SystemConfig 请求");
			requestSystemConfig();
		}
		
		// Success is judged only by whether an si exists, not by the response status.
		boolean succ = LoginCache.hasSi();
		Logger.debug(LOG_TAG, "waitSystemConfigResult", "已完成 SystemConfig 请求, isSiApplied=" + succ);
		return succ;
	}

	/**
	 * Runs the request on a named background thread, then fires any callback a waiting caller
	 * registered, always passing true whatever the outcome.
	 */
	public static void requestSystemConfigAsync() {
		Thread asyncSystemConfigThread = new Thread("asyncSystemConfigThread") {
			public void run() {
				requestSystemConfig();
				if (pendingCallback != null) {
					pendingCallback.callback(true);
					pendingCallback = null;
				}
			}
		};
		asyncSystemConfigThread.start();
	}

	/**
	 * Runs on the calling thread and blocks until ConfigRequester returns a response.
	 */
	public static void requestSystemConfig() {
		configState = STATE_REQUESTING;
		ConfigRequest configData = new ConfigRequest();
		configData.setDebugMode(AppContext.isDebugMode);

		// The changed-pack flag is sent with the request. The pack file MD5 is saved only after a
		// successful response, so a failed request leaves the change to be reported again next
		// time.
		boolean isPackFileChanged = PackFileHelper.isPackFileChanged(AppContext.getContext());
		ConfigResponse resp = ConfigRequester.postJsonString(HostConfig
				.getSiUrl(), "system.config", configData,
				isPackFileChanged);

		if (resp.isSuccess()) {
			if (isPackFileChanged) {
				PackFileHelper.savePackFileMd5();
			}

			parseSystemConfig(resp);
			// Only an update frequency of 0 triggers checkDownload, and only once Rex update state
			// is initialized; any other value is ignored here.
			int initUpdateFreq = resp.getUpdateFreq();
			if (initUpdateFreq == 0) { // 查询更新频率
				if (RexUpdateState.rexInitialized) {
					RexUpdateState.checkDownload(initUpdateFreq, false);
				}
			}
		}

		// Also reached after a failed response, so waiters see the request as finished either way.
		configState = STATE_DONE;
	}

	/**
	 * The file write starts on its own thread while applying continues at once, so the saved file
	 * and its recorded MD5 may lag behind the applied settings. Any exception, including a cast
	 * failure when the data is not a JSONObject, is logged and the config is skipped.
	 */
	private static void parseSystemConfig(ConfigResponse resp) {
		try {
			JSONObject dataJsonObj = (JSONObject) resp.getData();
			writeConfigToFile(dataJsonObj);
			applySystemConfig(dataJsonObj);
		} catch (Exception e) {
			Logger.exception(LOG_TAG, "parseSystemConfig", "json exception", "数据解析错误",
					e);
		}
	}

	/**
	 * When there is no clientConfig key, the whole data object serves as the client config, so
	 * each parser looks in the same object twice. A JSONException in any step, such as a missing
	 * host array, skips every later step, including applySiFromConfig.
	 */
	private static void applySystemConfig(JSONObject dataJsonObj) {
		try {
			if (dataJsonObj == null) {
				Logger.error(LOG_TAG, "setSystemConfig", "SDK INNER API call error",
						"待解析的dataJsonObj对象为空，后续程序的执行，可能会遇到意想不到的问题！");
			} else {
				JSONObject clientConfigJsonObj = dataJsonObj;
				if (dataJsonObj.has("clientConfig")) {
					clientConfigJsonObj = dataJsonObj
							.optJSONObject("clientConfig");
				}
				
				parseClientConfig(clientConfigJsonObj);
				parseHostConfig(dataJsonObj, clientConfigJsonObj);
				parseTrustDomainConfig(dataJsonObj, clientConfigJsonObj);
				parseLogConfig(dataJsonObj, clientConfigJsonObj);
				parseAppCacheConfig(dataJsonObj, clientConfigJsonObj);
				applySiFromConfig(dataJsonObj);
			}
		} catch (Exception e) {
			Logger.exception(LOG_TAG, "setSystemConfig", "json exception", "数据解析错误",
					e);
		}
	}

	/**
	 * Each numeric field is applied only when it is present, parses as an int and is positive.
	 * Zero, negatives or non-numeric text leave the AppContext value unchanged; for example,
	 * "apiLimitCount":"0" keeps the old count.
	 */
	private static void parseClientConfig(JSONObject clientConfigJsonObj) {
		ClientConfigHelper.setConfig(clientConfigJsonObj);
		
		if (clientConfigJsonObj.has("apiLimitPeriod")) {
			// 检查次数的周期时间														
			String apiLimitPeriod = clientConfigJsonObj.optString(
					"apiLimitPeriod", "3");
			try {
				int period = Integer.parseInt(apiLimitPeriod);
				if (period > 0) {
					AppContext.apiLimitPeriod = period;
				}
			} catch (NumberFormatException e) {
				Logger.debug(LOG_TAG, "parseClientConfig", "apiLimitPeriod 参数不合法");
			}
		}
		
		if (clientConfigJsonObj.has("apiLimitCount")) {
			// 周期时间内允许的检查次数
			String apiLimitCount = clientConfigJsonObj
					.optString("apiLimitCount", "3");
			try {
				int count = Integer.parseInt(apiLimitCount);
				if (count > 0) {
					AppContext.apiLimitCount = count;
				}
			} catch (NumberFormatException e) {
				Logger.debug(LOG_TAG, "parseClientConfig", "apiLimitCount 参数不合法");
			}
		}
		
		// 运营平台请求地址
		if (clientConfigJsonObj.has("msg")) {
			// The msg value replaces the message URL as given; the current URL is only the
			// optString fallback.
			String defaultMsgUrl = HostConfig.getMsgUrl();
			HostConfig.setMsgUrl(clientConfigJsonObj.optString(
					"msg", defaultMsgUrl));
		}

		// 浮窗首次显示时间
		if (clientConfigJsonObj.has("firstTipsDispalyTime")) {
			String firstTipsShowTime = clientConfigJsonObj.optString(
					"firstTipsDispalyTime", "" + AppContext.firstTipsDisplayTime);
			try {
				int displayTime = Integer.parseInt(firstTipsShowTime);
				if (displayTime > 0) {
					AppContext.firstTipsDisplayTime = displayTime;
				}
			} catch (NumberFormatException e) {
				Logger.debug(LOG_TAG, "parseClientConfig",
						"firstTipsShowTime 参数不合法");
			}
		}

		// 获取浮窗信息的时间间隔
		if (clientConfigJsonObj.has("getTipsInfoTime")) {
			String getTipsInfoTime = clientConfigJsonObj.optString(
					"getTipsInfoTime", "" + AppContext.tipsInfoInterval);
			try {
				int interval = Integer.parseInt(getTipsInfoTime);
				if (interval > 0) {
					AppContext.tipsInfoInterval = interval;
				}
			} catch (NumberFormatException e) {
				Logger.debug(LOG_TAG, "parseClientConfig",
						"getTipsInfoTime 参数不合法");
			}
		}
		
		// 浮窗显示的频率（两次浮窗弹出的间隔时间）
		if (clientConfigJsonObj.has("tipsShowBlankPeriod")) {
			String tipsShowBlankPeriod = clientConfigJsonObj.optString(
					"tipsShowBlankPeriod", "" + AppContext.tipsShowBlankPeriod);
			try {
				int blankPeriod = Integer.parseInt(tipsShowBlankPeriod);
				if (blankPeriod > 0) {
					AppContext.tipsShowBlankPeriod = blankPeriod;
				}
			} catch (NumberFormatException e) {
				Logger.debug(LOG_TAG, "parseClientConfig",
						"tipsShowBlankPeriod 参数不合法");
			}
		}
	}
	
	/**
	 * A clientConfig host array wins over one in the data object, and in debug mode host_debug
	 * wins over both. A missing host array throws. The scope cache is cleared before refilling, so
	 * the hosts become exactly those listed. An entry without scope or url throws partway through,
	 * leaving only the earlier entries in place.
	 */
	private static void parseHostConfig(JSONObject dataJsonObj,
			JSONObject clientConfigJsonObj) throws JSONException {
		JSONArray hostJsonArr;
		if (clientConfigJsonObj.has("host")) {
			hostJsonArr = clientConfigJsonObj.getJSONArray("host");
		} else {
			hostJsonArr = dataJsonObj.getJSONArray("host");
		}
		if (AppContext.isDebugMode && clientConfigJsonObj.has("host_debug")) {
			Logger.debug(LOG_TAG, "parseHostConfig", "使用hostDebug参数");
			hostJsonArr = clientConfigJsonObj.getJSONArray("host_debug");
		} 
		
		// 根据 system.config 返回值设置 host
		// 根据host数组的长度创建主机列表
		HostConfig.clearScopeHostCache();
		int len = hostJsonArr.length();
		for (int i = 0; i < len; i++) {
			JSONObject hostJsonObj = hostJsonArr.getJSONObject(i);
			HostConfig.putScopeHost(hostJsonObj.getString("scope"), hostJsonObj
					.getString("url"));
		}
	}
	
	/**
	 * Unlike hosts, a missing or non-array trustDomain leaves the current list untouched. An empty
	 * array clears the list.
	 */
	private static void parseTrustDomainConfig(JSONObject dataJsonObj,
			JSONObject clientConfigJsonObj) throws JSONException {
		JSONArray trustDomainJsonArr;
		if (clientConfigJsonObj.has("trustDomain")) {
			trustDomainJsonArr = clientConfigJsonObj.optJSONArray("trustDomain");
		} else {
			trustDomainJsonArr = dataJsonObj.optJSONArray("trustDomain");
		}

		if (trustDomainJsonArr != null) {
			TrustDomain.trustDomainList.clear();
			int len = trustDomainJsonArr.length();
			for (int j = 0; j < len; j++) {
				TrustDomain.trustDomainList.add(trustDomainJsonArr
						.getString(j));
			}
		}
	}
	
	private static void parseLogConfig(JSONObject dataJsonObj,
			JSONObject clientConfigJsonObj) throws JSONException {
		JSONObject logCfg;
		if (clientConfigJsonObj.has("log")) {
			logCfg = clientConfigJsonObj.optJSONObject("log");
		} else {
			logCfg = dataJsonObj.optJSONObject("log");
		}
		Logger.debug(LOG_TAG, "parseLogConfig",
				"logCfg = " + (logCfg != null ? logCfg.toString() : ""));

		// The flag passed is 0 when upload is 0, and otherwise the level. For example,
		// {"upload":1,"level":3} sets flag 3, while an absent log object changes nothing. Size
		// defaults to 10, and startUpload runs only after both values are set.
		if (logCfg != null) {
			int size = logCfg.optInt("size", 10);
			int upload = logCfg.optInt("upload", 1);
			int level = logCfg.optInt("level", 0);
			if (upload == 0) {
				UploadLogCtrl.setLogUploadFlag(upload);
			} else {
				UploadLogCtrl.setLogUploadFlag(level);
			}
			UploadLogCtrl.setLogLimitSize(size);
			UploadLogCtrl.startUpload();
		}
	}
	
	private static void parseAppCacheConfig(JSONObject dataJsonObj,
			JSONObject clientConfigJsonObj) throws JSONException {
		// The policy is applied only when the data object itself has appCache; a clientConfig
		// value overrides it. Either value defaults to 0 when it is not an int.
		if (dataJsonObj.has("appCache")) {
			// 读取系统默认离线缓存策略
			int appCachePolicy = dataJsonObj.optInt("appCache", 0);
			
			// 如有单独配置，取单独配置
			if (clientConfigJsonObj.has("appCache")) {
				appCachePolicy = clientConfigJsonObj.optInt("appCache", 0);
			}
			
			Logger.debug(LOG_TAG, "parseAppCacheConfig", "appCache = "
					+ appCachePolicy);
			LoginCache.setAppCachePolicy(appCachePolicy);

			// 离线缓存策略为1时，清除之前的WebView缓存
			if (appCachePolicy == 1) {
				try {
					WebBridge.clearWebviewCache(AppContext.getContext());
				} catch (Exception e) {
					Logger.error(LOG_TAG, "parseAppCacheConfig",
							"SDK INNER API call error", "清除离线缓存出错");
				}
			}
		}
	}
	
	/**
	 * An si already held in LoginCache is kept; the config fills it only when it is missing and
	 * the new value is non-empty.
	 */
	private static void applySiFromConfig(JSONObject dataJsonObj) {
		if (!LoginCache.hasSi()) {
			String si = dataJsonObj.optString("si", "");
			if (StringUtils.isNotEmpty(si)) {
				LoginCache.setSi(si);
			}
		}
	}

	/**
	 * On null, from an unreadable file or bad JSON, only localConfigLoaded is cleared; nothing
	 * here sets it to true.
	 */
	public static void loadLocalConfig() {
		JSONObject dataJsonObj = readConfigFile();
		if (dataJsonObj != null) {
			applySystemConfig(dataJsonObj);
		} else {
			AppContext.localConfigLoaded = false;
		}
	}

	/**
	 * The bundled asset is read when the saved file is missing or its MD5 differs from the
	 * recorded one; otherwise the saved file is read. The content was stored through
	 * Md5Util.encodeContent and goes through decodeContent before parsing. Any read or parse error
	 * is logged and the method returns null.
	 */
	private static JSONObject readConfigFile() {
		InputStream inputStream = null;
		JSONObject dataJsonObj = null;

		try {
			// 如果文件被修改，读取assets/ucgamesdk/config/uc_systemConfig.json
			// 否则，读取/data/data/{package}/files/uc_systemConfig.json
			if (isConfigFileModified()) {
				inputStream = AppContext.openAsset(ASSET_CONFIG_PATH);
			} else {
				inputStream = new FileInputStream(new File(LOCAL_CONFIG_PATH));
			}
			if (inputStream != null) {
				String configContent = Md5Util.decodeContent(IoUtils
						.readString(inputStream));
				dataJsonObj = new JSONObject(configContent);
			}
		} catch (FileNotFoundException e) {
			Logger.debug(LOG_TAG, "readLoaclFile", e.getMessage());
		} catch (IOException e) {
			Logger.debug(LOG_TAG, "readLoaclFile", e.getMessage());
		} catch (JSONException e) {
			Logger.debug(LOG_TAG, "readLoaclFile", e.getMessage());
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Logger.debug(LOG_TAG, "readLoaclFile", "关闭文件流时出现异常");
			}
		}

		return dataJsonObj;
	}

	/**
	 * Starts as modified, so a missing or unopenable file counts as changed; only a matching MD5
	 * clears the flag.
	 */
	private static boolean isConfigFileModified() {
		boolean modified = true;
		File localFile = new File(LOCAL_CONFIG_PATH);
		if (localFile.exists()) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(localFile);
				// 获取本地文件的md5值
				String newMd5 = Md5Util.getStreamMd5(fileInputStream);
				String localMd5 = LoginCache.getSystemConfigMd5();
				if (StringUtils.equals(newMd5, localMd5)) {
					modified = false;
				}
			} catch (FileNotFoundException e) {
				Logger.debug(LOG_TAG, "isFileModified", LOCAL_CONFIG_PATH + "文件不存在");
			} finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e) {
					Logger.debug(LOG_TAG, "isFileModified", "关闭文件流时出现异常");
				}
			}
		}
		return modified;
	}

	/**
	 * Writes the encoded JSON, then records the MD5 of the file as it sits on disk, which
	 * isConfigFileModified later compares against. Each call starts a new thread, so overlapping
	 * calls run in no fixed order.
	 */
	public static void writeConfigToFile(final JSONObject dataJson) {
		new Thread("writeToLocalFile") {
			public void run() {
				FileUtil.writeFile(LOCAL_CONFIG_PATH, Md5Util.encodeContent(dataJson.toString()));
				
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(new File(LOCAL_CONFIG_PATH));
					//获取本地文件的md5值
					String md5 = Md5Util.getStreamMd5(fileInputStream);
					LoginCache.setSystemConfigMd5(md5);
				} catch (FileNotFoundException e) {
					Logger.debug(LOG_TAG, "writeToLocalFile", LOCAL_CONFIG_PATH + "文件不存在");
				} finally {
					try {
						if (fileInputStream != null) {
							fileInputStream.close();
						}
					} catch (IOException e) {
						Logger.debug(LOG_TAG, "writeToLocalFile", "关闭文件流时出现异常");
					}
				}
			}
		}.start();
	}
	
	/**
	 * Only REQUESTING counts; both IDLE and DONE read as not requesting.
	 */
	private static boolean isRequesting() {
		return configState == STATE_REQUESTING;
	}
}
