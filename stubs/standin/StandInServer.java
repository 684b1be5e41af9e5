/*
 * Stand-in for the app's two servers, which can't be had here: UploadPicService
 * (login.do, uploadPic.do) and UpApk (getVersionServlet, getUpGradeUrlServlet and
 * the patch files), on the JDK's HTTP server at 127.0.0.1.
 * Usage: StandInServer PORT DATA_FOLDER. The data folder holds
 *   users.txt                      a user a line: mail password
 *   apk/APPNAME/CODE.apk           the APKs it publishes, each with
 *   apk/APPNAME/CODE.properties    versionName=… and must=0|1 beside it
 * and it writes uploads/MAIL/ (the uploaded files) and patches/APPNAME/ (made with bsdiff).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class StandInServer {
	private static final String PICS = "/UploadPicService/UploadPicController/";
	private static final String UPAPK = "/UpApk/";
	private final File data;

	private StandInServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("stand-in server on 127.0.0.1:" + args[0] + ", data in " + args[1]);
	}

	public static HttpServer start(int port, File data) throws IOException {
		StandInServer stub = new StandInServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				stub.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				stub.reply(exchange, 500, e.toString());
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (path.equals(PICS + "login.do")) {
			reply(exchange, 200, login(json(body)).toString());
		} else if (path.equals(PICS + "uploadPic.do")) {
			reply(exchange, 200, upload(exchange.getRequestHeaders().getFirst("Content-Type"), body).toString());
		} else if (path.equals(UPAPK + "getVersionServlet")) {
			reply(exchange, 200, version(json(body).getString("appName")).toString());
		} else if (path.equals(UPAPK + "getUpGradeUrlServlet")) {
			JSONObject ask = json(body);
			String patch = patch(ask.getString("appName"), ask.getString("versionCode"));
			String host = exchange.getRequestHeaders().getFirst("Host");
			reply(exchange, 200, patch == null ? "" : "http://" + host + UPAPK + patch);
		} else if (path.startsWith(UPAPK + "patches/") && file(path.substring(UPAPK.length())).isFile()) {
			byte[] patch = Files.readAllBytes(file(path.substring(UPAPK.length())).toPath());
			exchange.sendResponseHeaders(200, patch.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(patch);
			}
		} else {
			reply(exchange, 404, "not found: " + path);
		}
	}

	/** the body as the app sends it: URL-encoded {"data":{…}} */
	private static JSONObject json(byte[] body) throws Exception {
		String text = URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
		return new JSONObject(text).getJSONObject("data");
	}

	private static JSONObject answer(boolean result, String mesg) throws Exception {
		return new JSONObject().put("result", result).put("data", new JSONObject().put("Mesg", mesg));
	}

	private String password(String mail) throws IOException {
		for (String line : Files.readAllLines(file("users.txt").toPath())) {
			String[] user = line.trim().split("\\s+");
			if (user.length == 2 && user[0].equals(mail)) {
				return user[1];
			}
		}
		return null;
	}

	private JSONObject login(JSONObject ask) throws Exception {
		String mail = ask.optString("userMail"), pwd = ask.optString("kaiJiPwd");
		if (mail.isEmpty() || pwd.isEmpty()) {
			return answer(false, "邮箱和密码不能为空");
		}
		String known = password(mail);
		if (known == null) {
			return answer(false, "用户不存在：" + mail);
		}
		if (!known.equals(pwd)) {
			return answer(false, "密码错误");
		}
		JSONObject reply = answer(true, "登录成功");
		reply.getJSONObject("data").put("userBean", new JSONObject().put("mail", mail).put("kaiJiPwd", pwd));
		return reply;
	}

	/** multipart as HttpRequestPost writes it: the part "data", then file0 … fileN */
	private JSONObject upload(String contentType, byte[] body) throws Exception {
		byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		String mail = "";
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			if (head.contains("name=\"data\"")) {
				String text = URLDecoder.decode(new String(content, StandardCharsets.UTF_8), "UTF-8");
				mail = new JSONObject(text).getJSONObject("data").optString("mail");
			} else if (head.contains("filename=\"")) {
				int name = head.indexOf("filename=\"") + 10;
				files.put(head.substring(name, head.indexOf('"', name)), content);
			}
			at = next;
		}
		if (mail.isEmpty()) {
			return answer(false, "邮箱不能为空");
		}
		if (password(mail) == null) {
			return answer(false, "用户不存在：" + mail);
		}
		File folder = file("uploads/" + mail);
		folder.mkdirs();
		for (Map.Entry<String, byte[]> upload : files.entrySet()) {
			String name = new File(URLDecoder.decode(upload.getKey(), "UTF-8")).getName();
			Files.write(new File(folder, name).toPath(), upload.getValue());
		}
		return answer(true, "上传成功，共" + files.size() + "张照片");
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** the newest versionCode it publishes of that app, or -1 */
	private int newest(String appName) {
		int newest = -1;
		File[] apks = file("apk/" + appName).listFiles((dir, name) -> name.matches("\\d+\\.apk"));
		for (File apk : apks == null ? new File[0] : apks) {
			newest = Math.max(newest, Integer.parseInt(apk.getName().replace(".apk", "")));
		}
		return newest;
	}

	private JSONObject version(String appName) throws Exception {
		int code = newest(appName);
		if (code < 0) {
			return answer(false, "未发布的应用：" + appName);
		}
		Properties about = new Properties();
		try (FileInputStream in = new FileInputStream(file("apk/" + appName + "/" + code + ".properties"))) {
			about.load(in);
		}
		JSONObject versionNew = new JSONObject().put("versionCode", code)
				.put("versionName", about.getProperty("versionName"))
				.put("must", Integer.parseInt(about.getProperty("must", "0")));
		return new JSONObject().put("result", true).put("data", new JSONObject().put("versionNew", versionNew));
	}

	/** the patch from the APK at versionCode to the newest one, made with bsdiff; null when there is none */
	private String patch(String appName, String versionCode) throws Exception {
		int code = newest(appName);
		File old = file("apk/" + appName + "/" + versionCode + ".apk");
		if (!versionCode.matches("\\d+") || code <= Integer.parseInt(versionCode) || !old.isFile()) {
			return null;
		}
		String name = "patches/" + appName + "/" + versionCode + "-" + code + ".patch";
		File patch = file(name);
		if (!patch.isFile()) {
			patch.getParentFile().mkdirs();
			Process bsdiff = new ProcessBuilder("bsdiff", old.getPath(),
					file("apk/" + appName + "/" + code + ".apk").getPath(), patch.getPath()).inheritIO().start();
			if (bsdiff.waitFor() != 0) {
				throw new IOException("bsdiff failed for " + name);
			}
		}
		return name;
	}

	private File file(String name) {
		return new File(data, name);
	}

	private void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
