/*
 * Mutable holder filled field by field; RexProj keeps these in its clientApiNodeMap.
 */
package cn.uc.gamesdk.resource.config;

/**
 * 客户端API入口配置（init_rexproj.xml 的 clientapi）：API名、入口节点编号、附加在入口地址后的hash。
 */
public class ClientApiConfVo {

	private String apiName;
	private String entryNodeNbr;
	private String hash;

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getEntryNodeNbr() {
		return entryNodeNbr;
	}

	public void setEntryNodeNbr(String entryNodeNbr) {
		this.entryNodeNbr = entryNodeNbr;
	}

	/**
	 * Returned as stored; appending it to the entry address happens in the caller.
	 */
	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
}
