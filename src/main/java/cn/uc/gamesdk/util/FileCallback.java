/*
 * Callback interface with one method, called once for each result of a file operation.
 */
package cn.uc.gamesdk.util;

/**
 * 文件操作中每得到一个结果（如拷贝或解压出一个文件）时的回调
 */
public interface FileCallback<T> {
	void onResult(T t);
}
