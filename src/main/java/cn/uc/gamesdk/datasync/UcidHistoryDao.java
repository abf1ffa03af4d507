/*
 * Keeps login history and per-game history for accounts in two SQLite tables, ucid_history and
 * ucid_game. Each call works on either the writable primary database or a secondary one; an
 * operation flag of 0 selects the secondary. Passwords are written through Md5Util.encode then
 * TextUtils.convert, and read back through the reverse pair. Deleting a history row only sets its
 * status to 'D', and the joined read and the count leave those rows out. Reads hold DB_LOCK, log
 * and swallow exceptions, and return whatever was collected; cleanUp keeps the number of live
 * history rows bounded.
 */
package cn.uc.gamesdk.datasync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.DbDao;
import cn.uc.gamesdk.db.SqlHelper;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.LoginRecord;
import cn.uc.gamesdk.model.UcidGameHistory;
import cn.uc.gamesdk.util.DbSelector;
import cn.uc.gamesdk.util.StringUtils;
import cn.uc.gamesdk.util.codec.Md5Util;
import cn.uc.gamesdk.util.codec.TextUtils;

import java.util.ArrayList;

public class UcidHistoryDao extends DbDao {
    private static final String TAG = "UcidHistoryDao";
    private static final String TABLE_HISTORY = "ucid_history";
    private static final String TABLE_GAME = "ucid_game";
	/**
	 * Alias for the game table's last_login_time in selectSql, so the cursor column named
	 * last_login_time holds the history table's value.
	 */
	private static final String LAST_LOGIN_ALIAS = "ucgameidlastlogin";

	private static String[] HISTORY_COLUMNS = {
		UcidHistoryColumns.ACCOUNT,
		UcidHistoryColumns.PASSWORD,
		UcidHistoryColumns.LAST_LOGIN_TIME,
		UcidHistoryColumns.IS_RANDOM_PASSWORD,
		UcidGameColumns.GAME_ID,
		UcidGameColumns.GAME_NAME
	};
	
	private static String[] GAME_COLUMNS = { 
		UcidGameColumns.ACCOUNT,
		UcidGameColumns.GAME_ID,
		UcidGameColumns.GAME_NAME, 
		UcidGameColumns.LAST_LOGIN_TIME
	};
	
	/**
	 * Columns read by queryHistories, which reads only the history table and includes rows marked
	 * 'D'.
	 */
	private static String[] LOGIN_COLUMNS = { 
		UcidHistoryColumns.ACCOUNT,
		UcidHistoryColumns.PASSWORD,
		UcidHistoryColumns.LAST_LOGIN_TIME, 
		UcidHistoryColumns.IS_RANDOM_PASSWORD, 
		UcidHistoryColumns.STATUS
	};
	
	/**
	 * Joined select that returns one row per history account and each of its games, or one row
	 * with null game columns when the account has none. It keeps live rows only and orders them by
	 * newest history login, then newest game login. The game table's account is not selected, so
	 * the account column comes from the history table. queryHistoryWithFilter replaces {where}
	 * with an extra " and ..." clause or with nothing.
	 */
	private String selectSql = "select "
			+ historyColumn(UcidHistoryColumns.ACCOUNT) + ","
			+ historyColumn(UcidHistoryColumns.PASSWORD) + ","
			+ historyColumn(UcidHistoryColumns.LAST_LOGIN_TIME) + ","
			+ historyColumn(UcidHistoryColumns.IS_RANDOM_PASSWORD) + ","
			+ historyColumn(UcidHistoryColumns.STATUS) + ","
			+ gameColumn(UcidGameColumns.GAME_ID) + ","
			+ gameColumn(UcidGameColumns.GAME_NAME) + ","
			+ aliasedGameColumn(UcidGameColumns.LAST_LOGIN_TIME, LAST_LOGIN_ALIAS) 
			+ " from " 
			+ TABLE_HISTORY
			+ " left join " 
			+ TABLE_GAME 
			+ " on " 
			+ qualifiedGameColumn(UcidGameColumns.ACCOUNT)
			+ " = "
			+ qualifiedHistoryColumn(UcidHistoryColumns.ACCOUNT) + " where "
			+ qualifiedHistoryColumn(UcidHistoryColumns.STATUS) + " <> 'D' {where} order by "
			+ qualifiedHistoryColumn(UcidHistoryColumns.LAST_LOGIN_TIME)
			+ " desc, " 
			+ qualifiedGameColumn(UcidGameColumns.LAST_LOGIN_TIME) 
			+ " desc";
    
    public static final class UcidHistoryColumns implements BaseColumns {
        private UcidHistoryColumns() {
	    }
        public static final String ACCOUNT = "account";
        public static final String PASSWORD = "password";
        public static final String LAST_LOGIN_TIME = "last_login_time";
        public static final String IS_RANDOM_PASSWORD = "is_random_password";
        public static final String STATUS = "status";
    }
    
    public static final class UcidGameColumns implements BaseColumns {
        private UcidGameColumns() {
        }
        public static final String ACCOUNT = "account";
        public static final String GAME_ID = "game_id";
        public static final String GAME_NAME = "game_name";
        public static final String LAST_LOGIN_TIME = "last_login_time";
    }
    
    /**
     * Example: aliasedHistoryColumn("status", "status") gives "ucid_history.status status"; the
     * alias keeps the bare name as the cursor column name.
     */
    private static String aliasedHistoryColumn(String col, String alias) {
        return TABLE_HISTORY + "." + col + " " + alias;
    }

    private static String historyColumn(String col) {
        return aliasedHistoryColumn(col, col);
    }

    private static String qualifiedHistoryColumn(String col) {
        return TABLE_HISTORY + "." + col;
    }
    
    private static String aliasedGameColumn(String col, String alias) {
        return TABLE_GAME + "." + col + " " + alias;
    }

    private static String gameColumn(String col) {
        return aliasedGameColumn(col, col);
    }

    private static String qualifiedGameColumn(String col) {
        return TABLE_GAME + "." + col;
    }

    /////////////////////////////////////////////////////////////////////////////
    //                                                                         //
    //                         Ucid history table                              //
    //                                                                         //
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Inserts the ucid history into the default database.
     */
    public boolean insertHistoryToDefault(LoginRecord history) {
        // Operation 1 is the value the read methods map to the writable primary database.
        return insertHistory(history, 1);
    }
    
    public boolean insertHistory(LoginRecord history, int operation) {
        ContentValues values = buildHistoryValues(history);
        // Values come from buildHistoryValues, so the stored password is encoded and an empty
        // account leaves the account column out.
        return insert(values, TABLE_HISTORY, operation);
    }
    
    /**
     * Updates the ucid history of the record's account in the default database.
     */
    public int updateHistoryToDefault(LoginRecord history) {
        return updateHistory(history, 1);
    }
    
    public int updateHistory(LoginRecord history, int operation) {
        int updatedRows = 0;
        String account = history.getAccount();
        // A null or empty account returns 0 without touching the database, because the where
        // clause is keyed on the account.
        if (account != null && account.length() != 0) {
            ContentValues values = buildHistoryValues(history);
            // The account passes through SqlHelper.escape before it is quoted into the where
            // clause.
            String where = UcidHistoryColumns.ACCOUNT + "='"
                    + SqlHelper.escape(history.getAccount()) + "'";
            updatedRows = update(values, where, TABLE_HISTORY, operation);
        }
        return updatedRows;
    }
    
    public int updateRandomPassword(LoginRecord history, boolean isRandomPwd) {
        int updatedRows = 0;
        String account = history.getAccount();
        if (account != null && account.length() != 0) {
            // Rewrites every history column from the record, then overrides the random-password
            // flag with the argument instead of the record's own flag.
            ContentValues values = buildHistoryValues(history);
            if (isRandomPwd) {
            	values.put(UcidHistoryColumns.IS_RANDOM_PASSWORD, 1);
            } else {
            	values.put(UcidHistoryColumns.IS_RANDOM_PASSWORD, 0);
            }
            String where = UcidHistoryColumns.ACCOUNT + "='"
                    + SqlHelper.escape(history.getAccount()) + "'";
            // Unlike updateHistory, this call passes no operation flag to update.
            updatedRows = update(values, where, TABLE_HISTORY);
        }
        return updatedRows;
    }
    
    /**
     * Soft delete: the row stays, status becomes 'D', and last_login_time is set to now. selectSql
     * and countLoginHistories both exclude rows with status 'D'.
     */
    public int markHistoryDeleted(LoginRecord history) {
        int updatedRows = 0;
        if (history.getAccount() != null && history.getAccount().length() != 0) {
            String where = UcidHistoryColumns.ACCOUNT + "='"
                    + SqlHelper.escape(history.getAccount()) + "'";
            ContentValues values = new ContentValues();
            values.put(UcidHistoryColumns.STATUS, "D");
            values.put(UcidHistoryColumns.LAST_LOGIN_TIME, System.currentTimeMillis());
            updatedRows = update(values, where, TABLE_HISTORY);
        }
        return updatedRows;
    }
    
    public void updateRandomPasswordFlag(LoginRecord history) {
        updateRandomPassword(history, history.isRandomPassword());
    }
    
    public ArrayList<LoginRecord> getAllHistories() {
        // Reads with operation 1 through the joined query. Results follow selectSql's ordering and
        // include queryHistoryWithFilter's handling of AppContext.extraData.
        return getHistories(1);
    }
    
    public ArrayList<LoginRecord> getHistories(int operation) {
        String orderBy = UcidHistoryColumns.LAST_LOGIN_TIME + " DESC";
        return queryHistoryByColumns(HISTORY_COLUMNS, orderBy, operation);
    }
    
    public ArrayList<LoginRecord> queryHistories(int operation) {
        ArrayList<LoginRecord> histories = new ArrayList<LoginRecord>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        synchronized (DB_LOCK) {
            try {
                // 0 selects the secondary database; any other value selects the writable primary
                // one.
                if (operation == 0) {
                    db = getSecondaryDatabase();
                } else {
                    db = getWritableDb();
                }
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(TABLE_HISTORY);
                // No selection or order is given, so this returns every history row, including
                // rows marked 'D', in the order SQLite returns them.
                cursor = qb.query(db, LOGIN_COLUMNS, null, null, null, null, null);
                LoginRecord history;
                while (cursor.moveToNext()) {
                    history = new LoginRecord();
                    history.setAccount(
                            cursor.getString(cursor.getColumnIndex(
                                    UcidHistoryColumns.ACCOUNT)));
                    
                    String password = cursor.getString(cursor.getColumnIndex(
                            UcidHistoryColumns.PASSWORD));
                    // An empty stored password stays empty instead of being decoded.
                    if (password != null && password.length() > 0) {
                        password = Md5Util.decode(TextUtils.convert(password));
                        history.setPassword(password);
                    } else {
                        history.setPassword("");
                    }
                    
                    long lastLoginTime = cursor.getLong(cursor.getColumnIndex(
                            UcidHistoryColumns.LAST_LOGIN_TIME));
                    history.setLastLoginTime(lastLoginTime);
                    
                    int randomPassword = cursor.getInt(cursor.getColumnIndex(
                            UcidHistoryColumns.IS_RANDOM_PASSWORD));
                    boolean isRandomPassword = false;
                    // Only the stored value 1 counts as a random password; any other value reads
                    // as false.
                    if (randomPassword == 1) {
                    	isRandomPassword = true;
                    }
                    history.setRandomPassword(isRandomPassword);
                    
                    String status = cursor.getString(cursor.getColumnIndex(
                            UcidHistoryColumns.STATUS));
                    history.setStatus(status);
                    
                    histories.add(history);
                }
            } catch (Exception exception) {
                Logger
                        .error(
                                TAG,
                                "query",
                                "DB operation problem",
                                "查询操作异常@UcidHistoryDao",
                                exception);
                exception.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return histories;
        }
    }
    
    public LoginRecord findHistoryByAccount(String account) {
    	// Fills {where} with an account filter bound as a parameter, so the account is not escaped
    	// here.
    	String where = " and " + qualifiedHistoryColumn(UcidHistoryColumns.ACCOUNT) + "=?";
    	ArrayList<LoginRecord> results = queryHistoryWithFilter(HISTORY_COLUMNS, where, null, 1, account);
    	
    	// Returns the first joined row for the account, or null when the account has no live row.
    	return results.size() > 0 ? results.get(0) : null;
    }
    
    private ContentValues buildHistoryValues(LoginRecord history) {
        ContentValues values = new ContentValues();
        // An empty account is left out of the values, so an update built from them does not write
        // the account column.
        if (history.getAccount() != null && history.getAccount().length() > 0) {
            values.put(UcidHistoryColumns.ACCOUNT, history.getAccount());
        }
        if (history.getPassword() != null && history.getPassword().length() > 0) {
            String password = history.getPassword();
            // Encodes then converts. Both read paths undo this with convert then decode, so the
            // order of the two calls must stay mirrored.
            password = TextUtils.convert(Md5Util.encode(password));
            values.put(UcidHistoryColumns.PASSWORD, password);
        } else {
            values.put(UcidHistoryColumns.PASSWORD, "");
        }
        // A last login time of zero or below is stored as 0.
        if (history.getLastLoginTime() > 0) {
            values.put(UcidHistoryColumns.LAST_LOGIN_TIME,
                    history.getLastLoginTime());
        } else {
            values.put(UcidHistoryColumns.LAST_LOGIN_TIME, 0);
        }
        
        values.put(UcidHistoryColumns.IS_RANDOM_PASSWORD,
        		history.isRandomPassword() ? 1 : 0);
        // Status is copied as it is, so a null status is stored as null.
        values.put(UcidHistoryColumns.STATUS, history.getStatus());
        return values;
    }
    
    private ArrayList<LoginRecord> queryHistoryByColumns(String[] columns,
            String orderBy, int operation) {
    	// Passes "" as filterParam, which is checked later with StringUtils.isEmpty to decide
    	// whether the AppContext.extraData record may be added.
    	return queryHistoryWithFilter(columns, null, orderBy, operation, "");
    }
    
    private ArrayList<LoginRecord> queryHistoryWithFilter(String[] columns,
    		String filterStatement, String orderBy, int operation, String filterParam) {
        ArrayList<LoginRecord> histories = new ArrayList<LoginRecord>();
        Cursor cursor = null;
        boolean defaultUcidAdded = false;
        synchronized (DB_LOCK) {
            try {
                SQLiteDatabase db = null;
                if (operation == 0) {
                    db = getSecondaryDatabase();
                } else {
                    db = getWritableDb();
                }
                // Works on a copy, so selectSql keeps its {where} token for the next call.
                String sql = this.selectSql;
                if (filterStatement != null) {
                	sql = sql.replace("{where}", filterStatement);
                	// The filter must hold exactly one ? placeholder, because one argument is
                	// always bound on this path.
                	cursor = db.rawQuery(sql, new String[] { String.valueOf(filterParam) });
                } else {
                	sql = sql.replace("{where}", "");
                	cursor = db.rawQuery(sql, null);
                }
                
                LoginRecord history;
                while (cursor.moveToNext()) {
                    history = new LoginRecord();
                    String account = cursor
                            .getString(cursor
                                    .getColumnIndex(UcidHistoryColumns.ACCOUNT));
                    history.setAccount(account);
                    
                    String password = cursor.getString(cursor.getColumnIndex(
                            UcidHistoryColumns.PASSWORD));
                    if (password != null && password.length() > 0) {
                        password = Md5Util.decode(TextUtils.convert(password));
                        history.setPassword(password);
                    } else {
                        history.setPassword("");
                    }
                    
                    long lastLoginTime = cursor.getLong(cursor.getColumnIndex(
                            UcidHistoryColumns.LAST_LOGIN_TIME));
                    history.setLastLoginTime(lastLoginTime);
                    
                    int randomPassword = cursor.getInt(cursor.getColumnIndex(
                            UcidHistoryColumns.IS_RANDOM_PASSWORD));
                    boolean isRandomPassword = false;
                    if (randomPassword == 1) {
                    	isRandomPassword = true;
                    }
                    history.setRandomPassword(isRandomPassword);
                    
                    int gameId = cursor.getInt(cursor.getColumnIndex(
                            UcidGameColumns.GAME_ID));
                    history.setGameId(gameId);
                    
                    String gameName = cursor.getString(cursor.getColumnIndex(
                            UcidGameColumns.GAME_NAME));
                    // An account with no ucid_game row comes back from the left join with a null
                    // game name, which is stored as an empty string.
                    if (gameName == null) {
                        gameName = "";
                    }
                    history.setGameName(gameName);
                    
                    String status = cursor.getString(cursor.getColumnIndex(
                            UcidHistoryColumns.STATUS));
                    history.setStatus(status);
                    
                    // The join yields one row per game of an account; LoginRecord.equals, through
                    // contains, decides which of them are kept. Because an account's rows are
                    // ordered by newest game login, the first row kept for an account carries its
                    // latest game.
                    if (!histories.contains(history)) {
                        // A record whose account equals AppContext.extraData goes to the front and
                        // is remembered, so no synthetic copy is added below.
                        if (AppContext.extraData != null
                                && AppContext.extraData.length() > 0
                                && account.equals(AppContext.extraData)) {
                            histories.add(0, history);
                            defaultUcidAdded = true;
                        } else {
                            histories.add(history);
                        }
                    }
                }
                
                boolean filterParamEmpty = StringUtils.isEmpty(filterParam);
                
                // When extraData names an account with no live row and the caller gave no filter,
                // a record holding only that account and the current time is put first. Example:
                // extraData "abc" with rows for "x" and "y" gives [abc, x, y].
                if (StringUtils.isNotEmpty(AppContext.extraData)
                        && !defaultUcidAdded 
                        && filterParamEmpty) {
                    history = new LoginRecord();
                    history.setAccount(AppContext.extraData);
                    history.setLastLoginTime(System.currentTimeMillis());
                    histories.add(0, history);
                }
            } catch (Exception exception) {
                Logger
                        .error(
                                TAG,
                                "query",
                                "DB operation problem",
                                "查询操作异常@UcidHistoryDao",
                                exception);
                exception.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return histories;
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //                                                                         //
    //                         Ucid game id history table                      //
    //                                                                         //
    /////////////////////////////////////////////////////////////////////////////
    public boolean saveCurrentGame() {
        // Null when canSaveCurrentGame fails; nothing is then written and false is returned.
        ContentValues values = buildCurrentGameValues();
        
        boolean result = false;
        
        if (values != null) {
            // update first
            String where = UcidGameColumns.ACCOUNT + "='"
                    + SqlHelper.escape(AppContext.cpId) + "' and "
                    + UcidGameColumns.GAME_ID + "="
                    + String.valueOf(AppContext.gameParamInfo.getGameId());
            // Update first, keyed on AppContext.cpId and the current game id. A row count of 0
            // means no such row exists yet, so one is inserted; any updated row counts as success.
            int updatedRows = update(values, where, TABLE_GAME);

            // if no such record updating, then insert
            if (updatedRows == 0) {
                result = insert(values, TABLE_GAME);
            } else { // show updated successfully
                result = true;
            }
        }
        return result;
    }
    
    public boolean insertGameHistory(UcidGameHistory history, int operation) {
        ContentValues values = buildGameValues(history);
        // Passes the operation flag through to insert, as insertHistory does.
        return insert(values, TABLE_GAME, operation);
    }
    
    public int updateGameHistory(UcidGameHistory history, int operation) {
        String account = history.getAccount();
        int gameId = history.getGameId();
        int updatedRows = 0;
        if (account != null && account.length() != 0) {
            ContentValues values = buildGameValues(history);
            // Keyed on account and game id, so one row per account and game is updated; an empty
            // account updates nothing and returns 0.
            String where = UcidGameColumns.ACCOUNT + "='"
                    + SqlHelper.escape(account) + "' and "
                    + UcidGameColumns.GAME_ID + "="
                    + gameId;
            updatedRows = update(values, where, TABLE_GAME, operation);
        }
        return updatedRows;
    }
    
    /**
     * Reads every ucid_game row of the chosen database without ordering; unlike the joined read, a
     * null game name stays null.
     */
    public ArrayList<UcidGameHistory> queryGameHistories(int operation) {
        ArrayList<UcidGameHistory> histories = new ArrayList<UcidGameHistory>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        synchronized (DB_LOCK) {
            try {
                if (operation == 0) {
                    db = getSecondaryDatabase();
                } else {
                    db = getWritableDb();
                }
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb
                        .setTables(TABLE_GAME);
                cursor = qb.query(db, GAME_COLUMNS, null,
                        null, null, null, null);
                UcidGameHistory history;
                while (cursor.moveToNext()) {
                    history = new UcidGameHistory();
                    history.setAccount(
                            cursor.getString(cursor.getColumnIndex(
                                    UcidGameColumns.ACCOUNT)));
                    history.setGameId(
                            cursor.getInt(cursor.getColumnIndex(
                                    UcidGameColumns.GAME_ID)));
                    history.setGameName(
                            cursor.getString(cursor.getColumnIndex(
                                    UcidGameColumns.GAME_NAME)));
                    long lastLoginTime = cursor.getLong(cursor.getColumnIndex(
                            UcidGameColumns.LAST_LOGIN_TIME));
                    history.setLastLoginTime(lastLoginTime);
                    
                    histories.add(history);
                }
            } catch (Exception exception) {
                Logger.error(
                        TAG,
                        "getUcidGameidHistories",
                        "DB operation problem",
                        "查询操作异常@UcidHistoryDao",
                        exception);
                exception.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return histories;
        }
    }
    
    /**
     * Requires every AppContext value used by buildCurrentGameValues, plus a logged-in account.
     * The login account is only checked, never written.
     */
    private boolean canSaveCurrentGame() {
        return !StringUtils.isEmpty(AppContext.cpId)
                && AppContext.loginVo != null
                && StringUtils.isNotEmpty(AppContext.loginVo.getAccount())
                && AppContext.gameParamInfo != null
                && AppContext.gameParamInfo.getGameId() != 0
                && AppContext.gameVersionName != null
                && AppContext.gameVersionName.length() != 0;
    }
    
    private ContentValues buildCurrentGameValues() {
        ContentValues values = null;
        if (canSaveCurrentGame()) {
            values = new ContentValues();
            // The game row's account column is filled from AppContext.cpId.
            values.put(UcidGameColumns.ACCOUNT, AppContext.cpId);
            values.put(UcidGameColumns.GAME_ID, AppContext.gameParamInfo.getGameId());
            values.put(UcidGameColumns.GAME_NAME, AppContext.gameVersionName);
            // Each save stamps the current time, which selectSql uses to order an account's games.
            values.put(UcidGameColumns.LAST_LOGIN_TIME, System.currentTimeMillis());
        }
        return values;
    }
    
    private ContentValues buildGameValues(UcidGameHistory history) {
        ContentValues values = null;
        // A null history yields null values.
        if (history != null) {
            values = new ContentValues();
            values.put(UcidGameColumns.ACCOUNT, history.getAccount());
            values.put(UcidGameColumns.GAME_ID, history.getGameId());
            values.put(UcidGameColumns.GAME_NAME, history.getGameName());
            values.put(UcidGameColumns.LAST_LOGIN_TIME, history.getLastLoginTime());
        }
        return values;
    }
    
    /**
     * 保存新的登录历史前保留的条数：保存后新增一条时，登录历史最多有 MAX_HISTORIES + 1 条。
     */
    public static final int MAX_HISTORIES = 5;

    /**
     * 登录历史超过 MAX_HISTORIES 条时，把最早登录的几条标记为删除，只留 MAX_HISTORIES 条（每次保存登录历史前执行，
     * 随后的保存可能再新增一条）。
     */
    public void cleanUp() {
        // A count of -1 (null cursor), or 0 after a failed read, never exceeds the limit, so
        // nothing is marked.
        int count = countLoginHistories();
        if (count > MAX_HISTORIES) {
            ArrayList<LoginRecord> histories = getAllHistories();
            // Walks from the end of the newest-first list, so the oldest logins are marked first.
            // Example: 8 live rows marks the last 3 and stops at 5. A record whose mark changes no
            // row, such as an empty account or the synthetic extraData record, does not lower the
            // count, and the walk moves on.
            for (int i = histories.size() - 1; i >= 0 && count > MAX_HISTORIES; i--) {
                if (markHistoryDeleted(histories.get(i)) > 0) {
                    count--;
                }
            }
        }
    }

    public int countLoginHistories() {
    	int count = 0;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        synchronized (DB_LOCK) {
            try {
                // The database is chosen through DbSelector rather than an operation flag.
                if (DbSelector.usePrimary()) {
                    db = getWritableDb();
                } else {
                    db = getSecondaryDatabase();
                }
                // Counts only live rows, using the same status filter as selectSql.
                String sql = "select count(*) from " + " "
                		+ TABLE_HISTORY + " " + "where "
                		+ UcidHistoryColumns.STATUS + " <> 'D'";
                
                cursor = db.rawQuery(sql, null);
                // A null cursor gives -1, while an exception leaves the count at 0.
                if (cursor == null) {
                    count = -1;
                } else if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception exception) {
                Logger.error(
                        TAG,
                        "getUcidLoginHistoryCount",
                        "DB operation problem",
                        "查询操作异常@UcidHistoryDao",
                        exception);
                exception.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }
    }
}
