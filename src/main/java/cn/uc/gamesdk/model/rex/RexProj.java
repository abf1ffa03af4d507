/*
 * Mutable record of one resource project that also holds its node list and a string-keyed map of
 * client API entries. Both collections start empty and non-null, and their getters hand out the
 * live objects.
 */
package cn.uc.gamesdk.model.rex;

import cn.uc.gamesdk.resource.config.ClientApiConfVo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 资源项目：项目编号、存放位置、状态（1 正常，2 已下载待解压）、是否当前生效，
 * 以及从 init_rexproj.xml 读出的打包时间、节点和客户端API入口。
 */
public class RexProj {

	private long id;
	private String rexProjNbr;
	private boolean usingSD;
	/**
	 * unzipped is a separate flag, and this class does not keep it in step with state 2.
	 */
	private int state;
	private boolean valid;
	private long lastModified;
	/** 打包时间（init_rexproj.xml 中 project 的 version） */
	private String packTime;
	private long size;
	private boolean checked;
	private boolean unzipped;
	/**
	 * Starts as an empty list, so getRexNodeList is non-null until setRexNodeList replaces it; a
	 * null passed to the setter is stored as is.
	 */
	private ArrayList<RexNode> rexNodeList = new ArrayList<RexNode>();
	private HashMap<String, ClientApiConfVo> clientApiNodeMap = new HashMap<String, ClientApiConfVo>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getRexProjNbr() {
		return rexProjNbr;
	}

	public void setRexProjNbr(String rexProjNbr) {
		this.rexProjNbr = rexProjNbr;
	}

	public boolean isUsingSD() {
		return usingSD;
	}

	public void setUsingSD(boolean usingSD) {
		this.usingSD = usingSD;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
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

	public String getPackTime() {
		return packTime;
	}

	public void setPackTime(String packTime) {
		this.packTime = packTime;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isUnzipped() {
		return unzipped;
	}

	public void setUnzipped(boolean unzipped) {
		this.unzipped = unzipped;
	}

	/**
	 * Returns the project's own list, not a copy, so adding or removing nodes through it changes
	 * this project.
	 */
	public ArrayList<RexNode> getRexNodeList() {
		return rexNodeList;
	}

	public void setRexNodeList(ArrayList<RexNode> rexNodeList) {
		this.rexNodeList = rexNodeList;
	}

	/**
	 * Like the node list, this is the live field, so callers that put entries into it change the
	 * project directly.
	 */
	public HashMap<String, ClientApiConfVo> getClientApiNodeMap() {
		return clientApiNodeMap;
	}

	public void setClientApiNodeMap(HashMap<String, ClientApiConfVo> clientApiNodeMap) {
		this.clientApiNodeMap = clientApiNodeMap;
	}
}
