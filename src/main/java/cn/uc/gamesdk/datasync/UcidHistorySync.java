/*
 * Syncs login records between the internal database and the SD card database through the steps of
 * SyncBase. loadRecords fills both record lists, compare and isSameAccount pair and rank the
 * records, and applyDifferSets writes each chosen difference through UcidHistoryDao.
 */
package cn.uc.gamesdk.datasync;

import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.LoginRecord;

import java.util.ArrayList;

/**
 * 登录历史在内部存储和sd卡两个数据库之间的同步：同一账号以最后登录时间较新的一方为准，
 * 只在一方存在的账号插入到另一方。sd卡不可用时不同步。
 */
public class UcidHistorySync extends SyncBase<LoginRecord> {
	private final UcidHistoryDao dao = DaoProvider.getUcidHistoryDao();

	@Override
	protected void loadRecords() {
		internalRecords = dao.queryHistories(1);
		if (dao.getSecondaryDatabase() != null) {
			sdRecords = dao.queryHistories(0);
		} else {
			// sdRecords is reset to null here, so a list from an earlier load is not kept.
			sdRecords = null;
		}
	}

	@Override
	protected void applyDifferSets(ArrayList<DifferSet<LoginRecord>> differSets) {
		for (DifferSet<LoginRecord> differSet : differSets) {
			// direction 0: 内部存储 -> sd卡（operation 0）；1: sd卡 -> 内部存储（operation 1）
			int operation = differSet.direction == 0 ? 0 : 1;
			// Any action other than insert, including null, is applied as an update.
			if ("insert".equals(differSet.action)) {
				dao.insertHistory(differSet.record, operation);
			} else {
				dao.updateHistory(differSet.record, operation);
			}
			Logger.debug(TAG, "applyDifferSets", differSet.action + " "
					+ differSet.record.getAccount() + " -> " + operation);
		}
	}

	@Override
	protected int compare(LoginRecord sdRecord, LoginRecord internalRecord) {
		// Mapping the long difference to -1, 0 or 1 avoids truncating it into an int. A positive
		// result means the SD card copy is newer.
		long delta = sdRecord.getLastLoginTime() - internalRecord.getLastLoginTime();
		return delta > 0 ? 1 : (delta < 0 ? -1 : 0);
	}

	@Override
	protected boolean isSameAccount(LoginRecord sdRecord, LoginRecord internalRecord) {
		return sdRecord.getAccount() != null
				&& sdRecord.getAccount().equals(internalRecord.getAccount());
	}
}
