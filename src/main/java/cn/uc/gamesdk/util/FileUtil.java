/*
 * File helpers built on java.io. delete and getDirSize walk the tree through listFiles,
 * writeStream and unzip share the private copy loop, and the streams they open or receive are
 * closed in finally blocks. unzip checks each entry's canonical path against the target directory
 * before writing it.
 */
package cn.uc.gamesdk.util;

import cn.uc.gamesdk.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件工具：写文件、解压、删除、目录大小
 */
public class FileUtil {

	private static final String TAG = "FileUtil";

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static void createDirs(String path) {
		// Creates any missing parent directories as well.
		new File(path).mkdirs();
	}

	/**
	 * 删除文件或整个目录，不存在时什么都不做
	 */
	public static void delete(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, so the recursion stops there.
		// Children are deleted first because a non-empty directory cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * 文件或目录下所有文件的字节数之和，不存在时为0
	 */
	public static long getDirSize(String path) {
		return getSize(new File(path));
	}

	private static long getSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			// A missing path or an unreadable directory also gives null here and counts as 0.
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}

	/**
	 * Reads the whole file as UTF-8; an IOException propagates, but the stream is closed either
	 * way.
	 */
	public static String readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return IoUtils.readString(in);
		} finally {
			IoUtils.closeQuietly(in);
		}
	}

	/**
	 * Errors are logged and swallowed, so callers cannot tell whether the write succeeded.
	 */
	public static void writeFile(String path, String content) {
		OutputStream out = null;
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			Logger.error(TAG, "writeFile", "写文件失败 path=" + path, e);
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

	/**
	 * 把流写到文件（上级目录不存在时创建），写完关闭流
	 * 
	 * @param overwrite 文件已存在时是否覆盖；不覆盖时不写，返回null
	 * @return 写出的文件
	 */
	public static File writeStream(InputStream in, String path, boolean overwrite) throws IOException {
		File file = new File(path);
		try {
			// This early return still passes through the outer finally, so the input stream is
			// closed even when nothing is written.
			if (file.exists() && !overwrite) {
				return null;
			}
			File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			// out is closed in its own finally before in is closed in the outer one.
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			IoUtils.closeQuietly(in);
		}
		return file;
	}

	/**
	 * 解压zip流到目录，每解压出一个文件回调一次，完成后关闭流。
	 * 名字解析到目录以外的条目（如 ../x）不写出，整个解压算失败；不是zip数据也算失败。
	 * 
	 * @return 是否全部解压成功
	 */
	public static boolean unzip(InputStream in, String destDir, FileCallback<File> callback) {
		ZipInputStream zin = new ZipInputStream(in);
		try {
			// The canonical form resolves ".." and symbolic links. For example, with destDir
			// "/x/d" the entry "../e" resolves to "/x/e", which does not start with "/x/d/", so
			// extraction stops.
			File dir = new File(destDir).getCanonicalFile();
			// The trailing separator makes "/x/dd/f" fail the prefix check for "/x/d". It also
			// rejects an entry that resolves to destDir itself.
			String dirPath = dir.getPath() + File.separator;
			ZipEntry entry;
			int count = 0;
			while ((entry = zin.getNextEntry()) != null) {
				// Directory entries are counted too, so an archive holding only directories still
				// returns true.
				count++;
				File canonical = new File(dir, entry.getName()).getCanonicalFile();
				if (!canonical.getPath().startsWith(dirPath)) {
					Logger.warn(TAG, "unzip", "解压条目不在目标目录内，停止解压：" + entry.getName());
					// Files written for earlier entries stay on disk; this method removes nothing.
					return false;
				}
				// 回调的路径以 destDir 原样开头，与拷贝时记录的路径写法一致
				File file = new File(destDir, canonical.getPath().substring(dirPath.length()));
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					// ZipInputStream returns -1 at the end of the current entry, so copy writes
					// only that entry's bytes to the file.
					copy(zin, out);
				} finally {
					out.close();
				}
				if (callback != null) {
					callback.onResult(file);
				}
			}
			// 一个条目都没有时（不是zip数据）算失败
			return count > 0;
		} catch (IOException e) {
			Logger.error(TAG, "unzip", "解压失败 destDir=" + destDir, e);
			return false;
		} finally {
			IoUtils.closeQuietly(zin);
		}
	}

	/**
	 * Uses an 8 KB buffer and closes neither stream; the callers own both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
