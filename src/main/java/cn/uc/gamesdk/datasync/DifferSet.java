package cn.uc.gamesdk.datasync;

/**
 * 两个数据库之间的一条差异：action 为 "insert" 或 "update"，record 为要写入的记录，
 * direction 为 0 时从内部存储写到sd卡，为 1 时从sd卡写到内部存储。
 */
public class DifferSet<T> {
	/**
	 * Plain public fields; nothing here checks action or direction against the listed values.
	 */
	public String action;
	public T record;
	public int direction;
}
