/*
 * Reads the channel parameter asset file, where each line is passed through TextUtils.format and
 * Md5Util.decode and then split into key and value at its first '='. readParam loads all entries
 * once into a static map that backs getChannelId, whereas getParamsWithPrefix re-reads the file on
 * every call. savePackFileMd5 stores a digest of the raw file in LoginCache, and isPackFileChanged
 * compares the current digest with that stored one, so it reports a change until a digest has been
 * saved.
 */
package cn.uc.gamesdk.pack;

import android.content.Context;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.util.IoUtils;
import cn.uc.gamesdk.util.codec.Md5Util;
import cn.uc.gamesdk.util.codec.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * <p>读取打包渠道参数文件（key=value 格式）</p>
 */
public class PackFileHelper {
	
	private static final String LOG_TAG = "PackParamIni";
	/** 打包渠道标识*/
	private static String INI_FILE_NAME = "UCGameConfig.ini";
	/** 打包渠道文件键值对参数缓存 */
	private static HashMap<String,String> paramCache = null;
	
	/**
	 * 读入渠道id号
	 * @param ctx 上下文环境
	 * @return
	 */
	public static String getChannelId(Context ctx) {
		// Fallback used when the parameter is missing or empty; readParam returns "" for a missing
		// key, which the length check catches.
		String channelId = "JY_2";
		String channel = readParam(ctx, "channelId");
		if (channel != null && channel.length() > 0) {
			channelId = channel;
		}
		return channelId;
	}
	
/**
	 * 读取打包信息key-value信息
	 * @param ctx
	 * @param key
	 * @return
	 */
	private static String readParam(Context ctx, String key) {
		// The check is not synchronized, and the map is assigned before parsing, so a read that
		// fails leaves an empty or partial map that later calls reuse without reloading.
		if (paramCache == null) {
			// 缓存还未加载，重新加载
			// 解析数据
			InputStream iniInput = null;
			InputStreamReader inputReader = null;
			BufferedReader buffReader = null;
			paramCache = new HashMap<String, String>();
			try {
				iniInput = ctx.getAssets().open(INI_FILE_NAME);
				inputReader = new InputStreamReader(iniInput);
				buffReader = new BufferedReader(inputReader, 1024);
				String line = null;
				while ((line = buffReader.readLine()) != null) {
					line = TextUtils.format(line);
					// The limit of 2 keeps later '=' in the value: "a=b=c" gives key "a" and value
					// "b=c"; a line without '=' gives one element and is skipped.
					String[] keyValue = Md5Util.decode(line).split("=", 2);
					// 有效的打包参数进行记录
					if (2 == keyValue.length) {
						// The first occurrence of a duplicate key wins.
						if(!paramCache.containsKey(keyValue[0])){
							paramCache.put(keyValue[0], keyValue[1]);
						}
					}
				}
			} catch (IOException e) {
				Logger.warn(LOG_TAG, "getPackParam", "\u89e3\u6790\u6253\u5305\u6e20\u9053\u53c2\u6570\u4fe1\u606f\u9519\u8bef");
			} catch (Exception e) {
				Logger.error(LOG_TAG, "getPackParam", "parse json or int problem", "\u89e3\u6790\u6253\u5305\u6e20\u9053\u53c2\u6570\u4fe1\u606f\u9519\u8bef");
			} finally {
				IoUtils.closeQuietly(buffReader);
				IoUtils.closeQuietly(iniInput);
			}
		}
		// Never returns null: an absent key maps to "".
		return paramCache.get(key) != null ?  paramCache.get(key) : "";
	}
	
/**
	 * ini文件读取key-value信息<br>
	 * 配置文件读关键参数“key=value”数据到HashMap中
	 * @param prefix 参数键前缀
	 * @return map 打包渠道参数 无则map为空
	 */
	public static HashMap<String, String> getParamsWithPrefix(String prefix) {
		// 解析数据
		InputStream iniInput = null;
		InputStreamReader inputReader = null;
		BufferedReader buffReader = null;
		HashMap<String, String> packParamsHashMapWithKeyPrefix = new HashMap<String, String>();
		try {
			// Uses the context held by AppContext rather than a parameter, so AppContext must
			// already have one.
			Context ctx = AppContext.getContext();
			iniInput = ctx.getAssets().open(INI_FILE_NAME);
			inputReader = new InputStreamReader(iniInput);
			buffReader = new BufferedReader(inputReader, 1024);
			String line = null;
			while ((line = buffReader.readLine()) != null) {
					line = TextUtils.format(line);
					String[] keyValue = Md5Util.decode(line).split("=", 2);
					// 有效的打包参数进行记录
					if (2 == keyValue.length) {
						// Only keys starting with prefix are kept, first occurrence winning; with
						// prefix "ext_", a second "ext_a" line logs a warning and any non-matching
						// key logs at info level.
						if(!packParamsHashMapWithKeyPrefix.containsKey(keyValue[0]) && keyValue[0].startsWith(prefix)){
							packParamsHashMapWithKeyPrefix.put(keyValue[0], keyValue[1]);
						}else if(packParamsHashMapWithKeyPrefix.containsKey(keyValue[0])){
							Logger.warn(LOG_TAG, "getPackParamsWithKeyPrefix", 
									"\u6253\u5305\u6e20\u9053\u53c2\u6570\u5b58\u5728\u76f8\u540c\u7684\u53c2\u6570");
						}else{
							Logger.info(LOG_TAG, "getPackParamsWithKeyPrefix", 
									"\u6253\u5305\u6e20\u9053\u53c2\u6570\u4e0d\u5b58\u5728\u6269\u5c55\u53c2\u6570");
						}
					}
			}
		} catch (IOException e) {
			Logger.warn(LOG_TAG, "getPackParamsWithKeyPrefix", 
					"\u89e3\u6790\u6253\u5305\u6e20\u9053\u53c2\u6570\u4fe1\u606f\u9519\u8bef\uff1a"+e.getMessage());
		} catch (Exception e) {
			Logger.error(LOG_TAG, "getPackParamsWithKeyPrefix", 
					"parse json or int problem", "\u89e3\u6790\u6253\u5305\u6e20\u9053\u53c2\u6570\u4fe1\u606f\u9519\u8bef\uff1a"+e.getMessage());
		} finally {
			IoUtils.closeQuietly(buffReader);
			IoUtils.closeQuietly(iniInput);
		}
		// Never null; empty or partial when reading fails.
		return packParamsHashMapWithKeyPrefix;
	}
	public static void savePackFileMd5() {
		// 保存最新的packfileMd5
		InputStream iniInput = null;
		Context ctx = AppContext.getContext();
		try {
			iniInput = ctx.getAssets().open(INI_FILE_NAME);
		} catch (IOException e) {
			Logger.warn(LOG_TAG, "savePackFileMd5", "\u6253\u5305\u6e20\u9053\u6587\u4ef6\u8bfb\u53d6\u5f02\u5e38\uff1a"
					+ e.getMessage());
		}
		// Digests the raw file stream, not the decoded lines.
		String newPackfileMd5 = Md5Util.getStreamMd5(iniInput);
		IoUtils.closeQuietly(iniInput);
		// A null digest leaves the previously stored value untouched.
		if (newPackfileMd5 != null) {
			LoginCache.setPackFileMd5(newPackfileMd5);
		}
	}
	/**
	 * 判断打包渠道文件是否有变化
	 * @param ctx
	 * @return
	 */
	public static boolean isPackFileChanged(Context ctx) {

		String newPackfileMd5 = null;
		InputStream iniInput = null;
		try {
			iniInput = ctx.getAssets().open(INI_FILE_NAME);
			newPackfileMd5 = Md5Util.getStreamMd5(iniInput);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(iniInput);
		}

		String localPackfileMd5 = LoginCache.getPackFileMd5();
		// A missing stored digest and an unreadable file (null new digest) both count as a change.
		if (localPackfileMd5!=null && localPackfileMd5.equals(newPackfileMd5)) {
			return false;
		} else {
			return true;
		}
	}
}
