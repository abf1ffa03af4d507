/*
 * Mutable record of one tips message, filled field by field through setters. Nothing here checks
 * the time window, the priority order or the mode codes, so code that shows, orders or drops
 * messages applies those rules itself.
 */
package cn.uc.gamesdk.model;

/**
 * Tips运营消息
 */
public class TipsInfo {

	/** 本地记录编号 */
	private int id;
	/** 消息编号 */
	private int msgId;
	/** 用户编码 */
	private int ucid;
	/** 消息内容，两个#之间的文字高亮 */
	private String content;
	/** 内容URL，空则点击无跳转 */
	private String contentUrl;
	/** 优先级，数值小的先显示 */
	private int priority;
	/** 消息速率（显示模式），1表示关闭后保留 */
	private int msgRate;
	/** 显示时长(秒) */
	private int displayTime;
	/** 开始时间(毫秒) */
	private long startTime;
	/** 结束时间(毫秒) */
	private long endTime;
	/** 游戏编号 */
	private int gameId;
	/** 消息类型，1表示显示后清除 */
	private int msgType;

	/**
	 * The local record number, kept apart from msgId, which identifies the message itself.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getUcid() {
		return ucid;
	}

	public void setUcid(int ucid) {
		this.ucid = ucid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getMsgRate() {
		return msgRate;
	}

	public void setMsgRate(int msgRate) {
		this.msgRate = msgRate;
	}

	public int getDisplayTime() {
		return displayTime;
	}

	/**
	 * This is in seconds, while startTime and endTime are in milliseconds, so multiply it by 1000
	 * before comparing it with them.
	 */
	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Both window ends are stored as given, and nothing here enforces startTime <= endTime.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public int getMsgType() {
		return msgType;
	}

	/**
	 * msgType 1 and msgRate 1 are separate codes, one for clearing after display and one for
	 * keeping after close, and both can be set on the same message.
	 */
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
}
