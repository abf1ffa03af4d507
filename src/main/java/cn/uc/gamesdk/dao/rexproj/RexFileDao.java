/*
 * Stores RexFile records in rex_file on the main database. saveRexFile keeps one row per node id
 * and path by trying an update first and inserting only when no row matched; this rule lives in
 * the code, not in a table constraint. saveRexFiles wraps many saves in one transaction. Lookups
 * rebuild a RexFile from its row, and deletes go by row id, by node id or by the whole table.
 */
package cn.uc.gamesdk.dao.rexproj;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.uc.gamesdk.dao.DbDao;
import cn.uc.gamesdk.model.rex.RexFile;

import java.util.ArrayList;

/**
 * 资源文件Dao类，节点内的文件路径唯一
 */
public class RexFileDao extends DbDao {

	public static final String TABLE_NAME = "rex_file";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_NODE_ID = "rex_node_id";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_IS_VALID = "is_valid";
	private static final String COLUMN_LAST_MODIFIED = "last_modified";

	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + " (" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NODE_ID + " integer, " + COLUMN_NAME + " text, "
			+ COLUMN_PATH + " text, " + COLUMN_IS_VALID + " integer, " + COLUMN_LAST_MODIFIED + " integer)";

	/**
	 * Selection for a single file; the node id is bound first and the path second, both as
	 * strings.
	 */
	private static final String WHERE_UNIQUE = COLUMN_NODE_ID + " = ? and " + COLUMN_PATH + " = ?";

	/**
	 * 保存文件记录：同一节点下同路径的记录已存在时更新它，否则插入
	 */
	public void saveRexFile(RexFile rexFile) {
		SQLiteDatabase db = getWritableDb();
		String[] args = { String.valueOf(rexFile.getNodeId()), rexFile.getPath() };
		ContentValues values = new ContentValues();
		values.put(COLUMN_NODE_ID, rexFile.getNodeId());
		values.put(COLUMN_NAME, rexFile.getName());
		values.put(COLUMN_PATH, rexFile.getPath());
		values.put(COLUMN_IS_VALID, rexFile.isValid() ? 1 : 0);
		values.put(COLUMN_LAST_MODIFIED, rexFile.getLastModified());
		// update returns the number of matched rows. 0 means no row exists for this node and path,
		// so a new one is inserted; when the update matches, the object's id is left as it was.
		if (db.update(TABLE_NAME, values, WHERE_UNIQUE, args) == 0) {
			// insert returns -1 on failure, and that -1 then becomes the object's id.
			rexFile.setId(db.insert(TABLE_NAME, null, values));
		}
	}

	/**
	 * 在一个事务中保存多个文件记录
	 */
	public void saveRexFiles(ArrayList<RexFile> rexFiles) {
		SQLiteDatabase db = getWritableDb();
		// saveRexFile fetches the writable database again and normally gets this same instance, so
		// its writes join this transaction.
		db.beginTransaction();
		try {
			for (RexFile rexFile : rexFiles) {
				saveRexFile(rexFile);
			}
			// Without this mark, endTransaction rolls back, so an exception in any single save
			// discards all of them.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 按节点id和文件绝对路径查找，没有时返回null
	 */
	public RexFile findRexFile(long rexNodeId, String path) {
		Cursor c = getReadableDb().query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_NODE_ID, COLUMN_NAME,
				COLUMN_PATH, COLUMN_IS_VALID, COLUMN_LAST_MODIFIED }, WHERE_UNIQUE,
				new String[] { String.valueOf(rexNodeId), path }, null, null, null);
		RexFile rexFile = null;
		try {
			// Only the first matching row is read.
			if (c.moveToNext()) {
				rexFile = new RexFile();
				rexFile.setId(c.getLong(0));
				rexFile.setNodeId(c.getLong(1));
				rexFile.setName(c.getString(2));
				rexFile.setPath(c.getString(3));
				// is_valid is stored as 1 or 0; any value other than 1 reads as false.
				rexFile.setValid(c.getInt(4) == 1);
				rexFile.setLastModified(c.getLong(5));
			}
		} finally {
			closeCursor(c);
		}
		return rexFile;
	}

	public int deleteRexFile(RexFile rexFile) {
		// Deletes by row id, so the object must carry an id set by saveRexFile's insert or by
		// findRexFile. Returns the number of rows removed.
		return getWritableDb().delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] { String.valueOf(rexFile.getId()) });
	}

	public int deleteRexFilesByNodeId(long rexNodeId) {
		return getWritableDb().delete(TABLE_NAME, COLUMN_NODE_ID + " = ?", new String[] { String.valueOf(rexNodeId) });
	}

	public int deleteAll() {
		return getWritableDb().delete(TABLE_NAME, null, null);
	}
}
