/*
 * Streams an HTTP response into a file and reports start, progress, completion or failure to an
 * optional Handler. Both public methods end in the private download, which opens the connection
 * through BaseHttpConnection.open (POST when a body is given, GET otherwise). It requires status
 * 200, copies the body in 8 KB chunks and deletes the target file when it doesn't finish. The
 * return value is true only when the whole body was written and the file closed.
 */
package cn.uc.gamesdk.util.http;

import android.os.Handler;
import android.os.Message;

import cn.uc.gamesdk.util.net.BaseHttpConnection;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 下载文件：GET 一个地址，或 POST 一段请求数据（如更新包下载请求），把响应保存到文件。
 * 进度发给 Handler：what 0 开始（arg1 与 obj 为总字节数，未知时为-1），2 下载中（arg1 为已下载字节数），
 * 3 完成（obj 为文件路径），6 失败。
 */
public class HttpDownloader {

	private static final String TAG = "HttpDownloader";

	private static final int MSG_START = 0;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_DONE = 3;
	private static final int MSG_FAILED = 6;

	/**
	 * GET 下载到 path
	 */
	public boolean download(String url, String path, Handler handler) {
		return download(url, null, handler, new File(path));
	}

	/**
	 * POST body 到 url，把响应保存为 dir 下的 fileName
	 */
	public boolean download(String url, byte[] body, Handler handler, String dir, String fileName) {
		return download(url, body, handler, new File(dir, fileName));
	}

	private boolean download(String url, byte[] body, Handler handler, File file) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		boolean done = false;
		try {
			conn = BaseHttpConnection.open(url, body);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Logger.debug(TAG, "download", "下载失败，url=" + url + "，HTTP状态码=" + status);
				send(handler, MSG_FAILED, 0, null);
				return false;
			}
			// getContentLength is -1 when the server sends no length, and that -1 reaches the
			// Handler in both arg1 and obj.
			long total = conn.getContentLength();
			send(handler, MSG_START, (int) total, Long.valueOf(total));

			File dir = file.getParentFile();
			if (dir != null) {
				// The result of mkdirs isn't checked, so a folder that can't be created shows up
				// as an IOException from FileOutputStream.
				dir.mkdirs();
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int finished = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				finished += n;
				// One message per chunk read, carrying the running byte total rather than a
				// percentage.
				send(handler, MSG_PROGRESS, finished, null);
			}
			// The stream is closed inside try so that a close failure counts as a failed download;
			// nulling it keeps finally from closing it a second time.
			out.close();
			out = null;
			done = true;
			send(handler, MSG_DONE, finished, file.getAbsolutePath());
		} catch (IOException e) {
			Logger.debug(TAG, "download", "下载失败，url=" + url + "，" + e);
			send(handler, MSG_FAILED, 0, null);
		} finally {
			IoUtils.closeQuietly(in);
			IoUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
			// A non-200 status or any IOException leaves done false, so the file at the target
			// path is removed.
			if (!done) {
				file.delete();
			}
		}
		return done;
	}

	private static void send(Handler handler, int what, int arg1, Object obj) {
		if (handler != null) {
			// arg2 is always 0; nothing is sent when no Handler was given.
			Message.obtain(handler, what, arg1, 0, obj).sendToTarget();
		}
	}
}
