/*
 * Keeps the login history of old game accounts in the main database, one row per saved account
 * with its password, ucid and last login time. Writes build their row with buildValues, which runs
 * a non-empty password through Md5Util.encode and then TextUtils.convert. getAll reverses this
 * with TextUtils.convert and then Md5Util.decode. Reads and updates take DB_LOCK and log database
 * errors instead of throwing them.
 */
package cn.uc.gamesdk.datasync;

import android.content.ContentValues;
import android.database.Cursor;

import cn.uc.gamesdk.dao.DbDao;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.GameUserHistory;
import cn.uc.gamesdk.util.codec.Md5Util;
import cn.uc.gamesdk.util.codec.TextUtils;

import java.util.ArrayList;

/**
 * 游戏老账号登录历史（主数据库）。密码以存储编码保存。
 */
public class GameUserDao extends DbDao {
	private static final String TAG = "GameUserDao";
	public static final String TABLE_NAME = "game_user_history";

	public static final String COLUMN_ACCOUNT = "account";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_UCID = "ucid";
	public static final String COLUMN_LAST_LOGIN_TIME = "last_login_time";

	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME
			+ " (_id integer primary key autoincrement, " + COLUMN_ACCOUNT + " text, "
			+ COLUMN_PASSWORD + " text, " + COLUMN_UCID + " text, "
			+ COLUMN_LAST_LOGIN_TIME + " integer default 0)";

	public ArrayList<GameUserHistory> getAll() {
		ArrayList<GameUserHistory> histories = new ArrayList<GameUserHistory>();
		Cursor cursor = null;
		synchronized (DB_LOCK) {
			try {
				// Rows come back newest login first, sorted on last_login_time descending. If the
				// query or a row fails, the error is logged and the rows read so far are returned.
				cursor = getReadableDb().query(TABLE_NAME, new String[] { COLUMN_ACCOUNT,
						COLUMN_PASSWORD, COLUMN_UCID, COLUMN_LAST_LOGIN_TIME }, null, null, null,
						null, COLUMN_LAST_LOGIN_TIME + " desc");
				while (cursor.moveToNext()) {
					GameUserHistory history = new GameUserHistory();
					history.setAccount(cursor.getString(0));
					String password = cursor.getString(1);
					// A null or empty stored password comes back as an empty string instead of
					// being decoded.
					if (password != null && password.length() > 0) {
						history.setPassword(Md5Util.decode(TextUtils.convert(password)));
					} else {
						history.setPassword("");
					}
					history.setUcid(cursor.getString(2));
					history.setLastLoginTime(cursor.getLong(3));
					histories.add(history);
				}
			} catch (Exception e) {
				Logger.error(TAG, "getAll", "DB operation problem", "查询操作异常@GameUserDao", e);
			} finally {
				closeCursor(cursor);
			}
		}
		return histories;
	}

	public void insert(GameUserHistory history) {
		insert(buildValues(history), TABLE_NAME);
	}

	public void update(GameUserHistory history) {
		synchronized (DB_LOCK) {
			try {
				// Rows are matched by account, so every row with that account is overwritten. When
				// no row matches, nothing is inserted.
				getWritableDb().update(TABLE_NAME, buildValues(history), COLUMN_ACCOUNT + " = ?",
						new String[] { history.getAccount() });
			} catch (Exception e) {
				Logger.error(TAG, "update", "DB operation problem", "更新操作异常@GameUserDao", e);
			}
		}
	}

	private ContentValues buildValues(GameUserHistory history) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ACCOUNT, history.getAccount());
		String password = history.getPassword();
		if (password != null && password.length() > 0) {
			values.put(COLUMN_PASSWORD, TextUtils.convert(Md5Util.encode(password)));
		} else {
			values.put(COLUMN_PASSWORD, "");
		}
		values.put(COLUMN_UCID, history.getUcid());
		values.put(COLUMN_LAST_LOGIN_TIME, history.getLastLoginTime());
		return values;
	}
}
