/*
 * Package download request data: the file name goes under ParamKeys.FILE and the package key under
 * ParamKeys.DOWN_KEY.
 */
package cn.uc.gamesdk.http.data.update;

import cn.uc.gamesdk.core.RequestData;
import cn.uc.gamesdk.http.ParamKeys;

/**
 * 节点更新包下载的请求数据（update.package.down）：更新检查给出的文件名和下载key。
 */
public class PackageDownData extends RequestData {
	public void setFile(String file) {
		put(ParamKeys.FILE, file);
	}

	public void setPackageKey(String packageKey) {
		put(ParamKeys.DOWN_KEY, packageKey);
	}
}
