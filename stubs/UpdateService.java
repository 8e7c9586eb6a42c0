/*
 * Starts a localhost HTTP server from release properties: /version parses the JSON request, stores
 * it in lastRequest, and answers IsValidApp 0 for another AppId, 2 or 1 plus download details when
 * versionCode is higher, else 1; /package/ returns only the configured file, otherwise 404.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 框架升级服务的替身（stand-in）：按自己的发布数据（stubs/release.properties）回答应用的升级请求，
 * 并在 /package/ 下提供安装包。运行方法见 README。
 */
public class UpdateService {

	public static volatile Map<?, ?> lastRequest; // 最近收到的请求

	public static HttpServer start(final int port, final Properties release) throws IOException {
		final File apk = new File(release.getProperty("file"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/version", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<?, ?> request = new Gson().fromJson(new InputStreamReader(
						exchange.getRequestBody(), "UTF-8"), Map.class);
				lastRequest = request;
				System.out.println("请求：" + request);
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("IsSuccess", true);
				if (!release.getProperty("appId").equals(request.get("AppId"))) {
					answer.put("IsValidApp", 0);
				} else if (Integer.parseInt(release.getProperty("versionCode"))
						> Integer.parseInt((String) request.get("CurrentVersion"))) {
					answer.put("IsValidApp", Boolean.parseBoolean(release.getProperty("forced")) ? 2 : 1);
					answer.put("NewVersion", release.getProperty("version"));
					answer.put("DownLoadUrl", "http://localhost:" + port + "/package/" + apk.getName());
					answer.put("PackageSize", apk.length());
					answer.put("Description", release.getProperty("description"));
				} else {
					answer.put("IsValidApp", 1);
				}
				send(exchange, 200, new Gson().toJson(answer).getBytes("UTF-8"));
			}
		});
		server.createContext("/package/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().equals("/package/" + apk.getName()) && apk.isFile()) {
					send(exchange, 200, Files.readAllBytes(apk.toPath()));
				} else {
					send(exchange, 404, new byte[0]);
				}
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** 参数：端口（默认 8321，与应用设置 update_url 一致）、发布数据文件 */
	public static void main(String[] args) throws IOException {
		Properties release = new Properties();
		release.load(new InputStreamReader(new FileInputStream(
				args.length > 1 ? args[1] : "stubs/release.properties"), "UTF-8"));
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8321, release);
		System.out.println("升级服务替身已启动：" + release);
	}
}
