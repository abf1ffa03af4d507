/*
 * Converts strings to and from a text form of their GZIP-compressed bytes: compress gzips the
 * string's bytes and encodes them with StringCodec, and decompress decodes with StringCodec and
 * gunzips. Both use the platform default charset, so a round trip gives back the same text when
 * both sides share that default. Null or empty input is returned unchanged, and a failure is
 * logged and gives null.
 */
package cn.uc.gamesdk.util;

import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.util.codec.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Zip工具
 *
 */
public class CodecUtil {
	private static final String TAG = "ZipUtil";

	/**
	 * 对字符串进行压缩，并进行编码
	 * @param str 原字符串
	 * @return 失败时返回null
	 */
	public static String compress(final String str){
		String outStr = null;
		if(StringUtils.isEmpty(str)) return str;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes());
			gzip.close();
			outStr = StringCodec.encode(out.toByteArray());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error(TAG, "compress", "unknown error", e.getMessage(), e);
		}
		
		return outStr;
	}
	
	public static String decompress(final String str) throws IOException{
		if(null == str || str.length()==0){
			return str;
		}
		
		String outStr = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(StringCodec.decode(str));
			GZIPInputStream gunzip = new GZIPInputStream(in);
			byte[] buffer = new byte[256];
			int n;
			// read returns -1 at the end of the data; until then each chunk of up to 256 bytes is
			// appended to out.
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			
			outStr = out.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "compress", "unknown error", e.getMessage(), e);
		}
		
		return outStr;
	}
}
