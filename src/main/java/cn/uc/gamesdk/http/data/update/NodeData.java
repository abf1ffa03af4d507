/*
 * One node entry of an update check, carrying its number and version as request fields.
 */
package cn.uc.gamesdk.http.data.update;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * 更新检查请求中的一个本地节点：编号和版本。
 */
public class NodeData extends RequestData {
	public void setNbr(String nbr) {
		put(ParamKeys.NBR, nbr);
	}

	public void setVer(String ver) {
		put(ParamKeys.VERSION, ver);
	}
}
