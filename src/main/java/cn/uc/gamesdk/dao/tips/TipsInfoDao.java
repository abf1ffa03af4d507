/*
 * Keeps pushed tips in the msg_tips_info table, scoped by the current user id in AppContext.ucid.
 * saveTipsInfos inserts each tip unless existsInDb finds the same msg_id already stored for that
 * user. loadPendingTips first deletes tips whose end time has passed, then returns the user's
 * started tips as a queue sorted by priority and then msg_id. removeTips deletes one tip by its
 * row id. Saves, the expiry delete and removal are synchronized on the DAO instance; the existence
 * check and the query each run in their own transaction.
 */
package cn.uc.gamesdk.dao.tips;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.DbDao;
import cn.uc.gamesdk.model.TipsInfo;
import cn.uc.gamesdk.log.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 此页面管理在数据库中的Tips的类型。
 */
public class TipsInfoDao extends DbDao {

	/** TAG */
	private static final String TAG = "TipsInfoManagerDao";

	/**
	 * 数据表名
	 */
	private static final String TABLE_NAME = "msg_tips_info";

	/**
	 * 提示信息 <br>
	 */
	public static final class TipsColumns implements BaseColumns {
		// 没有实例
		private TipsColumns() {
		};

		/**
		 * 消息编号
		 */
		public static final String COLUMN_MSG_ID = "msg_id";

		/**
		 * 用户编码
		 */
		public static final String COLUMN_UCID = "ucid";

		/**
		 * 消息内容
		 */
		public static final String COLUMN_CONTENT = "content";

		/**
		 * 内容URL
		 */
		public static final String COLUMN_CONTENT_URL = "content_url";

		/**
		 * 优先级
		 */
		public static final String COLUMN_PRIORITY = "priority";

		/**
		 * 消息速率
		 */
		public static final String COLUMN_MSG_RATE = "msg_rate";

		/**
		 * 显示时长
		 */
		public static final String COLUMN_DISPLAY_TIME = "display_time";

		/**
		 * 开始时间
		 */
		public static final String COLUMN_START_TIME = "start_time";

		/**
		 * 结束时间
		 */
		public static final String COLUMN_END_TIME = "end_time";

		/**
		 * 游戏编号
		 */
		public static final String COLUMN_GAME_ID = "game_id";

		/**
		 * 消息类型
		 */
		public static final String COLUMN_MSG_TYPE = "msg_Type";
	}

	/**
	 * 保存消息
	 * 
	 * @param tipsList
	 */
	public synchronized void saveTipsInfos(List<TipsInfo> tipsList) {
		ContentValues contentValues;
		// A skipped or failed tip is only logged and the loop goes on, so one bad entry does not
		// stop the rest. The caller gets no report of failures.
		for (TipsInfo tips : tipsList) {
			// 同一条数据重复存库的话，只存取一次
			if (!existsInDb(tips)) {
				contentValues = buildContentValues(tips);
				if (contentValues == null) {
					Logger.log(TAG, "insertTipsInfos", "contentValues 为空");
					continue;
				}

				// 将contentValues保存到指定的table中
				boolean inserted = insert(contentValues, TABLE_NAME);
				if (!inserted) {
					Logger.log(TAG, "insertTipsInfos", "插入数据异常");
					Log.e(TABLE_NAME, "插入数据异常");
				}

			} else {
				// 意外发生，TIPS数据重复了
				Logger.log(TABLE_NAME, "insertTipsInfoToDB", "数据库中已存在 MSG_ID 为" + tips.getMsgId() + "的记录");
			}
		}

	}

	/**
	 * 根据TIPS创建ContentValues用来保存到数据库
	 * 
	 * @param tips
	 * @return 对象
	 */
	private static ContentValues buildContentValues(TipsInfo tips) {
		// Copies all eleven tip fields; _id is left to SQLite.
		ContentValues cv = new ContentValues();

		// TIPS
		cv.put(TipsColumns.COLUMN_CONTENT, tips.getContent());
		cv.put(TipsColumns.COLUMN_CONTENT_URL, tips.getContentUrl());
		cv.put(TipsColumns.COLUMN_DISPLAY_TIME, tips.getDisplayTime());
		cv.put(TipsColumns.COLUMN_END_TIME, tips.getEndTime());
		cv.put(TipsColumns.COLUMN_GAME_ID, tips.getGameId());
		cv.put(TipsColumns.COLUMN_MSG_ID, tips.getMsgId());
		cv.put(TipsColumns.COLUMN_MSG_RATE, tips.getMsgRate());
		cv.put(TipsColumns.COLUMN_MSG_TYPE, tips.getMsgType());
		cv.put(TipsColumns.COLUMN_PRIORITY, tips.getPriority());
		cv.put(TipsColumns.COLUMN_START_TIME, tips.getStartTime());
		cv.put(TipsColumns.COLUMN_UCID, tips.getUcid());

		return cv;
	}

	/**
	 * 查找数据是否已经存在于数据库中
	 * 
	 * @param tip
	 *            需要查找的通知
	 * @return 是否存在
	 */
	private boolean existsInDb(TipsInfo tip) {
		// The lookup uses the current AppContext.ucid rather than the tip's own ucid. It is true
		// when at least one row matches.
		boolean result = false;
		SQLiteDatabase db = getReadableDb();
		// The transaction is marked successful after the read, and the finally block always ends
		// it, even if the query throws.
		db.beginTransaction();
		try {
			String sql = " select msg_id from  msg_tips_info where ucid = " + AppContext.ucid + " AND msg_id = "
			        + tip.getMsgId() + ";";

			Cursor c = db.rawQuery(sql, null);

			// Any matching row is enough to make the result true.
			while (c.moveToNext()) {
				result = true;
			}
			closeCursor(c);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return result;
	}

	/**
	 * 从数据库中获取TIPS列表
	 * 
	 * @return TipsInfo 对象
	 */
	public Queue<TipsInfo> loadPendingTips() {
		// Expired rows are deleted first because queryTips filters only on ucid and start time.
		// Without this step, it would also return tips whose end time has passed.
		int deleteCount = deleteExpired();
		if (deleteCount != 0) {
			Logger.log(TAG, "readTips", "清除" + deleteCount + "条过期记录");
		}
		return queryTips();
	}

	/**
	 * 删除过期数据<br>
	 * 返回删除的条目数
	 * 
	 * @return int
	 */
	private synchronized int deleteExpired() {

		long now = System.currentTimeMillis();
		// now is in epoch milliseconds, and <= means a tip ending exactly at now counts as
		// expired. For example, end_time 5000 with now 5000 is deleted.
		String where = TipsColumns.COLUMN_END_TIME + " <= " + now;

		// 因为是过期数据，删除即可，不需要更新
		return deleteWhere(where, TABLE_NAME);
	}

	/**
	 * 从数据库中获取指定条件的Tips信息。
	 * 
	 * @return Queue<TipsInfo>
	 */
	private Queue<TipsInfo> queryTips() {
		// A LinkedList keeps the SQL order. Polling yields the lowest priority value first, with
		// ties broken by smaller msg_id; for example, (priority 1, msg 9) comes before (priority
		// 2, msg 3).
		Queue<TipsInfo> tipsQueue = new LinkedList<TipsInfo>();
		// now is taken once. Tips whose start_time is later than now stay in the table for a later
		// load.
		long now = System.currentTimeMillis();

		SQLiteDatabase db = getReadableDb();
		db.beginTransaction();
		try {
			// 查找所有有效tips，准备返回
			String sql = " select _id , " + TipsColumns.COLUMN_MSG_ID + " , " + TipsColumns.COLUMN_CONTENT + " , "
			        + TipsColumns.COLUMN_CONTENT_URL + " , " + TipsColumns.COLUMN_DISPLAY_TIME + " , "
			        + TipsColumns.COLUMN_END_TIME + " , " + TipsColumns.COLUMN_MSG_RATE + " , " + TipsColumns.COLUMN_MSG_TYPE + "  from "
			        + TipsInfoDao.TABLE_NAME + " where ucid = " + AppContext.ucid + " AND " + TipsColumns.COLUMN_START_TIME
			        + " <= " + now + " order by " + TipsColumns.COLUMN_PRIORITY + " ASC , " + TipsColumns.COLUMN_MSG_ID
			        + " ASC ;";

			Cursor c = db.rawQuery(sql, null);
			TipsInfo info;

			while (c.moveToNext()) {
				// Tips信息对象。
				info = new TipsInfo();

				// priority, start_time, game_id and ucid are not selected, so those fields keep
				// their TipsInfo defaults.
				info.setId(c.getInt(c.getColumnIndex(TipsColumns._ID)));
				info.setContent(c.getString(c.getColumnIndex(TipsColumns.COLUMN_CONTENT)));
				info.setContentUrl(c.getString(c.getColumnIndex(TipsColumns.COLUMN_CONTENT_URL)));
				info.setDisplayTime(c.getInt(c.getColumnIndex(TipsColumns.COLUMN_DISPLAY_TIME)));
				info.setEndTime(c.getLong(c.getColumnIndex(TipsColumns.COLUMN_END_TIME)));
				info.setMsgRate(c.getInt(c.getColumnIndex(TipsColumns.COLUMN_MSG_RATE)));
				info.setMsgId(c.getInt(c.getColumnIndex(TipsColumns.COLUMN_MSG_ID)));
				info.setMsgType(c.getInt(c.getColumnIndex(TipsColumns.COLUMN_MSG_TYPE)));

				tipsQueue.add(info);
			}
			closeCursor(c);

			// The read-only transaction is committed, and the finally block always ends it.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return tipsQueue;
	}

	/**
	 * 根据 id 删除tips
	 * 
	 * @param id
	 */
	public synchronized void removeTips(int id) {
		// This deletes by the table's _id, the value queryTips set through setId, not by msg_id.
		// An unknown id deletes nothing and logs nothing.
		String where = TipsColumns._ID + " = " + id;
		int deleteCount = deleteWhere(where, TABLE_NAME);
		if (deleteCount != 0) {
			Logger.log(TAG, "removeTipsInfo", "deleteCount == " + deleteCount);
		}
	}
}
