/*
 * Immutable wrapper for one business name. The static current field is replaced with a new holder,
 * never changed in place; enterPage does this each time it runs.
 */
package cn.uc.gamesdk.config;

/**
 * 当前打开的SDK界面所属的业务；业务回调找不到该业务名的监听时，改用当前业务的监听。
 */
public class BusinessHolder {

	/** 最近一次打开SDK界面的业务，由ViewManager/PageTracker设置 */
	public static volatile BusinessHolder current = null;

	private final String business;

	public BusinessHolder(String business) {
		this.business = business;
	}

	public String getBusiness() {
		return business;
	}
}
