/*
 * Mutable record of one resource node inside a project. It is linked to RexProj through projId,
 * and the project keeps its nodes in rexNodeList.
 */
package cn.uc.gamesdk.model.rex;

/**
 * 资源节点：项目下的一个目录（节点编号），有版本和入口页面；
 * 更新时还带有服务器给出的更新包文件名和本地下载路径。
 */
public class RexNode {

	private long id;
	/**
	 * Matches RexProj.id of the owning project.
	 */
	private long projId;
	/**
	 * The node number as a string; ClientApiConfVo.entryNodeNbr names an entry node with a value
	 * of this kind.
	 */
	private String nbr;
	private String ver;
	/** 入口页面，相对节点目录，或 http(s) 地址 */
	private String entry;
	private boolean valid;
	private long size;
	/** 更新包文件名 */
	private String file;
	private String packageKey;
	/**
	 * Null until setDownPath is called.
	 */
	private String downPath;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getProjId() {
		return projId;
	}

	public void setProjId(long projId) {
		this.projId = projId;
	}

	public String getNbr() {
		return nbr;
	}

	public void setNbr(String nbr) {
		this.nbr = nbr;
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

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getPackageKey() {
		return packageKey;
	}

	public String getDownPath() {
		return downPath;
	}

	public void setDownPath(String downPath) {
		this.downPath = downPath;
	}
}
