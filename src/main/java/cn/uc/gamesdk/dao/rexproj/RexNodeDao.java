/*
 * Stores RexNode records in rex_node on the main database, one row per project id and node number.
 * saveRexNode looks that pair up first, updates the found row or inserts a new one, and in both
 * cases writes the row id back onto the node. All reads go through one private query helper that
 * orders rows by id and maps every column.
 */
package cn.uc.gamesdk.dao.rexproj;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.uc.gamesdk.dao.DbDao;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexProj;

import java.util.ArrayList;

/**
 * 资源节点Dao类，项目内的节点编号唯一
 */
public class RexNodeDao extends DbDao {

	public static final String TABLE_NAME = "rex_node";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_PROJ_ID = "rex_proj_id";
	private static final String COLUMN_NBR = "nbr";
	private static final String COLUMN_VER = "ver";
	private static final String COLUMN_ENTRY = "entry";
	private static final String COLUMN_IS_VALID = "is_valid";
	private static final String COLUMN_SIZE = "size";

	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + " (" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_PROJ_ID + " integer, " + COLUMN_NBR + " text, "
			+ COLUMN_VER + " text, " + COLUMN_ENTRY + " text, " + COLUMN_IS_VALID + " integer, " + COLUMN_SIZE
			+ " integer)";

	/**
	 * The column order here fixes the indexes 0 to 6 that query reads.
	 */
	private static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_PROJ_ID, COLUMN_NBR, COLUMN_VER, COLUMN_ENTRY,
			COLUMN_IS_VALID, COLUMN_SIZE };

	private static final String WHERE_UNIQUE = COLUMN_PROJ_ID + " = ? and " + COLUMN_NBR + " = ?";

	/**
	 * 保存节点：同一项目下同编号的节点已存在时更新它，否则插入；节点的id被设置为记录id
	 * 
	 * @return 记录id，失败时为-1
	 */
	public long saveRexNode(RexNode rexNode) {
		SQLiteDatabase db = getWritableDb();
		String[] args = { String.valueOf(rexNode.getProjId()), rexNode.getNbr() };
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROJ_ID, rexNode.getProjId());
		values.put(COLUMN_NBR, rexNode.getNbr());
		values.put(COLUMN_VER, rexNode.getVer());
		values.put(COLUMN_ENTRY, rexNode.getEntry());
		values.put(COLUMN_IS_VALID, rexNode.isValid() ? 1 : 0);
		values.put(COLUMN_SIZE, rexNode.getSize());

		// The id stays -1 if insert fails, and that value is then set on the node and returned.
		long id = -1;
		// Looking the pair up first yields the existing id, so the node gets its id whether the
		// row is updated or inserted.
		Cursor c = db.query(TABLE_NAME, new String[] { COLUMN_ID }, WHERE_UNIQUE, args, null, null, null);
		try {
			if (c.moveToNext()) {
				id = c.getLong(0);
				// The update goes by the found id, so only that row changes.
				db.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
			} else {
				id = db.insert(TABLE_NAME, null, values);
			}
		} finally {
			closeCursor(c);
		}
		rexNode.setId(id);
		return id;
	}

	/**
	 * 项目的所有节点
	 */
	public ArrayList<RexNode> findNodesByProj(RexProj rexProj) {
		// Matches on the project's row id, so the RexProj must carry the id of a saved or loaded
		// row.
		return query(COLUMN_PROJ_ID + " = ?", new String[] { String.valueOf(rexProj.getId()) });
	}

	/**
	 * 按项目id和节点编号查找节点，没有时返回null
	 */
	public RexNode findRexNode(long rexProjId, String rexNodeNbr) {
		ArrayList<RexNode> list = query(WHERE_UNIQUE, new String[] { String.valueOf(rexProjId), rexNodeNbr });
		// query orders by _id, so when several rows match, the earliest inserted one is returned;
		// no match gives null.
		return list.isEmpty() ? null : list.get(0);
	}

	public int deleteRexNode(RexNode rexNode) {
		return getWritableDb().delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] { String.valueOf(rexNode.getId()) });
	}

	public int deleteAll() {
		return getWritableDb().delete(TABLE_NAME, null, null);
	}

	private ArrayList<RexNode> query(String where, String[] args) {
		Cursor c = getReadableDb().query(TABLE_NAME, ALL_COLUMNS, where, args, null, null, COLUMN_ID);
		// The list is sized from the cursor's count so it does not need to grow while rows are
		// added.
		ArrayList<RexNode> list = new ArrayList<RexNode>(c.getCount());
		try {
			while (c.moveToNext()) {
				RexNode rexNode = new RexNode();
				rexNode.setId(c.getLong(0));
				rexNode.setProjId(c.getLong(1));
				rexNode.setNbr(c.getString(2));
				rexNode.setVer(c.getString(3));
				rexNode.setEntry(c.getString(4));
				// A stored 1 means valid; any other value reads as false.
				rexNode.setValid(c.getInt(5) == 1);
				rexNode.setSize(c.getLong(6));
				list.add(rexNode);
			}
		} finally {
			closeCursor(c);
		}
		return list;
	}
}
