// A plain stand-in of the SDK server's payment plugin download (GET <host root>/misc/alipay)
// for local runs and tests: serves a small generated apk (a zip) and can be told to fail the
// next download once.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AlipayServices {

	public static final String PATH = "/misc/alipay";

	private final byte[] apk = buildApk();
	private volatile boolean failNext = false;
	private volatile int downloads = 0;

	public static void install(SdkServerStub server) {
		final AlipayServices services = new AlipayServices();
		server.putComponent(services);
		server.registerPath(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				services.serve(exchange);
			}
		});
	}

	/** The next download answers 500 with no body; later ones succeed again. */
	public void failNextDownload() {
		failNext = true;
	}

	public byte[] getApkBytes() {
		return apk.clone();
	}

	/** Number of download requests answered (failed ones included). */
	public int getDownloads() {
		return downloads;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			downloads++;
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
			} else if (failNext) {
				failNext = false;
				exchange.sendResponseHeaders(500, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				exchange.sendResponseHeaders(200, apk.length);
				OutputStream out = exchange.getResponseBody();
				out.write(apk);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	/** A zip with one stored text entry of about 16 KB, so the download reports progress. */
	private static byte[] buildApk() {
		try {
			StringBuilder text = new StringBuilder();
			for (int i = 0; text.length() < 16 * 1024; i++) {
				text.append("payment plugin stand-in line ").append(i).append('\n');
			}
			byte[] content = text.toString().getBytes("UTF-8");
			CRC32 crc = new CRC32();
			crc.update(content);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			ZipEntry entry = new ZipEntry("assets/plugin.txt");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(content.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(content);
			zip.closeEntry();
			zip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
