/*
 * Stand-in for the app's servers (www.server.example, cad-files.example, gallery.cadvendor.example,
 * cadvendor.example, www.cadvendor.example, convert.example): one plain HTTP server on 127.0.0.1
 * (the host names point here through -Djdk.net.hosts.file=stubs/hosts). Every answer is computed
 * from the data folder, read fresh on each request:
 *   share/<code>.dwg, share/<code>.txt   shared drawings and their real names (first line, GB2312 like the app reads it)
 *   mobilefont/<font>                    fonts of the font screen (mobilefont.xml lists them)
 *   fonts/<font>                         fonts the renderer asks for (sent gzipped by word_stock.php)
 *   version/<code>_<name>.apk (+ .txt)   app versions (the .txt is the description)
 *   fontlist/font<V>.xml                 font lists (the highest V is the current one)
 *   feedback/feedback.txt                posted feedback, appended
 *   stat.log                             access statistics, one query string a line
 *   convert/                             uploaded drawings and their "conversions" (<uuid>_t3.dwg, <uuid>.txt = 1)
 *   transfer/<code>.txt                  a PC's transfer session: one share code a line; files sent to it go to transfer/<code>/
 * Run: java stubserver.StubServer <dataDir> [port, default 80]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StubServer implements HttpHandler {
	private static final Charset NAME_CS = Charset.forName("GB2312");
	private static final Charset LATIN = StandardCharsets.ISO_8859_1;
	private final File data;
	private HttpServer server;
	private ExecutorService executor;

	private StubServer(File dataDir) {
		data = dataDir;
	}

	public static StubServer start(File dataDir, int port) throws IOException {
		StubServer s = new StubServer(dataDir);
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).split(":")[0];
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/share/")) {
				sendFile(ex, new File(data, host.startsWith("convert.") ? "convert" : "share"), path.substring(7));
			} else if (path.equals("/minicad/phone_cad.php")) {
				drawingOfTheDay(ex);
			} else if (path.equals("/mobilefont/mobilefont.xml")) {
				StringBuilder sb = new StringBuilder("<fonts>");
				for (File f : list(new File(data, "mobilefont"))) {
					sb.append("<font>").append(esc(f.getName())).append("</font>");
				}
				xml(ex, sb.append("</fonts>"));
			} else if (path.startsWith("/mobilefont/")) {
				sendFile(ex, new File(data, "mobilefont"), path.substring(12));
			} else if (path.equals("/mobile_phone/word_stock.php")) {
				String name = String.valueOf(q.get("file")).replaceFirst("\\.gz$", "");
				File f = new File(data, "fonts/" + name);
				if (!safe(name) || !f.isFile()) {
					send(ex, 404, null, new byte[0]);
					return;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				GZIPOutputStream gz = new GZIPOutputStream(bos);
				gz.write(Files.readAllBytes(f.toPath()));
				gz.close();
				sendRange(ex, bos.toByteArray());
			} else if (path.equals("/version/get_version.php")) {
				version(ex, parseInt(q.get("ver_code")));
			} else if (path.equals("/version/fontlist.php")) {
				File newest = null;
				for (File f : list(new File(data, "fontlist"))) {
					if (f.getName().matches("font\\d+\\.xml") && (newest == null || num(f) > num(newest))) {
						newest = f;
					}
				}
				if (newest == null) {
					send(ex, 404, null, new byte[0]);
				} else {
					xml(ex, new StringBuilder("<fontlist><new_version>").append(num(newest))
							.append("</new_version><font_url>http://www.cadvendor.example/version/fontlist/")
							.append(newest.getName()).append("</font_url></fontlist>"));
				}
			} else if (path.startsWith("/version/fontlist/")) {
				sendFile(ex, new File(data, "fontlist"), path.substring(18));
			} else if (path.startsWith("/version/")) {
				sendFile(ex, new File(data, "version"), path.substring(9));
			} else if (path.equals("/api/save_ajax.php")) {
				String msg = form(new String(ex.getRequestBody().readAllBytes(), LATIN)).get("messages");
				if (msg == null || msg.length() == 0) {
					text(ex, "n");
				} else {
					append(new File(data, "feedback/feedback.txt"), msg + "\n");
					text(ex, "y");
				}
			} else if (path.equals("/stat/webservice.php")) {
				append(new File(data, "stat.log"), ex.getRequestURI().getRawQuery() + "\n");
				text(ex, "ok");
			} else if (path.equals("/upload_sharefile.php")) {
				Map<String, byte[]> parts = new HashMap<String, byte[]>();
				multipart(ex, parts);
				String name = new File(new String(parts.get("clientfile"), StandardCharsets.UTF_8)).getName();
				String uuid = name.replaceFirst("\\.dwg$", "");
				File dir = new File(data, "convert");
				write(new File(dir, name), parts.get("message"));
				write(new File(dir, uuid + "_t3.dwg"), parts.get("message"));
				write(new File(dir, uuid + ".txt"), "1".getBytes(LATIN));
				text(ex, "y");
			} else if (path.equals("/transfer/link.php")) {
				transferLink(ex, String.valueOf(q.get("code")));
			} else if (path.equals("/transfer/upload.php")) {
				Map<String, byte[]> parts = new HashMap<String, byte[]>();
				String fileName = new File(multipart(ex, parts)).getName();
				String code = new String(parts.get("code"), StandardCharsets.UTF_8);
				if (!safe(code) || !new File(data, "transfer/" + code + ".txt").isFile()) {
					text(ex, "n");
				} else {
					write(new File(data, "transfer/" + code + "/" + fileName), parts.get("file"));
					text(ex, "y");
				}
			} else {
				send(ex, 404, null, new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, new byte[0]);
		} finally {
			ex.close();
		}
	}

	private void drawingOfTheDay(HttpExchange ex) throws IOException {
		File newest = null;
		for (File f : list(new File(data, "share"))) {
			if (f.getName().endsWith(".dwg") && (newest == null || f.lastModified() > newest.lastModified())) {
				newest = f;
			}
		}
		if (newest == null) {
			send(ex, 404, null, new byte[0]);
			return;
		}
		String code = newest.getName().replaceFirst("\\.dwg$", "");
		xml(ex, new StringBuilder("<root><file_name>").append(esc(realName(code, code)))
				.append("</file_name><code>").append(esc(code)).append("</code><file_size>")
				.append((newest.length() + 1023) / 1024).append("K</file_size></root>"));
	}

	private void version(HttpExchange ex, int verCode) throws IOException {
		File best = null;
		for (File f : list(new File(data, "version"))) {
			if (f.getName().matches("\\d+_.*\\.apk") && (best == null || num(f) > num(best))) {
				best = f;
			}
		}
		if (best == null || num(best) <= verCode) {
			xml(ex, new StringBuilder("<update><result>0</result></update>"));
			return;
		}
		String base = best.getName().replaceFirst("\\.apk$", "");
		File descFile = new File(best.getParentFile(), base + ".txt");
		String desc = descFile.isFile() ? new String(Files.readAllBytes(descFile.toPath()), StandardCharsets.UTF_8).trim() : "";
		xml(ex, new StringBuilder("<update><result>1</result><file_url>http://www.cadvendor.example/version/")
				.append(esc(best.getName())).append("</file_url><desc>").append(esc(desc))
				.append("</desc><ver_code>").append(num(best)).append("</ver_code><ver_name>")
				.append(esc(base.substring(base.indexOf('_') + 1))).append("</ver_name></update>"));
	}

	private void transferLink(HttpExchange ex, String code) throws IOException {
		File session = new File(data, "transfer/" + code + ".txt");
		if (!safe(code) || !session.isFile()) {
			xml(ex, new StringBuilder("<transfer><result>0</result></transfer>"));
			return;
		}
		StringBuilder sb = new StringBuilder("<transfer><result>1</result>");
		for (String fcode : new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8).split("\\s+")) {
			if (fcode.length() > 0) {
				sb.append("<file><name>").append(esc(realName(fcode, fcode) + ".dwg")).append("</name><size>")
						.append(new File(data, "share/" + fcode + ".dwg").length()).append("</size><code>")
						.append(esc(fcode)).append("</code></file>");
			}
		}
		xml(ex, sb.append("</transfer>"));
	}

	/** First line of share/<code>.txt, else def. */
	private String realName(String code, String def) throws IOException {
		File f = new File(data, "share/" + code + ".txt");
		String name = f.isFile() ? new String(Files.readAllBytes(f.toPath()), NAME_CS).split("\r?\n")[0].trim() : "";
		return name.length() > 0 ? name : def;
	}

	/** Parses the multipart body into parts (name -> bytes); returns the filename of the last file part. */
	private static String multipart(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
		String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String body = new String(ex.getRequestBody().readAllBytes(), LATIN);
		String fileName = null;
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String head = part.substring(0, end);
			String name = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\"")) {
				fileName = new String(head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1").getBytes(LATIN), StandardCharsets.UTF_8);
			}
			parts.put(name, part.substring(end + 4, part.length() - 2).getBytes(LATIN));
		}
		return fileName;
	}

	private static void sendFile(HttpExchange ex, File dir, String name) throws IOException {
		File f = new File(dir, name);
		if (!safe(name) || !f.isFile()) {
			send(ex, 404, null, new byte[0]);
		} else {
			sendRange(ex, Files.readAllBytes(f.toPath()));
		}
	}

	/** Sends bytes, honouring "Range: bytes=N-" with 206 and the remaining bytes. */
	private static void sendRange(HttpExchange ex, byte[] b) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.matches("bytes=\\d+-") || b.length == 0) {
			send(ex, 200, null, b);
			return;
		}
		int start = Integer.parseInt(range.substring(6, range.length() - 1));
		if (start >= b.length && b.length > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(ex, 416, null, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (b.length - 1) + "/" + b.length);
		send(ex, 206, null, Arrays.copyOfRange(b, start, b.length));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	private static void xml(HttpExchange ex, StringBuilder sb) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + sb).getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : (s == null ? "" : s).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		return m;
	}

	private static synchronized void append(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f, true);
		os.write(s.getBytes(StandardCharsets.UTF_8));
		os.close();
	}

	private static void write(File f, byte[] b) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
	}

	private static File[] list(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	/** The leading number in a name like font12.xml or 12_v1.2.apk. */
	private static int num(File f) {
		return parseInt(f.getName().replaceFirst("^\\D*(\\d+).*", "$1"));
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private static boolean safe(String name) {
		return name.length() > 0 && !name.contains("/") && !name.contains("..");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
