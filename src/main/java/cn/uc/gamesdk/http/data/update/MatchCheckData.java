/*
 * Update check request data. setNodes turns each NodeData into a JSON object inside one array, and
 * getData returns the whole request as JSON.
 */
package cn.uc.gamesdk.http.data.update;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资源更新检查的请求数据（update.match.check）：本地项目编号及其节点的编号和版本。
 */
public class MatchCheckData extends RequestData {
	public void setProjectNbr(String projectNbr) {
		put(ParamKeys.PROJECT_NBR, projectNbr);
	}

	/** null 表示本地没有项目，不发送节点 */
	public void setNodes(ArrayList<NodeData> nodes) {
		// A null list passes null to put, while an empty list sends an empty array.
		JSONArray array = null;
		if (nodes != null) {
			array = new JSONArray();
			for (NodeData node : nodes) {
				array.put(node.toJsonObject());
			}
		}
		put(ParamKeys.NODES, array);
	}

	public JSONObject getData() {
		return toJsonObject();
	}
}
