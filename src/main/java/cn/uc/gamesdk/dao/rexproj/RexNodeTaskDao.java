/*
 * Stores node update tasks in SQLite, one row per task, each tagged with its project id. saveTask
 * writes a task's six fields as a new row. findTasksByProj reads one project's rows back in
 * insertion order, because the autoincrement _id grows with each insert. clearTasks empties the
 * table for every project at once. Reads and writes go through the database handles inherited from
 * DbDao.
 */
package cn.uc.gamesdk.dao.rexproj;

import android.content.ContentValues;
import android.database.Cursor;

import cn.uc.gamesdk.dao.DbDao;
import cn.uc.gamesdk.model.rex.RexNodeTask;
import cn.uc.gamesdk.model.rex.RexProj;

import java.util.ArrayList;

/**
 * 节点更新任务Dao类
 */
public class RexNodeTaskDao extends DbDao {

	public static final String TABLE_NAME = "rex_node_task";

	/**
	 * Used only as the sort key in findTasksByProj; a loaded RexNodeTask never receives it.
	 */
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_PROJ_ID = "rex_proj_id";
	private static final String COLUMN_NODE_NBR = "node_nbr";
	private static final String COLUMN_VER = "ver";
	private static final String COLUMN_ENTRY = "entry";
	private static final String COLUMN_DOWN_PATH = "down_path";
	private static final String COLUMN_OPERATION = "operation";

	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + " (" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_PROJ_ID + " integer, " + COLUMN_NODE_NBR + " text, "
			+ COLUMN_VER + " text, " + COLUMN_ENTRY + " text, " + COLUMN_DOWN_PATH + " text, " + COLUMN_OPERATION
			+ " text)";

	public long saveTask(RexNodeTask task) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROJ_ID, task.getProjId());
		values.put(COLUMN_NODE_NBR, task.getNodeNbr());
		values.put(COLUMN_VER, task.getVer());
		values.put(COLUMN_ENTRY, task.getEntry());
		values.put(COLUMN_DOWN_PATH, task.getDownPath());
		values.put(COLUMN_OPERATION, task.getOperation());
		return getWritableDb().insert(TABLE_NAME, null, values);
	}

	/**
	 * 项目的任务，按保存顺序
	 */
	public ArrayList<RexNodeTask> findTasksByProj(RexProj rexProj) {
		// Selecting the six columns in this order fixes the indices read below: 0 is the project
		// id and 5 is the operation. The project id is bound as a string argument taken from
		// rexProj.getId().
		Cursor c = getReadableDb().query(TABLE_NAME, new String[] { COLUMN_PROJ_ID, COLUMN_NODE_NBR, COLUMN_VER,
				COLUMN_ENTRY, COLUMN_DOWN_PATH, COLUMN_OPERATION }, COLUMN_PROJ_ID + " = ?",
				new String[] { String.valueOf(rexProj.getId()) }, null, null, COLUMN_ID);
		ArrayList<RexNodeTask> list = new ArrayList<RexNodeTask>(c.getCount());
		try {
			while (c.moveToNext()) {
				RexNodeTask task = new RexNodeTask();
				task.setProjId(c.getLong(0));
				task.setNodeNbr(c.getString(1));
				task.setVer(c.getString(2));
				task.setEntry(c.getString(3));
				task.setDownPath(c.getString(4));
				task.setOperation(c.getString(5));
				list.add(task);
			}
		} finally {
			closeCursor(c);
		}
		return list;
	}

	/**
	 * 清空所有节点任务
	 */
	public int clearTasks() {
		return getWritableDb().delete(TABLE_NAME, null, null);
	}
}
