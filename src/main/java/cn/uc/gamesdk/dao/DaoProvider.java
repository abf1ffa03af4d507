/*
 * Lazily creates one instance of each of six DAO classes and hands it out. Every getter is static
 * synchronized on this class, so concurrent first calls still build only one instance per type.
 * Later calls return the cached object.
 */
package cn.uc.gamesdk.dao;

import cn.uc.gamesdk.dao.rexproj.RexFileDao;
import cn.uc.gamesdk.dao.rexproj.RexNodeDao;
import cn.uc.gamesdk.dao.rexproj.RexNodeTaskDao;
import cn.uc.gamesdk.dao.rexproj.RexProjDao;
import cn.uc.gamesdk.datasync.GameUserDao;
import cn.uc.gamesdk.datasync.UcidHistoryDao;

/**
 * 各DAO的唯一实例（DAO本身不保存状态，数据库由 DbDao 管理）。
 */
public class DaoProvider {
	/**
	 * Each field stays null until its getter's first call, and is never reset afterwards.
	 */
	private static UcidHistoryDao ucidHistoryDao;
	private static GameUserDao gameUserDao;
	private static RexProjDao rexProjDao;
	private static RexNodeDao rexNodeDao;
	private static RexFileDao rexFileDao;
	private static RexNodeTaskDao rexNodeTaskDao;

	/**
	 * All six getters follow the same steps: check for null, create if needed, return the cached
	 * instance.
	 */
	public static synchronized UcidHistoryDao getUcidHistoryDao() {
		if (ucidHistoryDao == null) {
			ucidHistoryDao = new UcidHistoryDao();
		}
		return ucidHistoryDao;
	}

	public static synchronized GameUserDao getGameUserDao() {
		if (gameUserDao == null) {
			gameUserDao = new GameUserDao();
		}
		return gameUserDao;
	}

	public static synchronized RexProjDao getRexProjDao() {
		if (rexProjDao == null) {
			rexProjDao = new RexProjDao();
		}
		return rexProjDao;
	}

	public static synchronized RexNodeDao getRexNodeDao() {
		if (rexNodeDao == null) {
			rexNodeDao = new RexNodeDao();
		}
		return rexNodeDao;
	}

	public static synchronized RexFileDao getRexFileDao() {
		if (rexFileDao == null) {
			rexFileDao = new RexFileDao();
		}
		return rexFileDao;
	}

	public static synchronized RexNodeTaskDao getRexNodeTaskDao() {
		if (rexNodeTaskDao == null) {
			rexNodeTaskDao = new RexNodeTaskDao();
		}
		return rexNodeTaskDao;
	}
}
