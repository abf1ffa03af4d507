/*
 * Picks between two database files by checking only whether those files exist.
 */
package cn.uc.gamesdk.util;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.DbDao;

import java.io.File;

/**
 * 选择读取登录历史用的数据库。
 */
public class DbSelector {
	/**
	 * 主数据库（内部存储）已建立，或sd卡上没有副数据库时用主数据库；
	 * 本应用首次写库之前，sd卡上的副数据库保存着本机的登录历史，读它。
	 */
	public static boolean usePrimary() {
		File secondary = DbDao.getSecondaryDatabaseFile();
		// True when the primary file exists or no secondary file is found; false only when the
		// primary is absent and the secondary exists.
		return AppContext.getContext().getDatabasePath(DbDao.DB_NAME).exists()
				|| secondary == null || !secondary.exists();
	}
}
