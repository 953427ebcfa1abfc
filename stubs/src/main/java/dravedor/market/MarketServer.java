/*
 * Stand-in for the app-market server the layer chain upgrade calls (MarketUtil.baseUrl): HTTP on localhost with the
 * endpoints the designer calls, answering as for an account that has bought nothing. Everything comes from its folder
 * (stubs/market): users.properties (账号=密码), and per package a sub-folder holding the package file (.lyr or .lyrs
 * pedestal layers, .app, .plugin) and market.properties (uploadDate, description, paid, dependency versions). Ids,
 * versions and layer labels are read from the package's own headers (Layer.xml, Application.xml, ApplicationPlugin.xml).
 * usage: MarketServer <port, 0 for a free one> <folder>; prints its base URL on the first line.
 */
package dravedor.market;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MarketServer {

	private static final String CONTEXT = "/web";
	private static final String COOKIE = "MARKETSESSION";
	/** 包内的版本依赖（框架、底座各层、应用），各版本列表都带上 */
	private static final String[] DEPENDENCIES = { "frameworkVersion", "appVersion", "sysVersion", "objVersion",
			"inyVersion", "entVersion" };

	private final File dir;
	/** 会话 -> 账号 */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	private MarketServer(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("http://localhost:" + server.getAddress().getPort() + CONTEXT);
	}

	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(CONTEXT + "/", new MarketServer(dir)::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/account/login")) {
				login(exchange, form(body));
				return;
			}
			String user = sessions.get(cookie(exchange));
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + CONTEXT;
			if (path.startsWith("/download/")) {
				download(exchange, user, path.substring("/download/".length()));
				return;
			}
			JSONObject answer;
			if (user == null) {
				answer = reply(40100, "未登录或登录已失效，请重新登录");
			} else if (path.equals("/doMain/operatorDoMainlayersNew")) {
				answer = pedestals(query.get("doMain"), base);
			} else if (path.equals("/developer/appInfo")) {
				answer = appInfo(query.get("appId"), user);
			} else if (path.equals("/developer/version/pluginHistory")) {
				answer = pluginHistory(query.get("pluginId"));
			} else if (path.equals("/developer/appandplugindetail")) {
				answer = batch(JSON.parseObject(body), user);
			} else if (path.equals("/appuser/download/source")) {
				String appUserId = Objects.toString(query.get("appUserId"), "");
				answer = !appUserId.startsWith(user + ":") ? reply(40300, "当前账号无此应用：" + appUserId)
						: link("Application", appUserId.substring(user.length() + 1), query.get("versionId"), base);
			} else if (path.equals("/plugin/download/version")) {
				answer = link("ApplicationPlugin", query.get("pluginId"), query.get("versionId"), base);
			} else {
				send(exchange, 404, "text/plain", "无此接口".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(exchange, 200, "application/json;charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** 账号密码对照 users.properties；成功时发会话 Cookie */
	private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
		Properties users = properties(new File(dir, "users.properties").toPath());
		String account = form.get("userAccount");
		JSONObject reply = reply(40001, "账号或密码错误");
		if (account != null && users.containsKey(account) && users.getProperty(account).equals(form.get("password"))) {
			String session = UUID.randomUUID().toString();
			sessions.put(session, account);
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=" + CONTEXT);
			reply = reply(0, "ok");
		}
		send(exchange, 200, "application/json;charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/** 底座版本：按层名分组，只列层标签（doMain）与所问相同的版本 */
	private JSONObject pedestals(String doMain, String base) throws IOException {
		JSONObject reply = reply(0, "ok");
		for (String layer : new String[] { "sys", "obj", "iny", "ent" }) {
			JSONArray content = new JSONArray();
			for (Map<String, String> p : versions("Layer", layer)) {
				if (p.get("label").equals(doMain)) {
					JSONObject version = new JSONObject(true);
					version.put("version", p.get("version"));
					version.put("upshelfDate", p.get("uploadDate"));
					version.put("descriptions", p.get("description"));
					version.put("layerurl", base + "/download/" + p.get("path"));
					content.add(version);
				}
			}
			JSONArray domains = new JSONArray();
			if (!content.isEmpty()) {
				domains.add(new JSONObject(true).fluentPut("doMain", doMain).fluentPut("content", content));
			}
			reply.put(layer, domains);
		}
		return reply;
	}

	private JSONObject appInfo(String appId, String user) throws IOException {
		List<Map<String, String>> versions = versions("Application", appId);
		if (versions.isEmpty()) {
			return reply(40004, "应用不存在：" + appId);
		}
		JSONObject content = new JSONObject(true).fluentPut("appId", appId).fluentPut("appUserId", user + ":" + appId);
		content.put("versionArray", versions.stream().map(MarketServer::version).collect(Collectors.toList()));
		return reply(0, "ok").fluentPut("content", content);
	}

	private JSONObject pluginHistory(String pluginId) throws IOException {
		List<Map<String, String>> versions = versions("ApplicationPlugin", pluginId);
		if (versions.isEmpty()) {
			return reply(40004, "插件不存在：" + pluginId);
		}
		return reply(0, "ok").fluentPut("content",
				versions.stream().map(MarketServer::version).collect(Collectors.toList()));
	}

	/** 批量查询：请求体 {apps:[应用], plugins:[插件]}，只回答市场上有的 */
	private JSONObject batch(JSONObject request, String user) throws IOException {
		JSONArray apps = new JSONArray();
		for (String appId : request.getJSONArray("apps").toJavaList(String.class)) {
			List<Map<String, String>> versions = versions("Application", appId);
			if (!versions.isEmpty()) {
				apps.add(new JSONObject(true).fluentPut("appId", appId).fluentPut("appUserId", user + ":" + appId)
						.fluentPut("versionobj", versions.stream().map(MarketServer::version).collect(Collectors.toList())));
			}
		}
		JSONArray plugins = new JSONArray();
		for (String pluginId : request.getJSONArray("plugins").toJavaList(String.class)) {
			List<Map<String, String>> versions = versions("ApplicationPlugin", pluginId);
			if (!versions.isEmpty()) {
				plugins.add(new JSONObject(true).fluentPut("pluginId", pluginId).fluentPut("appPluginId", pluginId)
						.fluentPut("versionobj", versions.stream().map(MarketServer::version).collect(Collectors.toList())));
			}
		}
		return reply(0, "ok").fluentPut("content", new JSONObject(true).fluentPut("apps", apps).fluentPut("plugins", plugins));
	}

	/**
	 * 一个应用或插件版本，各列表共用（调用方各读其名）。只有已上架的版本；体验码不授予任何版本，isTrial 总为 false。
	 */
	private static JSONObject version(Map<String, String> p) {
		JSONObject version = new JSONObject(true);
		version.put("version", p.get("version"));
		version.put("versionId", p.get("version"));
		version.put("versionStateName", "已上架");
		version.put("isTrial", "false");
		version.put("paid", Boolean.valueOf(p.get("paid")));
		try {
			version.put("uploadDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.get("uploadDate")).getTime());
		} catch (ParseException e) {
			throw new IllegalStateException("上架时间格式错误：" + p.get("path"), e);
		}
		version.put("date", p.get("uploadDate"));
		List<String> lines = List.of(p.getOrDefault("description", "").split("\n"));
		version.put("lines", lines);
		version.put("versionLines", lines.stream().map(l -> new JSONObject().fluentPut("content", l)).collect(Collectors.toList()));
		for (String dependency : DEPENDENCIES) {
			version.put(dependency, p.getOrDefault(dependency, ""));
		}
		return version;
	}

	/** 下载应用或插件：回答包文件的地址；付费版本拒绝（本账号未购买任何应用） */
	private JSONObject link(String kind, String id, String version, String base) throws IOException {
		Map<String, String> p = versions(kind, id).stream().filter(v -> v.get("version").equals(version)).findFirst()
				.orElse(null);
		if (p == null) {
			return reply(40004, "版本不存在：" + id + " " + version);
		}
		if (Boolean.parseBoolean(p.get("paid"))) {
			return reply(40003, String.format("【%s %s】为付费版本，当前账号未购买", id, version));
		}
		return reply(0, "ok").fluentPut("content", base + "/download/" + p.get("path"));
	}

	private void download(HttpExchange exchange, String user, String path) throws IOException {
		Map<String, String> p = packages().stream().filter(v -> v.get("path").equals(path)).findFirst().orElse(null);
		if (user == null) {
			send(exchange, 401, "text/plain", "未登录".getBytes(StandardCharsets.UTF_8));
		} else if (p == null) {
			send(exchange, 404, "text/plain", "无此文件".getBytes(StandardCharsets.UTF_8));
		} else if (Boolean.parseBoolean(p.get("paid"))) {
			send(exchange, 403, "text/plain", "付费版本，当前账号未购买".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(dir, path).toPath()));
		}
	}

	/** 某一产品的各版本，新的在前 */
	private List<Map<String, String>> versions(String kind, String id) throws IOException {
		return packages().stream().filter(p -> p.get("kind").equals(kind) && p.get("name").equals(id))
				.sorted((a, b) -> compareVersions(b.get("version"), a.get("version"))).collect(Collectors.toList());
	}

	/**
	 * 目录下的全部包，每次重读：包头的各项（kind 为包头根元素名）、同目录 market.properties 的各项、path（相对目录）。
	 * 一个 .lyrs 里的每个 .lyr 各算一层。
	 */
	private List<Map<String, String>> packages() throws IOException {
		List<Map<String, String>> packages = new ArrayList<>();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir.toPath())) {
			files = walk.filter(f -> f.toString().matches(".*\\.(lyrs?|app|plugin)")).collect(Collectors.toList());
		}
		for (Path file : files) {
			Properties info = properties(file.resolveSibling("market.properties"));
			for (Element header : headers(Files.readAllBytes(file))) {
				Map<String, String> p = new HashMap<>();
				header.elements().forEach(e -> p.put(((Element) e).getName(), ((Element) e).getTextTrim()));
				info.stringPropertyNames().forEach(key -> p.put(key, info.getProperty(key)));
				p.put("kind", header.getName());
				p.put("path", dir.toPath().relativize(file).toString().replace(File.separatorChar, '/'));
				packages.add(p);
			}
		}
		return packages;
	}

	private static List<Element> headers(byte[] zip) throws IOException {
		List<Element> headers = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				String name = entry.getName();
				if (name.endsWith(".lyr")) {
					headers.addAll(headers(in.readAllBytes()));
				} else if (name.matches("(Layer|Application|ApplicationPlugin)\\.xml")) {
					try {
						headers.add(DocumentHelper.parseText(new String(in.readAllBytes(), StandardCharsets.UTF_8))
								.getRootElement());
					} catch (DocumentException e) {
						throw new IOException("包头无法解析：" + name, e);
					}
				}
			}
		}
		return headers;
	}

	/** 按数字逐段比较版本号，如 1.10.0 比 1.9.0 新 */
	static int compareVersions(String a, String b) {
		String[] as = a.split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int x = i < as.length ? Integer.parseInt(as[i]) : 0, y = i < bs.length ? Integer.parseInt(bs[i]) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	private static Properties properties(Path file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	private static Map<String, String> form(String text) {
		Map<String, String> form = new HashMap<>();
		for (String pair : Objects.toString(text, "").split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) {
				form.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** 会话 Cookie 的值；客户端可能把整条 Set-Cookie（带 Path）原样送回 */
	private static String cookie(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				if (part.trim().startsWith(COOKIE + "=")) {
					return part.trim().substring(COOKIE.length() + 1);
				}
			}
		}
		return "";
	}

	private static JSONObject reply(int errcode, String errmsg) {
		return new JSONObject(true).fluentPut("errcode", errcode).fluentPut("errmsg", errmsg);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
