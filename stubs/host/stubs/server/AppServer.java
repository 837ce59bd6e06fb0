// Stand-in for the app's server (the "host" setting): sysService, dataService, docsService, uploads, packages, files, and the speech url Stt posts to.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {

	public static final String RES_ZIP = "/moa/res/package/android_res.zip";
	public static final String MODEL_ZIP = "/moa/res/package/android_model.zip";
	public static final String APK = "/moa/res/package/spg.apk";
	public static final String UPLOAD = "/moa/bin/FSHelper.jsp";
	public static final String SPEECH = "/speech-api/v1/recognize";

	/** what _at=version and _at=login answer; tests change them to drive each branch */
	public volatile String res = "1", mbbb = "1", mbbbUrl = MODEL_ZIP, bbbh = "spg_20210126", surl = APK;
	public volatile String pushAddress = "", pushPort = "", bankHost = "";
	public volatile boolean imageCodeEnabled = false, offline = true;
	/** userid to password */
	public final Map<String, String> users = new ConcurrentHashMap<>(Map.of("admin", "123456"));
	/** imei to the code of the last image sent for it */
	public final Map<String, String> imageCodes = new ConcurrentHashMap<>();
	/** plain files served by path; uploads are stored under upload/ */
	public volatile File files;
	/** the parameters (query, body, decoded _qString) of the last request */
	public volatile Map<String, String> last = Map.of();

	private HttpServer server;
	private ExecutorService pool;

	public static AppServer start(int port) {
		System.setProperty("java.awt.headless", "true");
		AppServer s = new AppServer();
		try {
			s.files = Files.createTempDirectory("appserver").toFile();
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.server.createContext("/", s::handle);
		s.pool = Executors.newCachedThreadPool();
		s.server.setExecutor(s.pool);
		s.server.start();
		return s;
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			if (path.equals(SPEECH)) {
				speech(ex, body);
				return;
			}
			if (path.equals(UPLOAD)) {
				upload(ex, body);
				return;
			}
			Map<String, String> p = new LinkedHashMap<>();
			params(ex.getRequestURI().getRawQuery(), p);
			params(new String(body, UTF_8), p);
			last = p;
			if (path.equals("/mia/sysService")) sys(ex, p);
			else if (path.equals("/mia/docsService")) docs(ex, p);
			else if (path.equals(RES_ZIP)) send(ex, 200, zip(web()), "application/zip");
			else if (path.equals(MODEL_ZIP)) send(ex, 200, zip(Map.of("model/mbbb.txt", mbbb.getBytes(UTF_8))), "application/zip");
			else if (path.equals(APK)) send(ex, 200, zip(Map.of("assets/bbbh.txt", bbbh.getBytes(UTF_8))), "application/vnd.android.package-archive");
			else {
				File f = path.startsWith("/moa/res/") ? web().get(path.substring(9)) : file(path);
				if (f != null && f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()), URLConnection.guessContentTypeFromName(f.getName()));
				else if (path.equals("/") || path.startsWith("/mia/")) answer(ex, "1", "", p);
				else send(ex, 404, "not found".getBytes(UTF_8), "text/plain");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(UTF_8), "text/plain");
		} finally {
			ex.close();
		}
	}

	/** a=1&b=2 as the app writes it (values not url-encoded); _qString holds Base64 of the same */
	private static void params(String raw, Map<String, String> p) {
		if (raw == null) return;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i < 1) continue;
			String k = kv.substring(0, i), v = kv.substring(i + 1);
			if (k.equals("_qString")) params(new String(Base64.getMimeDecoder().decode(v), UTF_8), p);
			else p.put(k, v);
		}
	}

	private void sys(HttpExchange ex, Map<String, String> p) throws IOException {
		String at = p.getOrDefault("_at", "");
		if (at.equals("version")) {
			answer(ex, "1", "", map("res", res, "mbbb", mbbb, "mbbb_url", mbbbUrl, "bbbh", bbbh, "surl", surl,
					"pushaddress", pushAddress, "pushport", pushPort, "bank_host", bankHost, "imagecodeenabled", imageCodeEnabled));
		} else if (at.equals("imagecode")) {
			String code = String.valueOf(1000 + new Random().nextInt(9000));
			imageCodes.put(p.getOrDefault("imei", ""), code);
			send(ex, 200, png(code), "image/png");
		} else if (at.equals("login")) {
			String u = p.getOrDefault("_userid", "");
			if (!p.getOrDefault("_password", "").equals(users.get(u))) {
				answer(ex, "-1", "帐号或密码错误", "");
			} else if (imageCodeEnabled && !p.getOrDefault("_imagecode", "").equals(imageCodes.get(p.getOrDefault("_imei", "")))) {
				answer(ex, "-1", "验证码错误", "");
			} else {
				String apk = surl.startsWith("http") ? surl : "http://" + ex.getRequestHeaders().getFirst("Host") + surl;
				answer(ex, "1", "登录成功", map("userid", u, "other", map("userid", u), "offline", offline,
						"pushaddress", pushAddress, "pushport", pushPort,
						"mbbb", !mbbb.equals(p.get("_mbbb")), "mbbb_url", mbbbUrl, "mbbb_version", mbbb,
						"bbbh", !bbbh.equals(p.get("_version")), "bbbh_version", bbbh, "bbbh_url", apk));
			}
		} else {
			answer(ex, "-1", "未知操作[" + at + "]", "");
		}
	}

	/** fileRead: the text of the file named by "file" in the files folder */
	private void docs(HttpExchange ex, Map<String, String> p) throws IOException {
		File f = file("/" + p.getOrDefault("file", ""));
		if (f == null || !f.isFile()) answer(ex, "-1", "文件不存在", "");
		else answer(ex, "1", "", map("name", f.getName(), "size", f.length(), "content", new String(Files.readAllBytes(f.toPath()), UTF_8)));
	}

	/** FileUpload: a 1024-byte JSON head {other, data, files:[{name, size}]}, then other, data and each file's bytes */
	private void upload(HttpExchange ex, byte[] b) throws IOException {
		int n = 0;
		while (n < 1024 && b[n] != 0) n++;
		Map<?, ?> head = (Map<?, ?>) Json.parse(new String(b, 0, n, UTF_8));
		int at = 1024, size = ((Number) head.get("other")).intValue();
		String other = new String(b, at, size, UTF_8);
		at += size;
		size = ((Number) head.get("data")).intValue();
		String data = new String(b, at, size, UTF_8);
		at += size;
		File dir = new File(files, "upload");
		dir.mkdirs();
		List<Object> out = new ArrayList<>();
		for (Object o : (List<?>) head.get("files")) {
			String name = new File(((Map<?, ?>) o).get("name").toString()).getName();
			size = ((Number) ((Map<?, ?>) o).get("size")).intValue();
			Files.write(new File(dir, name).toPath(), Arrays.copyOfRange(b, at, at + size));
			at += size;
			out.add(map("name", name, "size", size, "url", "/upload/" + name));
		}
		answer(ex, "1", "上传成功", map("other", other, "data", data, "files", out));
	}

	/** Stt: audio/L16 at the given rate (a WAV header, if any, is skipped), recognized by pocketsphinx */
	private void speech(HttpExchange ex, byte[] b) throws Exception {
		Matcher m = Pattern.compile("rate=(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		int at = 0;
		if (b.length > 12 && new String(b, 0, 4, ISO_8859_1).equals("RIFF")) {
			for (at = 12; at + 8 <= b.length && !new String(b, at, 4, ISO_8859_1).equals("data"); )
				at += 8 + ((b[at + 4] & 255) | (b[at + 5] & 255) << 8 | (b[at + 6] & 255) << 16 | (b[at + 7] & 255) << 24);
			at = Math.min(at + 8, b.length);
		}
		File raw = File.createTempFile("stt", ".raw");
		Files.write(raw.toPath(), Arrays.copyOfRange(b, at, b.length));
		Process pr = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(), "-samprate", m.find() ? m.group(1) : "16000",
				"-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String text = new String(pr.getInputStream().readAllBytes(), UTF_8).trim().replaceAll("\\s+", " ");
		pr.waitFor();
		raw.delete();
		send(ex, 200, Json.write(text.isEmpty() ? map("status", 5, "hypotheses", List.of())
				: map("status", 0, "hypotheses", List.of(map("utterance", text)))).getBytes(UTF_8), "application/json; charset=utf-8");
	}

	/** the web package: src/main/cache (the settings page) and stubs/host/web, under the base dir (property appserver.base, else the working dir) */
	private static Map<String, File> web() throws IOException {
		Map<String, File> m = new TreeMap<>();
		for (String dir : new String[] {"src/main/cache", "stubs/host/web"}) {
			Path root = Paths.get(System.getProperty("appserver.base", "."), dir);
			if (!Files.isDirectory(root)) continue;
			try (Stream<Path> s = Files.walk(root)) {
				s.filter(Files::isRegularFile).forEach(f -> m.put(root.relativize(f).toString().replace('\\', '/'), f.toFile()));
			}
		}
		return m;
	}

	private File file(String path) throws IOException {
		File f = new File(files, path);
		return f.getCanonicalPath().startsWith(files.getCanonicalPath()) ? f : null;
	}

	private static byte[] zip(Map<String, ?> entries) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			for (Map.Entry<String, ?> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue() instanceof File ? Files.readAllBytes(((File) e.getValue()).toPath()) : (byte[]) e.getValue());
			}
		}
		return bo.toByteArray();
	}

	/** the digits drawn as seven-segment strokes (no fonts needed) */
	private static byte[] png(String code) throws IOException {
		int[] seg = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
		int[][] line = {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};
		BufferedImage img = new BufferedImage(20 * code.length() + 8, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLUE);
		g.setStroke(new BasicStroke(2));
		for (int d = 0; d < code.length(); d++)
			for (int s = 0; s < 7; s++)
				if ((seg[code.charAt(d) - '0'] >> s & 1) == 1)
					g.drawLine(8 + 20 * d + 12 * line[s][0], 4 + 12 * line[s][1], 8 + 20 * d + 12 * line[s][2], 4 + 12 * line[s][3]);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static void answer(HttpExchange ex, String code, String message, Object dataset) throws IOException {
		send(ex, 200, Json.write(map("code", code, "message", message, "dataset", dataset)).getBytes(UTF_8), "application/json; charset=utf-8");
	}

	private static void send(HttpExchange ex, int status, byte[] b, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}
}
