/*
 * Escapes text for a single-quoted SQL literal; for example, it's becomes it''s.
 */
package cn.uc.gamesdk.db;

/**
 * SQL文本工具。
 */
public class SqlHelper {
	/**
	 * 转义放入单引号字符串常量中的值：单引号写成两个单引号，null 当作空串。
	 */
	public static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("'", "''");
	}
}
