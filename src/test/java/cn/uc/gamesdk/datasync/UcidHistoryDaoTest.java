/*
 * Exercises UcidHistoryDao on its login-history stores, a default database and a secondary SD-card
 * database, together with UcidHistorySync between them. record() builds a LoginRecord from
 * account, password and last login time. byAccount maps the rows queryHistories returns for an
 * operation value by account, where operations 0 and 1 are the two sides the sync test compares.
 * The tests check the MAX_HISTORIES cap, the random-password flag, saving the current game, and a
 * sync in both directions.
 */
package cn.uc.gamesdk.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.uc.gamesdk.config.vo.LoginVo;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.dao.DbDao;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.model.LoginRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The history cap and the history sync between the internal and the SD-card database. */
@RunWith(RobolectricTestRunner.class)
public class UcidHistoryDaoTest {
	private UcidHistoryDao dao;

	@Before
	public void setUp() {
		AppContext.context = RuntimeEnvironment.getApplication();
		// External storage is reported as mounted, which the SD-card database in the sync test
		// depends on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dao = DaoProvider.getUcidHistoryDao();
	}

	private static LoginRecord record(String account, String password, long lastLoginTime) {
		LoginRecord r = new LoginRecord();
		r.setAccount(account);
		r.setPassword(password);
		r.setLastLoginTime(lastLoginTime);
		return r;
	}

	private Map<String, LoginRecord> byAccount(int operation) {
		Map<String, LoginRecord> map = new HashMap<String, LoginRecord>();
		for (LoginRecord r : dao.queryHistories(operation)) {
			map.put(r.getAccount(), r);
		}
		return map;
	}

	@Test
	public void cleanUpKeepsTheNewestHistories() {
		int kept = UcidHistoryDao.MAX_HISTORIES;
		for (int i = 1; i <= kept + 2; i++) {
			// Login times are 1000, 2000 and so on, so the highest-numbered user is the newest and
			// users 1 and 2 are the two oldest.
			dao.insertHistoryToDefault(record("user" + i, "pw" + i, i * 1000L));
		}
		dao.cleanUp();
		assertEquals(kept, dao.countLoginHistories());
		ArrayList<LoginRecord> left = dao.getAllHistories();
		assertEquals(kept, left.size());
		// getAllHistories returns the newest first, so index 0 is user kept+2.
		assertEquals("user" + (kept + 2), left.get(0).getAccount());
		assertNull(dao.findHistoryByAccount("user1"));
		assertNull(dao.findHistoryByAccount("user2"));
		// user1 is gone from findHistoryByAccount, yet queryHistories(1) still returns it with
		// status D.
		assertEquals("D", byAccount(1).get("user1").getStatus());
	}

	@Test
	public void randomPasswordFlagUpdatesTheAccountsRow() {
		dao.insertHistoryToDefault(record("a", "pa", 100));
		// A separate record with the same account, not the inserted instance, drives the update.
		LoginRecord flagged = record("a", "pa", 100);
		flagged.setRandomPassword(true);
		dao.updateRandomPasswordFlag(flagged);
		// The count stays 1, so the flag changed the existing row instead of adding a new one.
		assertEquals(1, dao.countLoginHistories());
		assertTrue(dao.findHistoryByAccount("a").isRandomPassword());
	}

	@Test
	public void currentGameIsSavedOnlyWithASignedInAccount() {
		AppContext.cpId = "7";
		AppContext.gameParamInfo = new GameParamInfo();
		AppContext.gameParamInfo.setGameId(42);
		AppContext.gameVersionName = "1.0";
		// With no signed-in account, saveCurrentGame returns false.
		AppContext.loginVo = null;
		assertFalse(dao.saveCurrentGame());
		AppContext.loginVo = new LoginVo();
		AppContext.loginVo.setAccount("a");
		assertTrue(dao.saveCurrentGame());
		assertEquals(42, dao.queryGameHistories(1).get(0).getGameId());
		// These AppContext fields are static and persist across tests, so they are cleared. The
		// chained assignment sets both strings to "".
		AppContext.cpId = AppContext.gameVersionName = "";
		AppContext.gameParamInfo = null;
		AppContext.loginVo = null;
	}

	@Test
	public void syncInsertsAndUpdatesBothWays() {
		assertTrue(dao.getSecondaryDatabase() != null);
		assertTrue(DbDao.getSecondaryDatabaseFile().exists());
		// Side 1 holds a, b at 300 and d at 50. Side 0 holds b at 200, c, and d at 500. After the
		// sync each side has all four. For an account on both sides, the row with the later
		// lastLoginTime wins: b keeps side 1's b-new, and d takes side 0's d-new.
		dao.insertHistory(record("a", "pa", 100), 1);
		dao.insertHistory(record("b", "b-new", 300), 1);
		dao.insertHistory(record("d", "d-old", 50), 1);
		dao.insertHistory(record("b", "b-old", 200), 0);
		dao.insertHistory(record("c", "pc", 400), 0);
		dao.insertHistory(record("d", "d-new", 500), 0);

		new UcidHistorySync().sync();

		for (int operation = 0; operation <= 1; operation++) {
			Map<String, LoginRecord> side = byAccount(operation);
			assertEquals(4, side.size());
			assertEquals("pa", side.get("a").getPassword());
			assertEquals("b-new", side.get("b").getPassword());
			assertEquals(300, side.get("b").getLastLoginTime());
			assertEquals("pc", side.get("c").getPassword());
			assertEquals("d-new", side.get("d").getPassword());
			assertEquals(500, side.get("d").getLastLoginTime());
		}
	}
}
