/*
 * Immutable value of three strings set once in the constructor; every field is final and there are
 * no setters.
 */
package cn.uc.gamesdk.model.web.message;

/**
 * 界面当前打开的H5入口（发给底部栏，用于标出当前的入口）。
 */
public class H5Message {

	/**
	 * Any of the three values may be null; the constructor stores them without checks.
	 */
	private final String h5EntryKey;
	private final String uiHash;
	private final String uiGetParams;

	public H5Message(String h5EntryKey, String uiHash, String uiGetParams) {
		this.h5EntryKey = h5EntryKey;
		this.uiHash = uiHash;
		this.uiGetParams = uiGetParams;
	}

	public String getH5EntryKey() {
		return h5EntryKey;
	}

	public String getUiHash() {
		return uiHash;
	}

	public String getUiGetParams() {
		return uiGetParams;
	}
}
