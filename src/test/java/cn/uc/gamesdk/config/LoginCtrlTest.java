/*
 * Drives LoginCtrl's static sign-in, register, password-change, history-sync, sid-refresh and
 * alpha-code calls against an in-process SdkServerStub. Each test checks both the returned
 * ConfigResponse and the global AppContext fields the call sets. setUp starts a new stub, points
 * the SDK at it and resets the static login state, so every test begins signed out with no
 * game-login handler. Login results are queued rather than delivered at once, so tests read them
 * only through heardAfterPending. tearDown cancels LoginCtrl's static refresh timer by reflection.
 */
package cn.uc.gamesdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import cn.uc.gamesdk.GameUserLoginResult;
import cn.uc.gamesdk.IGameUserLogin;
import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.config.vo.LoginVo;
import cn.uc.gamesdk.config.vo.RegisterVo;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.core.UserLoginRegistry;
import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.datasync.UcidHistoryDao;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.model.GameUserHistory;
import cn.uc.gamesdk.model.LoginRecord;
import cn.uc.gamesdk.pack.LoginCache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AccountServices;
import stub.SdkServerStub;

/** Sign-in, game sign-in, register, password change, history, sid refresh and alpha code against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginCtrlTest {
	private SdkServerStub server;
	private AccountServices accounts;
	private UcidHistoryDao dao;
	/**
	 * Status codes from the login listener, in arrival order. The list is never cleared within a
	 * test, so a repeated "[0]" check shows that no further callback was queued since the last
	 * check.
	 */
	private final List<Integer> loginCodes = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		AppContext.context = RuntimeEnvironment.getApplication();
		// A new stub for each test, so accounts and sids issued in one test do not carry over into
		// the next.
		server = SdkServerStub.start(0);
		server.pointSdkHere();
		LoginCache.setSi("si-login-test");
		accounts = server.component(AccountServices.class);
		dao = DaoProvider.getUcidHistoryDao();
		// AppContext and UserLoginRegistry hold static state that lives across tests in the same
		// JVM, so it is reset to signed out here.
		AppContext.isLoggedIn = false;
		AppContext.loginVo = null;
		AppContext.sessionId = "";
		// No game-login handler, which gameAccountSignIn relies on for its first -5 check.
		UserLoginRegistry.setUserLogin(null);
		ResultDispatcher.setLoginListener(new UCCallbackListener<String>() {
			public void callback(int statusCode, String data) {
				loginCodes.add(statusCode);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// the sid refresh timer of the last sign-in would fire after this test
		Field timer = LoginCtrl.class.getDeclaredField("refreshTimer");
		timer.setAccessible(true);
		// The field is null when no test has scheduled a refresh yet.
		if (timer.get(null) != null) {
			((Timer) timer.get(null)).cancel();
		}
	}

	/**
	 * Type 0 is a plain account sign-in and type 1 a game-account sign-in, as the tests use them.
	 */
	private static LoginVo vo(int type, String account, String password, boolean remember) {
		LoginVo vo = new LoginVo();
		vo.setLoginType(type);
		vo.setAccount(account);
		vo.setPassword(password);
		vo.setRememberPassword(remember);
		return vo;
	}

	/**
	 * Results are held back (accountSignIn sees an empty list before this runs). This method runs
	 * ResultDispatcher's pending callbacks, then idles the main looper so any callback posted
	 * there also runs.
	 */
	private List<Integer> heardAfterPending() {
		ResultDispatcher.runPendingCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		return loginCodes;
	}

	/**
	 * Invokes with a null receiver, so only static methods can be called. An exception thrown
	 * inside the method arrives wrapped in InvocationTargetException.
	 */
	private static Object callPrivate(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = LoginCtrl.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/**
	 * Reads the raw column and bypasses the dao, so a test can compare what is on disk with what
	 * findHistoryByAccount returns. Returns null when the account has no row.
	 */
	private String storedPassword(String account) {
		Cursor c = dao.getWritableDb().rawQuery("select password from ucid_history where account = ?",
				new String[] { account });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void accountSignIn() {
		// A wrong password returns the service's code and leaves the user signed out.
		ConfigResponse wrong = LoginCtrl.loginByPassword("alice", "not-her-password");
		assertEquals(AccountServices.CODE_WRONG_PASSWORD, wrong.getCode());
		assertFalse(AppContext.isLoggedIn);

		ConfigResponse ok = LoginCtrl.login(vo(0, "alice", "alice-pw1", false));
		assertTrue(ok.isSuccess());
		assertTrue(AppContext.isLoggedIn);
		assertEquals("Alice", AppContext.nick);
		assertEquals(Integer.valueOf(AppContext.ucid), accounts.ucidForSid(AppContext.sessionId));
		// rememberPassword is false, so the history row keeps an empty password.
		assertEquals("", storedPassword("alice"));
		// Nothing is heard before the pending callbacks are flushed.
		assertTrue(loginCodes.isEmpty());
		assertEquals("[0]", heardAfterPending().toString());

		// loginByPassword keeps the password, but the column holds a different form than the
		// plaintext, while the dao hands the plaintext back.
		assertTrue(LoginCtrl.loginByPassword("alice", "alice-pw1").isSuccess());
		String stored = storedPassword("alice");
		assertFalse(stored.isEmpty());
		assertNotEquals("alice-pw1", stored);
		assertEquals("alice-pw1", dao.findHistoryByAccount("alice").getPassword());
		// Still one entry: this sign-in queued no login callback.
		assertEquals("[0]", heardAfterPending().toString());
	}

	@Test
	public void refusedAccountClearsAutoLogin() {
		// A history row with a random password, i.e. an auto-login account. The stub refuses this
		// account with code 101, and the flag must then be cleared.
		LoginRecord record = new LoginRecord();
		record.setAccount("frozen");
		record.setPassword("frozen-pw");
		record.setRandomPassword(true);
		record.setLastLoginTime(1000);
		dao.insertHistoryToDefault(record);

		ConfigResponse refused = LoginCtrl.loginByPassword("frozen", "frozen-pw");
		assertEquals(101, refused.getCode());
		assertFalse(AppContext.isLoggedIn);
		assertFalse(dao.findHistoryByAccount("frozen").isRandomPassword());
	}

	@Test
	public void gameAccountSignIn() {
		// With no IGameUserLogin registered, the call fails with -5 and a fixed message.
		ConfigResponse none = LoginCtrl.login(vo(1, "knight01", "sword-1", true));
		assertEquals(-5, none.getCode());
		assertEquals("游戏没有实现游戏老账号登录接口，请开发人员检查", none.getMsg());

		UserLoginRegistry.setUserLogin(new IGameUserLogin() {
			public GameUserLoginResult process(String account, String password) {
				String sid = accounts.checkGameAccount(account, password);
				return sid != null ? new GameUserLoginResult(0, sid) : new GameUserLoginResult(-201, null);
			}
		});
		// The handler's -201 also surfaces as -5, and the user stays signed out.
		assertEquals(-5, LoginCtrl.login(vo(1, "knight01", "shield", true)).getCode());
		assertFalse(AppContext.isLoggedIn);

		assertTrue(LoginCtrl.login(vo(1, "knight01", "sword-1", true)).isSuccess());
		assertTrue(AppContext.isLoggedIn);
		assertEquals(Integer.valueOf(AppContext.ucid), accounts.ucidForSid(AppContext.sessionId));
		String ucid = String.valueOf(AppContext.ucid);
		// the random password from the stand-in enables auto login
		assertTrue(AppContext.autoLogin);
		assertFalse(AppContext.savedPassword.isEmpty());
		// The SDK history is keyed by the ucid string, not by the game account name.
		LoginRecord history = dao.findHistoryByAccount(ucid);
		assertTrue(history.isRandomPassword());
		assertEquals(AppContext.savedPassword, history.getPassword());
		// The game-user table keeps the game account's own credentials, linked to the ucid.
		GameUserHistory gameUser = DaoProvider.getGameUserDao().getAll().get(0);
		assertEquals("knight01", gameUser.getAccount());
		assertEquals("sword-1", gameUser.getPassword());
		assertEquals(ucid, gameUser.getUcid());
		assertEquals("[0]", heardAfterPending().toString());

		// auto login: the kept random password signs the ucid in and keeps auto login on
		assertTrue(LoginCtrl.loginByPassword(ucid, AppContext.savedPassword).isSuccess());
		assertTrue(AppContext.autoLogin);
		assertTrue(dao.findHistoryByAccount(ucid).isRandomPassword());
	}

	@Test
	public void registerThenComplete() {
		RegisterVo taken = new RegisterVo();
		taken.setAccount("alice");
		taken.setPassword("another-1");
		// An existing account name is rejected with the service's code.
		assertEquals(AccountServices.CODE_ACCOUNT_TAKEN, LoginCtrl.register(taken).getCode());

		RegisterVo vo = new RegisterVo();
		vo.setAccount("carol");
		vo.setPassword("carol-pw3");
		ConfigResponse response = LoginCtrl.register(vo);
		assertTrue(response.isSuccess());
		// register stores the password under the account name but does not sign in.
		assertEquals("carol-pw3", dao.findHistoryByAccount("carol").getPassword());
		assertFalse(AppContext.isLoggedIn);

		// completeRegisterLogin finishes the sign-in with the registered credentials. Afterwards a
		// second history row exists under the new ucid.
		assertTrue(LoginCtrl.completeRegisterLogin());
		assertTrue(AppContext.isLoggedIn);
		assertEquals("carol", accounts.accountForUcid(accounts.ucidForSid(AppContext.sessionId)));
		assertEquals("carol-pw3", dao.findHistoryByAccount(String.valueOf(AppContext.ucid)).getPassword());
		assertEquals("[0]", heardAfterPending().toString());
		// The new account then works for an ordinary sign-in.
		assertTrue(LoginCtrl.loginByPassword("carol", "carol-pw3").isSuccess());
	}

	@Test
	public void changePassword() {
		assertTrue(LoginCtrl.loginByPassword("bob", "bob-pw22").isSuccess());
		// A wrong old password fails with the same code as a wrong sign-in password.
		ConfigResponse wrongOld = LoginCtrl.changePassword(AppContext.context, "bob-guess", "bob-new-7");
		assertEquals(AccountServices.CODE_WRONG_PASSWORD, wrongOld.getCode());

		assertTrue(LoginCtrl.changePassword(AppContext.context, "bob-pw22", "bob-new-7").isSuccess());
		// The session stays valid after the change, and the old password stops working.
		assertNotNull(accounts.ucidForSid(AppContext.sessionId));
		assertEquals("bob-new-7", dao.findHistoryByAccount("bob").getPassword());
		assertEquals(AccountServices.CODE_WRONG_PASSWORD, LoginCtrl.loginByPassword("bob", "bob-pw22").getCode());
		assertTrue(LoginCtrl.loginByPassword("bob", "bob-new-7").isSuccess());
	}

	@Test
	public void remoteHistoryAndSavedPassword() {
		UserLoginRegistry.setUserLogin(new IGameUserLogin() {
			public GameUserLoginResult process(String account, String password) {
				return new GameUserLoginResult(0, accounts.checkGameAccount(account, password));
			}
		});
		assertTrue(LoginCtrl.login(vo(1, "mage02", "staff-2", false)).isSuccess());
		String boundUcid = String.valueOf(AppContext.ucid);
		String random = AppContext.savedPassword;
		assertTrue(LoginCtrl.loginByPassword("alice", "alice-pw1").isSuccess());
		String aliceUcid = String.valueOf(AppContext.ucid);
		// Empties the local table, so every row seen after the sync came from the server.
		dao.deleteWhere(null, "ucid_history");

		assertTrue(LoginCtrl.syncUcidHistoryRemote(AppContext.context));
		// One row for the game-bound ucid (random password) and one for alice (typed password).
		assertEquals(2, dao.getAllHistories().size());
		assertFalse(dao.findHistoryByAccount(aliceUcid).isRandomPassword());
		assertTrue(dao.findHistoryByAccount(boundUcid).isRandomPassword());
		// getSavedPassword returns the kept random password by ucid, and an empty string for an
		// unknown account.
		assertEquals(random, LoginCtrl.getSavedPassword(boundUcid));
		assertEquals("", LoginCtrl.getSavedPassword("nobody"));
	}

	@Test
	public void sidRefresh() throws Exception {
		assertTrue(LoginCtrl.loginByPassword("alice", "alice-pw1").isSuccess());
		String first = AppContext.sessionId;
		Class<?>[] none = new Class<?>[0];
		Class<?>[] timeout = new Class<?>[] { int.class };
		// Right after sign-in, a 3600-second timeout needs no refresh but a 60-second one does.
		assertEquals(false, callPrivate("needRefreshLogin", timeout, 3600));
		assertEquals(true, callPrivate("needRefreshLogin", timeout, 60));

		// A refresh replaces the sid, and the stub no longer accepts the old one.
		assertEquals(true, callPrivate("refreshLogin", none));
		String second = AppContext.sessionId;
		assertNotEquals(first, second);
		assertNull(accounts.ucidForSid(first));
		assertEquals(Integer.valueOf(AppContext.ucid), accounts.ucidForSid(second));

		// an unknown sid: the stand-in answers 11, and the SDK signs in again in the background
		LoginCtrl.scheduleSidRefresh("sid-unknown", 60);
		assertEquals(true, callPrivate("refreshLogin", none));
		assertNotEquals("sid-unknown", AppContext.sessionId);
		assertEquals(Integer.valueOf(AppContext.ucid), accounts.ucidForSid(AppContext.sessionId));
		assertEquals(LoginCtrl.LOGIN_MODE_BACKGROUND, AppContext.loginVo.getLoginMode());

		// a game account's sid gone: no background sign-in, the refresh just fails
		AppContext.loginVo = vo(1, "knight01", "sword-1", true);
		LoginCtrl.scheduleSidRefresh("sid-unknown", 60);
		assertEquals(false, callPrivate("refreshLogin", none));
	}

	@Test
	public void verifyAlpha() {
		// The stub now demands an alpha code for login.
		accounts.alphaRequired = true;
		assertTrue(LoginCtrl.loginByPassword("alice", "alice-pw1").isSuccess());
		// login answers with data whose isAlpha is 1 instead of signing in, and queues no
		// callback.
		assertEquals(1, ((JSONObject) LoginCtrl.login(vo(0, "alice", "alice-pw1", true)).getData()).optInt("isAlpha"));
		assertTrue(heardAfterPending().isEmpty());
		// A code the stub does not accept is refused. Once the accepted code is verified, login
		// succeeds and reports 0.
		assertFalse(LoginCtrl.verifyAlpha("ALPHA-0000"));
		assertTrue(LoginCtrl.verifyAlpha("ALPHA-7Q2K"));
		assertTrue(LoginCtrl.login(vo(0, "alice", "alice-pw1", true)).isSuccess());
		assertEquals("[0]", heardAfterPending().toString());
	}
}
