/*
 * Base class for the SDK's SQLite access. A lazily built SQLiteOpenHelper opens the main database
 * in internal storage and creates every table. A second database on external storage holds only
 * the two login-history tables. The helper, its context and the secondary handle are static, so
 * all DAO instances share them. insert, update and deleteWhere hold DB_LOCK, choose a database by
 * the operation code, and log any exception before returning false or 0.
 */
package cn.uc.gamesdk.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.rexproj.RexFileDao;
import cn.uc.gamesdk.dao.rexproj.RexNodeDao;
import cn.uc.gamesdk.dao.rexproj.RexNodeTaskDao;
import cn.uc.gamesdk.dao.rexproj.RexProjDao.RexProjColumns;
import cn.uc.gamesdk.dao.tips.TipsInfoDao.TipsColumns;
import cn.uc.gamesdk.datasync.GameUserDao;
import cn.uc.gamesdk.datasync.UcidHistoryDao.UcidGameColumns;
import cn.uc.gamesdk.datasync.UcidHistoryDao.UcidHistoryColumns;
import cn.uc.gamesdk.log.Logger;

import java.io.File;

/**
 * 所有DAO的基类。主数据库在内部存储（SQLiteOpenHelper 创建全部的表）；
 * 副数据库（operation 0）在sd卡上，只有登录历史的两张表，供同一手机上的游戏共享登录历史。
 * 不带 operation 的 insert/update/deleteWhere 写主数据库。
 */
public class DbDao {
	private static final String TAG = "DbDao";

	public static final String DB_NAME = "ucgamesdk.db";
	/**
	 * Raising this version makes onUpgrade drop every user table and rebuild them, so all stored
	 * rows are lost.
	 */
	private static final int DB_VERSION = 1;

	/** 副数据库在sd卡根目录下的相对路径 */
	public static final String SECONDARY_DB_PATH = "ucgamesdk/db/" + DB_NAME;

	/** 所有数据库操作共用的锁 */
	public static final Object DB_LOCK = new Object();

	private static DbHelper helper = null;
	/**
	 * Records which context built the helper, so getHelper can tell when it must rebuild.
	 */
	private static Context helperContext = null;
	private static SQLiteDatabase secondaryDb = null;

	/**
	 * Shared prefix of the inline table SQL; it ends in ", " so the column list can follow
	 * directly.
	 */
	private static final String ID_COLUMN = "_id integer primary key autoincrement, ";

	/**
	 * Both databases get these tables. The "if not exists" form lets them run again each time the
	 * secondary database is reopened.
	 */
	private static final String[] HISTORY_TABLES_SQL = {
			"create table if not exists ucid_history (" + ID_COLUMN
					+ UcidHistoryColumns.ACCOUNT + " text, "
					+ UcidHistoryColumns.PASSWORD + " text, "
					+ UcidHistoryColumns.LAST_LOGIN_TIME + " integer default 0, "
					+ UcidHistoryColumns.IS_RANDOM_PASSWORD + " integer default 0, "
					+ UcidHistoryColumns.STATUS + " text default 'A')",
			"create table if not exists ucid_game (" + ID_COLUMN
					+ UcidGameColumns.ACCOUNT + " text, "
					+ UcidGameColumns.GAME_ID + " integer, "
					+ UcidGameColumns.GAME_NAME + " text, "
					+ UcidGameColumns.LAST_LOGIN_TIME + " integer default 0)" };

	/**
	 * Only the main database gets these tables.
	 */
	private static final String[] OTHER_TABLES_SQL = {
			GameUserDao.CREATE_SQL,
			"create table if not exists msg_tips_info (" + ID_COLUMN
					+ TipsColumns.COLUMN_MSG_ID + " integer, "
					+ TipsColumns.COLUMN_UCID + " integer, "
					+ TipsColumns.COLUMN_CONTENT + " text, "
					+ TipsColumns.COLUMN_CONTENT_URL + " text, "
					+ TipsColumns.COLUMN_PRIORITY + " integer, "
					+ TipsColumns.COLUMN_MSG_RATE + " integer, "
					+ TipsColumns.COLUMN_DISPLAY_TIME + " integer, "
					+ TipsColumns.COLUMN_START_TIME + " integer, "
					+ TipsColumns.COLUMN_END_TIME + " integer, "
					+ TipsColumns.COLUMN_GAME_ID + " integer, "
					+ TipsColumns.COLUMN_MSG_TYPE + " integer)",
			"create table if not exists rex_proj (" + ID_COLUMN
					+ RexProjColumns.COLUMN_REX_PROJ_NBR + " text, "
					+ RexProjColumns.COLUMN_USING_SD + " integer, "
					+ RexProjColumns.COLUMN_STATE + " integer, "
					+ RexProjColumns.COLUMN_IS_VALID + " integer, "
					+ RexProjColumns.COLUMN_LAST_MODIFIED + " integer)",
			RexNodeDao.CREATE_SQL,
			RexFileDao.CREATE_SQL,
			RexNodeTaskDao.CREATE_SQL };

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db, HISTORY_TABLES_SQL);
			createTables(db, OTHER_TABLES_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 旧版本的表全部重建
			Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'"
					+ " and name not like 'sqlite_%' and name <> 'android_metadata'", null);
			try {
				while (c.moveToNext()) {
					db.execSQL("drop table if exists " + c.getString(0));
				}
			} finally {
				c.close();
			}
			// Recreates the full schema once the drops are done.
			onCreate(db);
		}
	}

	private static void createTables(SQLiteDatabase db, String[] sqls) {
		for (String sql : sqls) {
			db.execSQL(sql);
		}
	}

	private static synchronized DbHelper getHelper() {
		Context context = AppContext.getContext().getApplicationContext();
		// If the application context changes, the old helper is closed before a new one replaces
		// it. Databases opened from the old helper are closed with it.
		if (helper == null || helperContext != context) {
			if (helper != null) {
				helper.close();
			}
			helper = new DbHelper(context);
			helperContext = context;
		}
		return helper;
	}

	/**
	 * sd卡上副数据库的文件，sd卡不可用时为null。
	 */
	public static File getSecondaryDatabaseFile() {
		// Only the exact MEDIA_MOUNTED state counts; read-only media also returns null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return new File(Environment.getExternalStorageDirectory(), SECONDARY_DB_PATH);
	}

	public SQLiteDatabase getReadableDb() {
		return getHelper().getReadableDatabase();
	}

	/**
	 * 主数据库（内部存储）。
	 */
	public SQLiteDatabase getWritableDb() {
		return getHelper().getWritableDatabase();
	}

	/**
	 * sd卡上的副数据库，没有时创建；sd卡不可用时返回null。
	 */
	public SQLiteDatabase getSecondaryDatabase() {
		synchronized (DB_LOCK) {
			File file = getSecondaryDatabaseFile();
			if (file == null) {
				return null;
			}
			// The secondary database is reopened when there is no handle, the handle was closed,
			// the file was deleted, or the storage path changed.
			if (secondaryDb == null || !secondaryDb.isOpen() || !file.exists()
					|| !file.getPath().equals(secondaryDb.getPath())) {
				if (secondaryDb != null && secondaryDb.isOpen()) {
					secondaryDb.close();
				}
				// The handle is cleared first, so a failure below leaves no stale handle behind.
				secondaryDb = null;
				File dir = file.getParentFile();
				// The isDirectory test runs first, so an existing directory skips mkdirs; a false
				// result from mkdirs then means the directory could not be made.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					Logger.warn(TAG, "getSecondaryDatabase", "无法创建目录" + dir);
					return null;
				}
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
				// The history tables are ensured on every reopen, because the file may already
				// exist without them.
				createTables(db, HISTORY_TABLES_SQL);
				secondaryDb = db;
			}
			return secondaryDb;
		}
	}

	private SQLiteDatabase getDatabase(int operation) {
		// Only 0 selects the secondary database; any other value, including the 1 used by the
		// short overloads, selects the main one. A null secondary makes the write throw, and the
		// caller's catch turns that into false or 0.
		return operation == 0 ? getSecondaryDatabase() : getWritableDb();
	}

	public boolean insert(ContentValues values, String table) {
		return insert(values, table, 1);
	}

	/**
	 * @param operation 0 写sd卡上的副数据库，其他值写主数据库
	 */
	public boolean insert(ContentValues values, String table, int operation) {
		synchronized (DB_LOCK) {
			try {
				// SQLiteDatabase.insert returns -1 on failure, which becomes false here.
				return getDatabase(operation).insert(table, null, values) != -1;
			} catch (Exception e) {
				Logger.error(TAG, "insert", "DB operation problem", "插入操作异常@" + table, e);
				return false;
			}
		}
	}

	public int update(ContentValues values, String where, String table) {
		return update(values, where, table, 1);
	}

	/**
	 * @param operation 0 更新sd卡上的副数据库，其他值更新主数据库
	 */
	public int update(ContentValues values, String where, String table, int operation) {
		synchronized (DB_LOCK) {
			try {
				// No bind arguments are passed, so any values in where must already be written
				// into the string. The result is the number of rows changed.
				return getDatabase(operation).update(table, values, where, null);
			} catch (Exception e) {
				Logger.error(TAG, "update", "DB operation problem", "更新操作异常@" + table, e);
				return 0;
			}
		}
	}

	/**
	 * This always deletes from the main database; there is no overload for the secondary one.
	 */
	public int deleteWhere(String where, String table) {
		synchronized (DB_LOCK) {
			try {
				return getWritableDb().delete(table, where, null);
			} catch (Exception e) {
				Logger.error(TAG, "deleteWhere", "DB operation problem", "删除操作异常@" + table, e);
				return 0;
			}
		}
	}

	public void closeCursor(Cursor cursor) {
		// Accepts null and already-closed cursors, so finally blocks can call it unconditionally.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
