/*
 * Mutable description of one pending node change: the project id, node number, target version and
 * entry, the local path of the downloaded package and the operation code.
 */
package cn.uc.gamesdk.model.rex;

/**
 * 节点更新任务：下载完成后待解压执行的操作（"A" 添加，"U" 更新，"D" 删除）。
 */
public class RexNodeTask {

	private long projId;
	private String nodeNbr;
	private String ver;
	private String entry;
	private String downPath;
	/**
	 * Compared as a plain string; nothing here rejects values other than "A", "U" or "D".
	 */
	private String operation;

	public long getProjId() {
		return projId;
	}

	public void setProjId(long projId) {
		this.projId = projId;
	}

	public String getNodeNbr() {
		return nodeNbr;
	}

	public void setNodeNbr(String nodeNbr) {
		this.nodeNbr = nodeNbr;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public String getDownPath() {
		return downPath;
	}

	public void setDownPath(String downPath) {
		this.downPath = downPath;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
}
