/*
 * Reconciles two copies of one record list, one read from the sd card and one from internal
 * storage. sync has the subclass fill both lists in loadRecords, pairs records of the same account
 * through isSameAccount, lets compare pick the newer side, and hands the resulting insert or
 * update actions to the subclass's applyDifferSets. Direction 1 moves a record from the sd card to
 * internal storage, and direction 0 moves it the other way.
 */
package cn.uc.gamesdk.datasync;

import cn.uc.gamesdk.log.Logger;

import java.util.ArrayList;

public abstract class SyncBase<T> {
	public static final String TAG = "SyncBase<T>";
	protected ArrayList<T> sdRecords;// sd卡上的数据库记录
	protected ArrayList<T> internalRecords;// 内部存储的数据库记录
	/**
	 * Static, so only one sync runs at a time across every instance and subclass of SyncBase.
	 */
	private static byte[] LOCK = new byte[0];

	public void sync() {
		synchronized (LOCK) {

			// 初始化获取登录历史，数据库读取
			Logger.debug(TAG, "sync", "初始化获取登录历史");
			// Must run first, because genDifferSets reads the sdRecords and internalRecords this
			// call fills; if sdRecords stays null, no actions are produced.
			this.loadRecords();

			// 获取差集，将同一账号的记录归为一组
			Logger.debug(TAG, "sync", "获取差集");
			ArrayList<DifferSet<T>> differSets = this.genDifferSets();

			// 根据差集分别对sd卡和内部存储的数据库进行操作
			Logger.debug(TAG, "sync", "执行同步操作");
			this.applyDifferSets(differSets);

		}
	}

	protected abstract void loadRecords();

	/**
	 * Example: internal [A, B] and sd [B', C], with B' newer than B. A gives insert with direction
	 * 0, B/B' gives update with direction 1 carrying B', and C gives insert with direction 1. A
	 * pair where compare returns 0 still counts as matched but adds no action.
	 */
	private ArrayList<DifferSet<T>> genDifferSets() {
		ArrayList<DifferSet<T>> differSets = new ArrayList<DifferSet<T>>();
		// indexes of the sd card records that have a matching internal record
		ArrayList<Integer> matchedSdIndexes = new ArrayList<Integer>();
		if (this.sdRecords != null) {
			for (int i = 0; i < internalRecords.size(); i++) {
				DifferSet<T> differSet = new DifferSet<T>();
				boolean sdCardExistedRecordFlag = false;
				for (int j = 0; j < sdRecords.size(); j++) {
					T sdHistory = sdRecords.get(j);
					T internalHistory = internalRecords.get(i);

					if (this.isSameAccount(sdHistory, internalHistory)) {
						differSet.action = "update";
						if (this.compare(sdHistory, internalHistory) > 0) {
							differSet.record = sdHistory;
							differSet.direction = 1;
							Logger.debug(TAG,
									"genDifferSets",
									"存在账号，该记录从sd卡更新到内部存储");
							differSets.add(differSet);
						} else if (this.compare(sdHistory, internalHistory) < 0) {
							differSet.record = internalHistory;
							differSet.direction = 0;
							Logger.debug(TAG,
									"genDifferSets",
									"存在账号，该记录从内部存储更新到sd卡");
							differSets.add(differSet);
						}
						// Recording the match here keeps this sd record out of the sd-only insert
						// pass below.
						matchedSdIndexes.add(j);
						sdCardExistedRecordFlag = true;
						break;
					}
				}
				if (sdCardExistedRecordFlag == false) {
					Logger.debug(TAG, "genDifferSets",
							"不存在账号，该记录从内部存储插入到sd卡");
					differSet.record = internalRecords.get(i);
					differSet.direction = 0;
					differSet.action = "insert";
					differSets.add(differSet);
				}
			}

			for (int i = 0; i < sdRecords.size(); i++) {
				if (matchedSdIndexes.contains(i) == false) {
					DifferSet<T> differSet = new DifferSet<T>();
					differSet.direction = 1;
					differSet.record = sdRecords.get(i);
					differSet.action = "insert";
					differSets.add(differSet);
					Logger.debug(TAG, "genDifferSets",
							"不存在账号，该记录从sd卡更新到内部存储");
				}
			}
		}
		return differSets;
	}

	protected abstract void applyDifferSets(
			ArrayList<DifferSet<T>> differSets);
	
	protected abstract int compare(T sdRecord, T internalRecord);


	protected abstract boolean isSameAccount(T sdRecord, T internalRecord);
}
