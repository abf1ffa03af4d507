/*
 * Handles account login, registration and session upkeep for the SDK, keeping session state in
 * static AppContext fields and login history in the DAO tables. Login and registration posts go
 * out through ConfigRequester, and the JSON reply is parsed into AppContext and the history
 * records; loginChecked and register first wait for system config. Each successful login path ends
 * in scheduleSidRefresh, which keeps a single static Timer that checks the sid every minute and
 * calls refreshLogin once the sid is within 15 minutes of its timeout. If the server reports the
 * sid invalid, backgroundLogin re-runs ucidLogin with the saved password. Registration caches its
 * result in static fields, and completeRegisterLogin later turns those into a logged-in session.
 */
package cn.uc.gamesdk.config;

import android.content.Context;

import cn.uc.gamesdk.GameUserLoginResult;
import cn.uc.gamesdk.resource.update.RexUpdateState;
import cn.uc.gamesdk.config.vo.LoginVo;
import cn.uc.gamesdk.config.vo.RegisterVo;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.core.UserLoginRegistry;
import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.datasync.GameUserDao;
import cn.uc.gamesdk.datasync.UcidHistoryDao;
import cn.uc.gamesdk.http.ConfigRequester;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.http.OpenTestStatus;
import cn.uc.gamesdk.http.data.BindVerifyData;
import cn.uc.gamesdk.http.data.ChangePasswordData;
import cn.uc.gamesdk.http.data.RefreshLoginData;
import cn.uc.gamesdk.http.data.SyncHistoryData;
import cn.uc.gamesdk.http.data.UcidLoginData;
import cn.uc.gamesdk.http.data.UcidRegisterData;
import cn.uc.gamesdk.http.data.VerifyAlphaData;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.GameUserHistory;
import cn.uc.gamesdk.model.LoginRecord;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.util.JsonUtil;
import cn.uc.gamesdk.util.StringUtils;
import cn.uc.gamesdk.util.net.AppInfoUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录逻辑类
 */
public class LoginCtrl {
	public static final String LOG_TAG = "LoginCtrl";

	// 登录类型、登录方式常量
	public static final int LOGIN_TYPE_GAME = 1;

	/**
	 * Login mode that backgroundLogin writes into the cached LoginVo before re-running ucidLogin,
	 * so the server can tell a silent re-login apart.
	 */
	public static final int LOGIN_MODE_BACKGROUND = 2;

	// 注册登录后保存待完成的登录数据
	static private int registeredUcid;
	/**
	 * These registered* fields are written only by a successful register and read by
	 * completeRegisterLogin; before that they hold Java defaults, and a null registeredSid makes
	 * scheduleSidRefresh return without starting a timer.
	 */
	static private String registeredGameName;
	static private String registeredSid;
	static private int registeredTimeout;
	static private int registeredIsAlpha;
	static private String registeredPassword;

	/**
	 * 最后一次sid刷新成功时间
	 */
	private static long lastSidRefreshTime = 0l;

	/**
	 * sid刷新定时器
	 */
	private static Timer refreshTimer = null;

	/**
	 * 后台登录失败标志
	 */
	private static boolean backgroundLoginFailed = false;

	/**
	 * 协议错误标志
	 */
	private static boolean protocolErrorReported = false;

	/**
	 * 用户登录。
	 *
	 * @param loginVo
	 *            登录数据
	 * @return 登录结果
	 */
	public static ConfigResponse login(LoginVo loginVo) {
		// Always runs the business callback on success, unlike loginByPassword.
		return loginChecked(loginVo, true);
	}



	/**
	 * 用户名密码登录（优加账号登录，记住密码，不执行回调）。
	 * @param ucAccount
	 *            账号
	 * @param passwd
	 *            密码
	 * @return 登录结果
	 */
	public static ConfigResponse loginByPassword(String ucAccount,
												 String passwd) {
		// 发起登录
		LoginVo loginVo = new LoginVo();
		// Type 0 makes dispatchLogin route to ucidLogin; rememberPassword true means ucidLogin
		// stores the typed password in the history record.
		loginVo.setLoginType(0);
		loginVo.setAccount(ucAccount);
		loginVo.setPassword(passwd);
		loginVo.setRememberPassword(true);

		// Passes false so ucidLogin never calls ResultDispatcher.callbackLogin for this path.
		return loginChecked(loginVo, false);
	}

	/**
	 * 登录。
	 *
	 * @param loginVo
	 *            登录数据
	 * @param doCallback
	 *            是否执行回调
	 * @return 登录结果
	 */
	public static ConfigResponse loginChecked(LoginVo loginVo, boolean doCallback) {
		// Blocks until system config is ready; if that fails, a failure response is returned
		// without contacting any login endpoint.
		if (!SystemConfigCtrl.waitForSystemConfig()) {
			return ConfigResponse.failWithMsg("网络错误，请稍后再试");
		}
		return dispatchLogin(loginVo, doCallback);
	}

	/**
	 * 根据登录类型执行优加账号登录或游戏老账号登录。
	 *
	 * @param loginVo
	 *            参数
	 * @param doCallback
	 *            是否执行回调
	 * @return 登录结果
	 */
	private static ConfigResponse dispatchLogin(LoginVo loginVo,
												boolean doCallback) {
		if (RexUpdateState.rexInitialized) {
			RexUpdateState.registerUpdateListener(false);
		}

		// Stays null for a login type other than 0 or 1, so callers of login and loginChecked can
		// receive null.
		ConfigResponse response = null;
		Logger.log(LOG_TAG, "login", "开始登录");
		if (loginVo.getLoginType() == 0) {
			// 优加账号登录
			response = ucidLogin(loginVo, doCallback);
		} else if (loginVo.getLoginType() == LOGIN_TYPE_GAME) {
			// 游戏老账号登录
			response = gameLogin(loginVo);
		} else {
			Logger.log(LOG_TAG, "login", "结束登录");
		}
		return response;
	}

	/**
	 * 执行优加账号的登录。
	 *
	 * @param loginVo
	 *            参数
	 * @param doCallback
	 *            业务回调
	 * @return 登录结果
	 */
	private static ConfigResponse ucidLogin(LoginVo loginVo, boolean doCallback) {
		// 发起优加登录
		UcidLoginData loginData = new UcidLoginData();
		loginData.setAccount(loginVo.getAccount());
		loginData.setPassword(loginVo.getPassword());
		loginData.setLoginMode(loginVo.getLoginMode());

		// The reply data must be a JSONObject with ucid, gameName, sid, timeout and isAlpha; a
		// missing required key jumps to the catch block, so fields assigned before it keep their
		// new values and isLoggedIn stays unchanged.
		ConfigResponse response = ConfigRequester.postDataWithExInfo("ucid.user.login", loginData);
		if (response.isSuccess()) {
			// Clearing the flag makes the next timer tick use the refresh endpoint again instead
			// of going straight to backgroundLogin.
			backgroundLoginFailed = false;
			LoginCache.setLastLoginAccount(loginVo.getAccount());
			try {
				JSONObject jsonObj = (JSONObject) response.getData();
				AppContext.ucid = jsonObj.getInt("ucid");
				AppContext.gameName = jsonObj.getString("gameName");
				// optString yields an empty string when nickName is absent, so the nick is never
				// null here.
				AppContext.nick = jsonObj.optString("nickName");

				// 启动定时刷新任务
				scheduleSidRefresh(jsonObj.getString("sid"),
								   jsonObj.getInt("timeout"));

				// backgroundLogin later reuses this very object, overwriting its password and
				// login mode.
				AppContext.loginVo = loginVo;
				AppContext.loginAccount = loginVo.getAccount();
				// 检查是否需要开通测试
				int isAlpha = jsonObj.getInt("isAlpha");

				// 更新登录历史记录
				LoginRecord ucidHistory = new LoginRecord();
				String account = loginVo.getAccount();
				ucidHistory.setAccount(account);
				// The password is kept only when the user chose to remember it; otherwise the
				// record stores an empty string.
				if (loginVo.isRememberPassword()) {
					// 记住密码时才保存密码
					ucidHistory.setPassword(loginVo.getPassword());
				} else {
					ucidHistory.setPassword("");
				}
				ucidHistory.setLastLoginTime(System.currentTimeMillis());

				// 查询登录历史记录
				LoginRecord curUcidHistory = findUcidHistory(account);
				if (curUcidHistory != null) {
					AppContext.autoLogin = curUcidHistory.isRandomPassword();
					AppContext.savedPassword = curUcidHistory.getPassword();
					// Example: the stored record holds random password "x" with the flag set;
					// typing "x" keeps the flag true, typing "y" clears it. loginVo.getPassword()
					// must be non-null here.
					if (loginVo.getPassword().equals(curUcidHistory.getPassword())) {
						// 输入的密码和上次登录一致,更新登录历史的autologin字段
						ucidHistory.setRandomPassword(curUcidHistory.isRandomPassword());
					} else {
						// 输入的密码和上次登录不一致
						ucidHistory.setRandomPassword(false);
					}
				} else {
					// 登录历史为空
					AppContext.autoLogin = false;
					AppContext.savedPassword = "";
					ucidHistory.setRandomPassword(false);
				}
				// saveUcidHistory updates the row for this account, or inserts one when no row
				// matches.
				saveUcidHistory(ucidHistory);

				AppContext.isLoggedIn = true;

				AppContext.loginPending = false;

				// The callback fires only when all three hold: isAlpha is 0, the open-test status
				// is open (an absent openTestGame counts as open), and the caller asked for it.
				// Otherwise the caller must finish the flow itself, for example through
				// verifyAlpha.
				if (isAlpha == 0
						&& parseOpenTestStatus(response).open
						&& doCallback) {
					// 业务回调
					ResultDispatcher.callbackLogin(0, response.getMsg());
				}
			} catch (JSONException e) {
				Logger.error(LOG_TAG, "ucLogin",
						"SDK INNER API call error",
						"解析响应json数据出错");
			}
		} else {
			// Code 101 clears the random-password flag on the stored record, so that account no
			// longer auto-logs in.
			if (response.getCode() == ConfigResponse.CODE_ERROR_101) {
				// 登录失败时取消该账号的自动登录
				LoginRecord ucidHistory = findUcidHistory(loginVo.getAccount());
				if (ucidHistory != null && ucidHistory.isRandomPassword()) {
					ucidHistory.setRandomPassword(false);
					saveUcidHistory(ucidHistory);
				}
			}
		}

		Logger.log(LOG_TAG, "ucLogin", "执行ucid登录，用户名："
				   + loginVo.getAccount()
				   + ",登录结果："
				   + response.getCode()
				   + ",登录响应码："
				   + response.getCode());
		return response;
	}

	/**
	 * Returns open=true with an empty message when openTestGame is absent; otherwise open is true
	 * only when status trimmed equals "A" (so " A " is open), and the message is copied as is.
	 */
	public static OpenTestStatus parseOpenTestStatus(ConfigResponse response) {
		JSONObject jsonObj = (JSONObject) response.getData();
		OpenTestStatus otStatus = new OpenTestStatus();
		JSONObject jObjectOpenTestGame = jsonObj.optJSONObject("openTestGame");
		if (jObjectOpenTestGame != null) {
			String status = jObjectOpenTestGame.optString("status");
			String message = jObjectOpenTestGame.optString("message");
			if (status.trim().equals("A")) {
				otStatus.open = true;
			} else {
				otStatus.open = false;
			}
			otStatus.message = message;
		} else {
			otStatus.open = true;
			otStatus.message = "";
		}
		return otStatus;
	}

	/**
	 * 查找登陆账号的登录历史记录。
	 *
	 * @param account
	 *            账号
	 * @return 返回查找得到的ucid登录历史对象或者为null
	 */
	private static LoginRecord findUcidHistory(String account) {
		// Returns the DAO's match for the account, or null when there is none.
		UcidHistoryDao dao = DaoProvider.getUcidHistoryDao();

		return dao.findHistoryByAccount(account);
	}

	/**
	 * 保存登录历史记录。
	 *
	 * @param ucidHistory
	 *            参数
	 * @return 保存结果
	 */
	private static boolean saveUcidHistory(LoginRecord ucidHistory) {
		// Sets account type 0 on every save, including saves from register, completeRegisterLogin,
		// changePassword and syncUcidHistoryRemote.
		LoginCache.setUserAccountType(0);

		Logger.log(LOG_TAG, "saveUcidRecord", "更新ucid登录历史");

		UcidHistoryDao dao = DaoProvider.getUcidHistoryDao();

		// cleanUp runs before the write here, whereas saveGameUserRecord calls it after its write.
		dao.cleanUp();

		// 先尝试更新，没有记录时再新增
		ucidHistory.setStatus("U");
		boolean saved = false;
		// A positive count means an existing row was updated with status "U"; zero means no row
		// matched, so the record is re-marked "A" and inserted, and the insert result becomes the
		// return value.
		int ret = dao.updateHistoryToDefault(ucidHistory);
		if (ret > 0) {
			saved = true;
		} else {
			ucidHistory.setStatus("A");
			saved = dao.insertHistoryToDefault(ucidHistory);
		}
		return saved;
	}

	/**
	 * 根据账号名查找历史记录。
	 *
	 * @param account
	 *            账号
	 * @param ucidLoginHistories
	 *            历史记录
	 * @return 登录历史对象
	 */
	private static LoginRecord findHistoryByAccount(String account,
													ArrayList<LoginRecord> ucidLoginHistories) {
		// Linear scan that returns the first case-insensitive match, or null; account must be
		// non-null.
		LoginRecord found = null;
		for (int i = 0; i < ucidLoginHistories.size(); i++) {
			if (account.equalsIgnoreCase(ucidLoginHistories.get(i).getAccount())) {
				found = ucidLoginHistories.get(i);
				break;
			}
		}
		return found;
	}

	/**
	 * 执行游戏老账号的登录。
	 *
	 * @param loginVo
	 *            参数
	 * @return 登录结果
	 */
	private static ConfigResponse gameLogin(LoginVo loginVo) {
		ConfigResponse response;
		// Without a registered game login handler, the call fails with code -5 and no request is
		// sent.
		if (UserLoginRegistry.getUserLogin() == null) {
			// 游戏老账号登录回调没有实现
			Logger.error(LOG_TAG, "gameLogin",
					"SDK INNER API call error",
					"游戏没有实现游戏老账号登录接口，请开发人员检查");
			response = ConfigResponse.failWithCode(-5,
					"游戏没有实现游戏老账号登录接口，请开发人员检查");
		} else {
			// 游戏老账号登录
			GameUserLoginResult loginResult = UserLoginRegistry.getUserLogin().process(
												  loginVo.getAccount(),
												  loginVo.getPassword());
			if (loginResult != null) {
				Logger.log(LOG_TAG, "gameLogin",
						"使用游戏老账号进行登录，游戏传入登录结果是：code = "
						+ loginResult.getLoginResult()
						+ ", sid = " + loginResult.getSid());
				String gameSid = loginResult.getSid();
				// Result codes from the game's handler are mapped as follows: -202 means network
				// error, -201 means wrong credentials, 0 means success, and any other code gets a
				// generic no-response message. Every failure uses code -5.
				switch (loginResult.getLoginResult()) {
					case -202:
						return ConfigResponse.failWithCode(-5,
								"网络错误，请稍后再试");
					case -201:
						return ConfigResponse.failWithCode(-5,
								"账号或密码错误，请重新输入");
					case 0:
						// A success code with a null or empty sid falls through to break and ends
						// in emptyResponse.
						if (gameSid != null && gameSid.length() > 0) {
							BindVerifyData data = new BindVerifyData();
							data.setSid(gameSid);
							// 检查sid是否有效
							response = ConfigRequester.postDataWithExInfo(
										   "ucid.bind.verify",
										   data);
							// ucid.bind.verify trades the game's sid for an SDK sid, timeout,
							// ucid, gameName and a password field.
							if (response.isSuccess()) {
								// 有效得到ucid
								JSONObject jsonObj = (JSONObject) response
													 .getData();
								try {
									String sid = jsonObj.getString("sid");
									int timeout = jsonObj
												  .getInt("timeout");
									String gameName = jsonObj
													  .getString("gameName");
									int ucid = jsonObj.getInt("ucid");
									// getString requires the password key, so a reply without it
									// throws into the catch block before any session state is set.
									String randomPassword = jsonObj
															.getString("password");
									scheduleSidRefresh(sid, timeout);

									AppContext.nick = loginVo.getAccount();
									AppContext.ucid = ucid;
									AppContext.gameName = gameName;
									boolean isRandomPassword = false;

									// A non-empty password from the server is treated as a random
									// password and enables auto-login.
									if (!StringUtils.isEmpty(randomPassword)) {
										isRandomPassword = true;
									}

									if (isRandomPassword) {
										AppContext.autoLogin = true;
										AppContext.savedPassword = randomPassword;
									} else {
										AppContext.autoLogin = false;
										AppContext.savedPassword = "";
									}
									AppContext.loginVo = loginVo;
									// loginAccount becomes the ucid as a string, matching the
									// account under which saveGameUserRecord stores the history
									// record and which changePassword later reuses.
									AppContext.loginAccount = AppContext.ucid + "";
									// 保存游戏老账号登录记录
									saveGameUserRecord(loginVo, ucid,
													   randomPassword, isRandomPassword);
									LoginCache.setUserAccountType(1);
									AppContext.isLoggedIn = true;

									// 绑定时没有注册登录。
									AppContext.loginPending = false;

									// Unlike ucidLogin, this path does not check isAlpha before
									// the callback.
									if (parseOpenTestStatus(response).open) {
										// 业务回调
										ResultDispatcher.callbackLogin(0,
												response.getMsg());
									}
									Logger.log(LOG_TAG, "gameLogin",
											"校验sid状态成功！");
									return response;

								} catch (JSONException e) {
									Logger.error(
											LOG_TAG,
											"gameLogin",
											"SDK INNER API call error",
											"解析json出错");
								}
							}
							// Reached after a failed verify request or a JSON parse error;
							// execution then breaks to the empty response below.
							Logger.log(LOG_TAG, "gameLogin", "校验sid状态请求失败，响应吗："
									   + response.getCode());
						}
						break;
					default:
						return ConfigResponse.failWithCode(-5,
								"网络没有响应，请稍后再试");
				}
			}
			Logger.log(LOG_TAG, "gameLogin", "游戏账号登录失败，loginResult为空或者校验sid失败");
			// Returned when loginResult was null, the sid was empty, the verify request failed or
			// parsing failed.
			response = ConfigResponse.emptyResponse("");
		}
		return response;
	}

	/**
	 * 保存游戏老账号登录记录。
	 *
	 * @param loginVo
	 *            参数
	 * @param ucid
	 *            id
	 * @param randomPassword
	 *            随机密码
	 * @param isRandomPassword
	 *            是否随机密码
	 */
	private static void saveGameUserRecord(LoginVo loginVo, int ucid,
										   String randomPassword, boolean isRandomPassword) {
		Logger.log(LOG_TAG, "saveGameUserRecord", "保存绑定游戏账号的ucid登录历史记录");
		// 查找登录历史表中对应ucid记录。没有则将该ucid记录插入到登录历史表，
		// 有则更新。
		UcidHistoryDao ucidHisDao = DaoProvider.getUcidHistoryDao();
		// Loads every history record and matches the ucid digits case-insensitively, instead of
		// using the DAO's account lookup.
		ArrayList<LoginRecord> histories = ucidHisDao.getAllHistories();

		LoginRecord dbHistory = findHistoryByAccount(
									String.valueOf(ucid), histories);
		if (dbHistory != null) {
			dbHistory.setAccount(String.valueOf(ucid));
			dbHistory.setLastLoginTime(System.currentTimeMillis());
			// A new random password replaces the stored one; without one, the flag is cleared but
			// the stored password is left as it was.
			if (isRandomPassword) {
				dbHistory.setPassword(randomPassword);
				dbHistory.setRandomPassword(isRandomPassword);
			} else if (dbHistory.isRandomPassword()) {
				dbHistory.setRandomPassword(false);
			}
			dbHistory.setStatus("U");
			ucidHisDao.updateHistoryToDefault(dbHistory);
		} else {
			// 不存在则新增登录历史记录
			LoginRecord ucidHistory = new LoginRecord();
			ucidHistory.setAccount(String.valueOf(ucid));
			ucidHistory.setLastLoginTime(System.currentTimeMillis());
			if (isRandomPassword) {
				ucidHistory.setPassword(randomPassword);
				ucidHistory.setRandomPassword(true);
			} else {
				ucidHistory.setRandomPassword(false);
			}
			ucidHistory.setStatus("A");
			ucidHisDao.insertHistoryToDefault(ucidHistory);
		}
		// cleanUp runs after this write, the reverse of the order in saveUcidHistory.
		ucidHisDao.cleanUp();

		Logger.log(LOG_TAG, "saveGameUserRecord", "保存游戏老账号登录历史记录");
		// 保存游戏老账号登录历史
		GameUserDao gameUserDao = DaoProvider.getGameUserDao();

		GameUserHistory gameUserHistory = new GameUserHistory();
		gameUserHistory.setAccount(loginVo.getAccount());
		// The game account's own password is stored only when rememberPassword is set.
		if (loginVo.isRememberPassword()) {
			gameUserHistory.setPassword(loginVo.getPassword());
		} else {
			gameUserHistory.setPassword("");
		}
		gameUserHistory.setUcid(ucid + "");
		gameUserHistory.setLastLoginTime(System.currentTimeMillis());

		ArrayList<GameUserHistory> gameUserHistories = gameUserDao
				.getAll();
		// 查找对应的游戏老登录记录
		if (hasGameUserHistory(loginVo.getAccount(), gameUserHistories)) {
			// Chooses update or insert based on an exact, case-sensitive match on the game account
			// name.
			gameUserDao.update(gameUserHistory);
		} else {
			gameUserDao.insert(gameUserHistory);
		}
		LoginCache.setUserAccountType(1);
	}

	/**
	 * 查看账号是否存在。
	 *
	 * @param account
	 *            账号
	 * @param gameUserLoginHistories
	 *            登录历史记录
	 * @return 是否存在结果
	 */
	private static boolean hasGameUserHistory(String account,
											  ArrayList<GameUserHistory> gameUserLoginHistories) {
		// Case-sensitive comparison, unlike findHistoryByAccount; account must be non-null.
		boolean found = false;
		for (int i = 0; i < gameUserLoginHistories.size(); i++) {
			if (account.equals(gameUserLoginHistories.get(i).getAccount())) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * 用户注册。
	 *
	 * @param registerVo
	 *            注册数据
	 * @return 注册结果
	 */
	public static ConfigResponse register(RegisterVo registerVo) {
		ConfigResponse response;
		if (!SystemConfigCtrl.waitForSystemConfig()) {
			// 网络不可用
			response = ConfigResponse.failWithMsg("网络错误，请稍后再试");
		} else {
			// The same update-listener call is made before login in dispatchLogin.
			if (RexUpdateState.rexInitialized) {
				RexUpdateState.registerUpdateListener(false);
			}

			UcidRegisterData registerData = buildRegisterData(registerVo);
			response = ConfigRequester.postDataWithExInfo("ucid.user.register", registerData);
			// On success no session is started yet: sid, timeout and the other values are only
			// cached until completeRegisterLogin runs.
			if (response.isSuccess()) {
				try {
					JSONObject jsonObj = (JSONObject) response.getData();
					String sid = jsonObj.getString("sid");
					int timeout = jsonObj.getInt("timeout");
					int ucid = jsonObj.getInt("ucid");
					String gameName = jsonObj.getString("gameName");
					int isAlpha = jsonObj.getInt("isAlpha");
					registeredGameName = gameName;
					registeredSid = sid;
					registeredUcid = ucid;
					registeredTimeout = timeout;
					registeredIsAlpha = isAlpha;
					// The cached password comes from the request data, which buildRegisterData
					// copied from registerVo.
					registeredPassword = registerData.getPassword();

					// 注册成功，在登录历史表中保存账号和密码，尚未登录
					LoginRecord ucidHistory = new LoginRecord();
					// 注册时输入了账号，则历史中的账号保存输入的账号，否则保存ucid
					ucidHistory.setAccount(StringUtils
										  .isNotEmpty(registerVo.getAccount()) ? registerVo.getAccount()
													 : String.valueOf(ucid));
					// The account is the typed account when non-empty, otherwise the ucid, for
					// example "12345" for ucid 12345 with a blank account.
					ucidHistory.setPassword(registerVo.getPassword());
					ucidHistory.setLastLoginTime(System.currentTimeMillis());
					saveUcidHistory(ucidHistory);
				} catch (JSONException e) {
					Logger.error(LOG_TAG, "register",
							"SDK INNER API call error", "解析响应json数据出错");
				}
			}
		}
		return response;
	}

	/**
	 * 完成注册登录
	 *
	 * @return 是否保存成功
	 */
	public static boolean completeRegisterLogin() {
		// Uses the cached register fields as they stand; nothing here checks that register
		// succeeded.
		AppContext.ucid = registeredUcid;
		AppContext.gameName = registeredGameName;

		// 启动定时刷新任务
		scheduleSidRefresh(registeredSid, registeredTimeout);

		AppContext.isLoggedIn = true;

		AppContext.loginPending = false;

		//注册登录后，更新登录历史表（保存注册登录的账号和密码）
		LoginRecord history = new LoginRecord();
		// The history account is the ucid string even when the user typed an account at
		// registration.
		history.setAccount(String.valueOf(registeredUcid));
		history.setPassword(registeredPassword);
		history.setRandomPassword(false);
		history.setLastLoginTime(System.currentTimeMillis());

		// 业务回调
		ResultDispatcher.callbackLogin(0, "登录成功");
		return saveUcidHistory(history);
	}

	/**
	 * 根据注册Vo构建register请求数据。
	 *
	 * @param registerVo  注册vo
	 * @return request data
	 */
	private static UcidRegisterData buildRegisterData(RegisterVo registerVo) {
		UcidRegisterData registerData = new UcidRegisterData();
		registerData.setAccount(registerVo.getAccount());
		registerData.setMobile(registerVo.getMobile());
		registerData.setEmail(registerVo.getEmail());
		registerData.setVerifyCode(registerVo.getVerifyCode());
		registerData.setPassword(registerVo.getPassword());
		return registerData;
	}

	/**
	 * 安排sid定时刷新器。
	 *
	 * @param sid
	 * @param timeout
	 */
	public static synchronized void scheduleSidRefresh(final String sid,
			final int timeout) {
		// A null or empty sid is ignored, leaving the current sessionId and any running timer
		// untouched.
		if (sid == null || sid.length() <= 0) {
			return;
		}
		AppContext.sessionId = sid;
		// Resets the baseline that needRefreshLogin measures elapsed time from.
		lastSidRefreshTime = System.currentTimeMillis();
		// Only one refresh timer exists at a time; cancelling the old one is safe even when this
		// call runs inside that timer's own task, because Timer lets the running task finish.
		if (refreshTimer != null) {
			// 停止上一个定时任务
			refreshTimer.cancel();
			refreshTimer = null;
		}
		// 创建新的定时任务
		refreshTimer = new Timer();
		// The first check runs 60 s from now and then every 60 s; the task captures this call's
		// timeout value.
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (needRefreshLogin(timeout)) {
					if (refreshLogin()) {
						// refreshLogin has usually rescheduled already, which also resets the
						// time; this assignment repeats it.
						lastSidRefreshTime = System.currentTimeMillis();
					}
				}
			}
		}, new Date(System.currentTimeMillis() + 60 * 1000),
				60 * 1000);
	}

	/**
	 * 判断sid是否需要刷新。
	 *
	 * @param timeout  超时时间
	 * @return true/false
	 */
	private static boolean needRefreshLogin(int timeout) {
		// Example: timeout 3600 s gives a threshold of 3,600,000 − 900,000 = 2,700,000 ms, so a
		// refresh is due after 45 minutes; a timeout of 900 s or less makes every tick refresh. A
		// negative delta, after a clock change, also forces a refresh.
		boolean needRefresh = false;
		long delta = System.currentTimeMillis()
					 - lastSidRefreshTime;
		if (delta < 0l) {
			// 时间差小于0
			Logger.log(LOG_TAG, "needRefreshLogin",
					"时间差小于0，可能由于更改了系统时间，需要执行刷新sid操作");
			needRefresh = true;
		} else if (delta > timeout * 1000 - 15 * 60 * 1000) {
			// 距sid过期不足15分钟，根据网络状态决定是否刷新
			if (AppInfoUtil.isNetworkAvailable(AppContext.context)) {
				// 到了预定的时间，可以刷新sid
				Logger.log(LOG_TAG, "needRefreshLogin", "达到预定时间，执行刷新sid操作");
				needRefresh = true;
			} else {
				// 网络不存在，到达刷新时间没有进行sid刷新操作
				Logger.log(LOG_TAG, "needRefreshLogin",
						"网络不存在，达到刷新时间没有进行sid刷新操作");
				Logger.warn(LOG_TAG, "needRefreshLogin",
								 "网络不存在，达到刷新时间没有进行sid刷新操作");
				// lastSidRefreshTime is not touched here, so the next tick checks again.
				needRefresh = false;
			}
		}
		return needRefresh;
	}

	/**
	 * 刷新sid。
	 *
	 * @param response  响应参数
	 */
	public static void updateSidFromResponse(ConfigResponse response) {
		// The defaults "" and 0 mean a reply without sid or timeout leaves the current timer
		// running.
		if (response != null && response.isSuccess()) {
			JSONObject jsonObj = (JSONObject) response.getData();
			String sid = JsonUtil.getOptString(jsonObj, "sid", "");
			int timeout = JsonUtil.getOptInt(jsonObj, "timeout", 0);
			if (sid != null && sid.length() > 0 && timeout > 0) {
				scheduleSidRefresh(sid, timeout);
			}
		}
	}

	/**
	 * 执行刷新登录操作。
	 *
	 * @return response
	 */
	private static boolean refreshLogin() {
		RefreshLoginData refreshLoginData = new RefreshLoginData();
		refreshLoginData.setSid(AppContext.sessionId);

		ConfigResponse response;
		// After a failed background login, the refresh endpoint is skipped and the password login
		// is retried directly.
		if (backgroundLoginFailed) {
			// 上次刷新时执行后台登录失败，直接执行后台登录
			response = backgroundLogin();
		} else {
			// 执行后台刷新登录
			response = ConfigRequester.postDataWithExInfo(
						   "ucid.user.refreshLogin", refreshLoginData);

			// On success the timer is rebuilt with the new sid and timeout.
			if (response.isSuccess()) {
				// 成功
				JSONObject jsonObj = (JSONObject) response.getData();
				try {
					scheduleSidRefresh(jsonObj.getString("sid"),
							jsonObj.getInt("timeout"));
				} catch (JSONException e) {
					Logger.error(LOG_TAG, "refreshLogin",
							"SDK INNER API call error", "Json解析失败");
				}
			} else {
				// sid刷新失败
				if (response.isOk()) {
					// sid已失效
					Logger.error(LOG_TAG, "sid_invalid", "sid_invalid",
							"sid刷新失败，服务器返回sid失效。"
							+ " 无效的SID为" + AppContext.sessionId);
					// isOk without isSuccess is treated as the server rejecting the sid, so the
					// code falls back to a password re-login.
					response = backgroundLogin();
				} else if (!protocolErrorReported) {
					// A non-protocol failure is logged only once per process because of this flag.
					Logger.error(LOG_TAG, "refreshLogin",
							"SDK INNER API call error",
							"sid刷新失败，不是SDK Server协议响应");
					protocolErrorReported = true;
				}
			}
		}

		// backgroundLogin returns null when there is no cached LoginVo of type 0, which counts as
		// failure here.
		return response != null && response.isSuccess();
	}

	/**
	 * 后台用缓存的账号密码重新登录。
	 */
	private static ConfigResponse backgroundLogin() {
		// Stays null unless the cached login is a type-0 account, so game-account sessions are
		// never re-logged automatically.
		ConfigResponse response = null;

		// 后台登录
		if (AppContext.loginVo != null
				&& AppContext.loginVo.getLoginType() == 0) {
			// 当前登录类型为优加账号
			Logger.log(LOG_TAG, "backgroundLogin",
					"sid已失效，内存中有登录信息缓存。将登录信息");

			// 从数据库中取出
			String password = getSavedPassword(
								  AppContext.loginVo.getAccount());
			// Mutates the shared AppContext.loginVo; the password is empty when no history record
			// exists for the account.
			AppContext.loginVo.setPassword(password);
			// 设置登录方式为后台登录
			AppContext.loginVo.setLoginMode(LoginCtrl.LOGIN_MODE_BACKGROUND);
			// doCallback is false, so no business callback fires; on success ucidLogin itself
			// reschedules the timer.
			response = ucidLogin(AppContext.loginVo, false);

			switch (response.getCode()) {
				case ConfigResponse.CODE_SUCCESS:
					// 后台登录成功
					backgroundLoginFailed = false;
					break;
				case ConfigResponse.CODE_ERROR_101:
					// 不能重新登录，停止定时器
					refreshTimer.cancel();
					refreshTimer = null;
					break;
			default:
				// 后台登录失败，下次刷新时直接执行后台登录
				backgroundLoginFailed = true;
				break;
			}
		}
		return response;
	}

	public static ConfigResponse changePassword(Context ctx,
			String oldPassword, String newPassword) {
		ChangePasswordData changePasswordData = new ChangePasswordData();
		// Requires the current sid, so it only succeeds for a logged-in session.
		changePasswordData.setSid(AppContext.sessionId);
		changePasswordData.setOldPassword(oldPassword);
		changePasswordData.setNewPassword(newPassword);

		ConfigResponse response = ConfigRequester.postDataWithExInfo(
									  "ucid.user.changePassword",
									  changePasswordData);
		if (response.isSuccess()) {
			// 更新sid
			updateSidFromResponse(response);

			AppContext.isLoggedIn = true;
			AppContext.loginPending = false;

			// 在登录历史表中保存账号和新密码
			LoginRecord history = new LoginRecord();
			// Falls back to the ucid string when no login account is recorded.
			if (StringUtils.isNotEmpty(AppContext.loginAccount)) {
				history.setAccount(AppContext.loginAccount);
			} else {
				history.setAccount(String.valueOf(AppContext.ucid));
			}
			history.setPassword(newPassword);
			history.setRandomPassword(false);
			history.setLastLoginTime(System.currentTimeMillis());

			saveUcidHistory(history);
			// The new password was typed by the user, so auto-login is switched off.
			AppContext.autoLogin = false;
			AppContext.savedPassword = "";
		}

		return response;
	}

	/**
	 * 同步服务器存储的ucid登录历史记录到本地。
	 */
	public static boolean syncUcidHistoryRemote(Context ctx) {
		SyncHistoryData data = new SyncHistoryData();
		ConfigResponse response = ConfigRequester.postDataWithExInfo(
									  "ucid.user.ucidHistory", data);
		Logger.log(LOG_TAG, "syncUcidHistoryRemote",
				"从sdk服务器获取手机登录历史记录,结果：" + response.isSuccess()
				+ ", 响应码：" + response.getCode());
		boolean success = false;
		if (response.isSuccess()) {
			JSONObject respData = (JSONObject) response.getData();
			JSONArray ucidsJArray = JsonUtil.getOptJSONArray(
										respData, "uids", null);
			if (ucidsJArray != null) {
				for (int i = 0; i < ucidsJArray.length(); i++) {
					JSONObject jbUcid = null;
					try {
						// Walks the array from last to first; with length 3 the indices visited
						// are 2, 1, 0.
						jbUcid = ucidsJArray.getJSONObject(ucidsJArray.length()
														   - i - 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String ucid = JsonUtil.getOptString(jbUcid, "ucid", "");
					String password = JsonUtil.getOptString(jbUcid, "password",
													   "");
					// Entries with an empty ucid are skipped.
					if (ucid != null && ucid.length() > 0) {
						LoginRecord ucidHistory = new LoginRecord();
						ucidHistory.setAccount(ucid);
						ucidHistory.setPassword(password);
						ucidHistory.setLastLoginTime(System.currentTimeMillis());
						// A non-empty password from the server marks the record as a random
						// password, which enables auto-login.
						if (password != null && password.length() > 0) {
							ucidHistory.setRandomPassword(true);
						} else {
							ucidHistory.setRandomPassword(false);
						}

						// 保存登录历史
						saveUcidHistory(ucidHistory);
					}
				}
			}
			// Reports success whenever the request succeeded, even if the uids array was absent.
			success = true;
		}
		return success;
	}

	/**
	 * 验证alpha码。
	 *
	 * @param alphaCode
	 *            alpha码
	 * @return 验证结果
	 */
	public static boolean verifyAlpha(String alphaCode) {
		VerifyAlphaData data = new VerifyAlphaData();
		// Sent with the current sid; only the request's success is returned.
		data.setSid(AppContext.sessionId);
		data.setAlphaCode(alphaCode);

		ConfigResponse response = ConfigRequester.postDataWithExInfo(
									  "ucid.user.verifyAlpha", data);
		return response.isSuccess();
	}

	/**
	 * 从数据库中获取账号保存的密码
	 *
	 * @param ucAccount  账号
	 * @return 密码
	 */
	public static String getSavedPassword(String ucAccount) {
		UcidHistoryDao dao = DaoProvider.getUcidHistoryDao();

		LoginRecord ucidHistory = dao
								  .findHistoryByAccount(ucAccount);
		// Returns an empty string when the account has no history record.
		return ucidHistory != null ? ucidHistory.getPassword() : "";
	}
}
