/*
 * Stores resource-project records in the rex_proj table, where each record is keyed by its project
 * number plus the SD-card flag. saveRexProj inserts or updates by that pair. When the saved record
 * is valid, it first clears the valid flag on the other valid rows of the same storage side, so
 * findCurValidRexProj expects one valid row per side. Every read turns rows into RexProj objects
 * through cursorToRexProj. findRexProjByStorage reads a storage side's rows and then deletes them.
 * Each save ends by asking WebBridge to clear the webview RAM cache once.
 */
package cn.uc.gamesdk.dao.rexproj;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.dao.DbDao;
import cn.uc.gamesdk.model.rex.RexProj;
import cn.uc.gamesdk.log.Logger;

import java.util.ArrayList;

/**
 * 资源项目设置Dao类
 */
public class RexProjDao extends DbDao {
	
	/** 打印TAG */
	public static final String TAG = "RexProjDao";
	
	/** 表名称 */
	public static final String TABLE_NAME = "rex_proj";

	/** 列名 */
	public static String[] ALL_COLUMNS = {RexProjColumns._ID, RexProjColumns.COLUMN_REX_PROJ_NBR,
	        RexProjColumns.COLUMN_USING_SD, RexProjColumns.COLUMN_STATE, RexProjColumns.COLUMN_IS_VALID,
	        RexProjColumns.COLUMN_LAST_MODIFIED };

	/** 根据提供应用号和是否放在存储卡查询唯一主键 _id 的条件语句 */
	public static final String WHERE_UNIQUE = RexProjColumns.COLUMN_REX_PROJ_NBR + " = ? and "
	        + RexProjColumns.COLUMN_USING_SD + " = ?";

	/**
	 * DB资源记录
	 * 
	 * @param rexProj
	 *            资源信息
	 * @return id
	 */
	public Long saveRexProj(RexProj rexProj) {
		// The pair (rexProjNbr, usingSD) decides between insert and update. The flag is passed as
		// the string "1" or "0" because selection arguments are strings, and cursorToRexProj reads
		// the stored value back as 1 or 0.
		SQLiteDatabase db = getWritableDb();

		// 查询是否有同样的款
		Cursor c = db.query(TABLE_NAME, new String[] { RexProjColumns._ID }, WHERE_UNIQUE, new String[] {
		        rexProj.getRexProjNbr(), (rexProj.isUsingSD() ? "1" : "0") }, null, null, null);

		// 此资源有效时,将其他的有效记录置为无效
		if (rexProj.isValid()) {
			// This runs before the write below. If this record is already stored as valid, it is
			// cleared here too, and the update then sets is_valid back to true. Only the saved
			// record stays valid on its storage side.
			invalidateOthers(rexProj);
		}

		// 构建ContentValues
		ContentValues values = new ContentValues(4);
		// _ID is left out, so an insert lets SQLite assign it and an update keeps the existing
		// one.
		values.put(RexProjColumns.COLUMN_REX_PROJ_NBR, rexProj.getRexProjNbr());
		values.put(RexProjColumns.COLUMN_USING_SD, rexProj.isUsingSD());
		values.put(RexProjColumns.COLUMN_STATE, rexProj.getState());
		values.put(RexProjColumns.COLUMN_IS_VALID, rexProj.isValid());
		values.put(RexProjColumns.COLUMN_LAST_MODIFIED, rexProj.getLastModified());

		// 插入数据
		long id;
		// When no row has the pair, insert returns the new row id, or -1 if the insert fails.
		// update returns only a row count, so the existing _id is read instead from the cursor
		// taken before the write.
		if (c.getCount() == 0) {
			id = db.insert(TABLE_NAME, null, values);
		} else {
			// 更新已存在待插入的记录
			db.update(TABLE_NAME, values, WHERE_UNIQUE, new String[] { rexProj.getRexProjNbr(),
			        rexProj.isUsingSD() ? "1" : "0" });
			// The first row matched by the unique pair supplies the _id.
			c.moveToNext();
			id = c.getLong(c.getColumnIndex(RexProjColumns._ID));

		}

		// The id is written back into the caller's object, so after an insert it carries the new
		// row id.
		rexProj.setId(id);
		// 释放cursor
		closeCursor(c);
		// This runs after every save, whether it was an insert or an update.
		WebBridge.toClearWebviewRAMCacheOnce();
		return id;
	}

	/**
	 * 读取所有资源信息
	 * 
	 * @return ArrayList <RexProj>
	 */
	public ArrayList<RexProj> findAllRexProj() {
		SQLiteDatabase db = getReadableDb();

		ArrayList<RexProj> retList = new ArrayList<RexProj>();

		// 查询所有记录
		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);

		// The query has no ORDER BY, so rows come in SQLite's order. An empty table gives an empty
		// list, never null.
		while (cursor.moveToNext()) {
			retList.add(cursorToRexProj(cursor));
		}
		closeCursor(cursor);

		return retList;
	}

	/**
	 * 查询当前生效的资源项目
	 * 
	 * @param bUsingSDCard
	 *            是否使用内存卡
	 * @return 生效的资源项目
	 */
	public RexProj findCurValidRexProj(boolean bUsingSDCard) {
		SQLiteDatabase db = getReadableDb();

		// 查询有效记录
		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, RexProjColumns.COLUMN_USING_SD + " =? and "
		        + RexProjColumns.COLUMN_IS_VALID + " = 1", new String[] { bUsingSDCard ? "1" : "0" }, null, null, null);
		RexProj rexProj = null;
		// More than one valid row on a side is only logged; the first row is still returned. No
		// match returns null.
		if (cursor.getCount() > 1) {
			Logger.error(TAG, "findCurValidRexProj", "DB operation problem", "存在多个有效的资源项目");
		}

		// cursorToRexProj always builds a new object, so the loop stops after the first row.
		while (cursor.moveToNext()) {
			rexProj = cursorToRexProj(cursor);
			if (rexProj != null) {
				break;
			}
		}
		closeCursor(cursor);
		return rexProj;
	}

	/**
	 * 查询状态为 2 的资源项目
	 * 
	 * @return 状态为 2 的资源项目, 没有则为 null
	 */
	public RexProj findRexProjByState() {
		SQLiteDatabase db = getReadableDb();

		// Matches state 2 on either storage side and returns the first hit, or null when none
		// exists.
		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, RexProjColumns.COLUMN_STATE + " = ? ",
		        new String[] { String.valueOf(2) }, null, null, null);
		RexProj rexProj = null;

		while (cursor.moveToNext()) {
			rexProj = cursorToRexProj(cursor);
			if (rexProj != null) {
				break;
			}
		}
		closeCursor(cursor);
		return rexProj;
	}

	/**
	 * 删除rexproj信息
	 * 
	 * @param rexProj
	 *            资源信息
	 * @return 删除到的内容
	 */
	public int deleteRexProj(RexProj rexProj) {
		SQLiteDatabase db = getWritableDb();

		// Deletes by the same unique pair that saveRexProj uses. Returns the number of rows
		// removed, which is 0 when nothing matched.
		return db.delete(TABLE_NAME, WHERE_UNIQUE, new String[] { rexProj.getRexProjNbr(),
		        rexProj.isUsingSD() ? "1" : "0" });
	}

	/**
	 * 删除所有项目资源项目信息
	 * 
	 * @return 受影响的条目
	 */
	public int deleteAllRexProj() {
		SQLiteDatabase db = getWritableDb();

		// A null where clause removes every row; the count of deleted rows is returned.
		return db.delete(TABLE_NAME, null, null);
	}

	/**
	 * 根据存储空间，获取dao层RexProj对象集合, 并删除这些记录
	 * 
	 * @param bUsingSDCard
	 *            是否使用内存卡
	 * @return RexProj对象的集合
	 */
	public ArrayList<RexProj> findRexProjByStorage(boolean bUsingSDCard) {
		// A writable database is needed because this method deletes the rows it has just read.
		SQLiteDatabase db = getWritableDb();
		String whereWord = RexProjColumns.COLUMN_USING_SD + "= ?";
		String[] args = { bUsingSDCard ? "1" : "0" };
		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, whereWord, args, null, null, null);
		// 准备集合
		ArrayList<RexProj> rexProjList = new ArrayList<RexProj>(cursor.getCount());
		// All rows are copied into objects before the delete runs with the same where clause and
		// args. The returned list therefore holds exactly the records that are then removed.
		while (cursor.moveToNext()) {
			RexProj rexProj = cursorToRexProj(cursor);
			rexProjList.add(rexProj);
		}
		// 取得集合后，删除资源
		db.delete(TABLE_NAME, whereWord, args);
		closeCursor(cursor);
		return rexProjList;
	}

	/**
	 * 资源记录无效化，返回受影响的条目数
	 * 
	 * @return 受影响的条目
	 */
	private int invalidateOthers(RexProj rexProj) {
		SQLiteDatabase db = getWritableDb();

		ContentValues values = new ContentValues();
		values.put(RexProjColumns.COLUMN_IS_VALID, 0);

		// Sets is_valid to 0 on every valid row of rexProj's storage side, including rexProj's own
		// stored row. Rows on the other side are untouched. saveRexProj ignores the returned
		// count.
		return db.update(TABLE_NAME, values, RexProjColumns.COLUMN_IS_VALID + " = ? and "
		        + RexProjColumns.COLUMN_USING_SD + " = ? ", new String[] { "1", rexProj.isUsingSD() ? "1" : "0" });

	}

	/**
	 * Cursor 转换成 RexProj
	 * 
	 * @param cursor
	 * @return RexProj
	 */
	private RexProj cursorToRexProj(Cursor cursor) {
		// 取得数据
		long id = cursor.getLong(cursor.getColumnIndex(RexProjColumns._ID));
		// Columns are looked up by name, so the cursor must include every name in ALL_COLUMNS.
		String rexProjNbr = cursor.getString(cursor.getColumnIndex(RexProjColumns.COLUMN_REX_PROJ_NBR));
		// A stored 1 maps to true and any other value maps to false, for both flags.
		boolean isValid = cursor.getInt(cursor.getColumnIndex(RexProjColumns.COLUMN_IS_VALID)) == 1;
		boolean isUsingSDCard = cursor.getInt(cursor.getColumnIndex(RexProjColumns.COLUMN_USING_SD)) == 1;
		long lastModified = cursor.getLong(cursor.getColumnIndex(RexProjColumns.COLUMN_LAST_MODIFIED));
		int state = cursor.getInt(cursor.getColumnIndex(RexProjColumns.COLUMN_STATE));

		// 放入对象
		RexProj rexProj = new RexProj();
		rexProj.setLastModified(lastModified);
		rexProj.setUsingSD(isUsingSDCard);
		rexProj.setState(state);
		rexProj.setValid(isValid);
		rexProj.setRexProjNbr(rexProjNbr);
		rexProj.setId(id);
		return rexProj;
	}

	/**
	 * 资源项目列
	 */
	public static final class RexProjColumns implements BaseColumns {

		// 没有实例
		private RexProjColumns() {
		}

		/** 列<BR>
		 * [列说明] <br>
		 * 资源项目编号 <br>
		 */
		public static final String COLUMN_REX_PROJ_NBR = "rex_proj_nbr";

		/** 列<BR>
		 * [列说明] <br>
		 * 是否使用存储卡安装 <br>
		 */
		public static final String COLUMN_USING_SD = "using_sd";

		/** 列<BR>
		 * [列说明] <br>
		 * 状态 <br>
		 */
		public static final String COLUMN_STATE = "state";

		/** 列<BR>
		 * [列说明] <br>
		 * 是否实效, 最新的资源为有效的 <br>
		 */
		public static final String COLUMN_IS_VALID = "is_valid";

		/** 列<BR>
		 * [列说明] <br>
		 * 最后修改时间 <br>
		 */
		public static final String COLUMN_LAST_MODIFIED = "last_modified";
	}

}
