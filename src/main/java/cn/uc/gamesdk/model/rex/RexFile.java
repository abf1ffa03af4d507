/*
 * Mutable record of one file that belongs to a resource node, linked to that node through nodeId.
 */
package cn.uc.gamesdk.model.rex;

/**
 * 资源文件：节点下的一个文件（绝对路径）。
 */
public class RexFile {

	private long id;
	/**
	 * Refers to RexNode.id of the owning node, not to that node's nbr string.
	 */
	private long nodeId;
	private String name;
	private String path;
	/**
	 * valid and lastModified are stored as given; nothing here checks them against the file on
	 * disk.
	 */
	private boolean valid;
	private long lastModified;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
