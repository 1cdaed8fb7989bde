// Stands in for the store's web service and file server (SOAP methods of net/PhoneAssistantWebService plus apk/image downloads), for tests and local runs.
package store;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 应用商店服务端的替身: 在 127.0.0.1 上应答客户端的全部 SOAP 方法 (数据来自 store.json, 改动只保存在内存中),
 * 并提供 apk, 图标, 截图, 广告图和头像的下载 (Content-Length, Range)。
 * 单独运行: java -cp gson.jar stubs/server/store/StoreServer.java stubs/server/store.json 8080
 */
public class StoreServer {
	private static final String SOAP_PATH = "/phoneAssistant/services/phoneAssistantServer";
	private static final String ASSISTANT_PACKAGE = "com.TALREVEL.phoneAssistant";
	private static final String[] APP_KEYS = { "id", "name", "subname", "appSize", "downloadTimes", "downLoadBase", "stars",
			"CostType", "recommNum", "unRecommNum", "version", "versionCode", "packageName", "updateDate", "updateRemark",
			"system", "author" };
	private static final Pattern IMAGE = Pattern.compile("/phoneAssistant/(icon|shot|banner|avatar|morenfile)/[A-Za-z0-9._-]+\\.(png|jpg)");

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "store-server");
		t.setDaemon(true);
		return t;
	});
	private final byte[] placeholder;
	private final JsonArray apps, categories, banners, keywords, users, comments;
	private final JsonObject lists;
	/** 各写入方法收到的参数 (安装, 下载, 广告点击, 反馈, 发送的验证码和密码) */
	private final Map<String, List<Map<String, String>>> logs = new HashMap<String, List<Map<String, String>>>();
	private long nextCommentId;

	/**
	 * @param dataFile 数据文件 (store.json), placeholder.png 在同一目录
	 * @param port     监听端口, 0 = 任一空闲端口
	 */
	public StoreServer(String dataFile, int port) throws IOException {
		JsonObject data;
		try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		Path dir = Paths.get(dataFile).toAbsolutePath().getParent();
		placeholder = Files.readAllBytes(dir.resolve("placeholder.png"));
		apps = data.getAsJsonArray("apps");
		categories = data.getAsJsonArray("categories");
		banners = data.getAsJsonArray("banners");
		keywords = data.getAsJsonArray("keywords");
		users = data.getAsJsonArray("users");
		comments = data.getAsJsonArray("comments");
		lists = data.getAsJsonObject("lists");
		for (JsonElement c : comments) {
			c.getAsJsonObject().addProperty("id", ++nextCommentId);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
	}

	public StoreServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** 客户端 ENDPOINT 应指向的地址 */
	public String getEndpoint() {
		return base() + SOAP_PATH;
	}

	/** 写入方法 method 收到的每次请求的参数 (参数名小写) */
	public synchronized List<Map<String, String>> log(String method) {
		return new ArrayList<Map<String, String>>(logs.getOrDefault(method, new ArrayList<Map<String, String>>()));
	}

	public static void main(String[] args) throws IOException {
		StoreServer s = new StoreServer(args.length > 0 ? args[0] : "stubs/server/store.json",
				args.length > 1 ? Integer.parseInt(args[1]) : 8080).start();
		System.out.println("store server on " + s.getEndpoint());
	}

	private String base() {
		return "http://127.0.0.1:" + getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod()) && path.equals(SOAP_PATH)) {
				soap(ex);
			} else if ("GET".equals(ex.getRequestMethod())) {
				file(ex, path);
			} else {
				ex.sendResponseHeaders(405, -1);
			}
		} catch (IOException e) {
			// 客户端提前关闭连接 (下载时先取长度再断开)
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- SOAP

	private void soap(HttpExchange ex) throws IOException {
		String method = null, result;
		int code = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			Element call = element(root.getElementsByTagNameNS("*", "Body").item(0).getFirstChild());
			method = call.getLocalName();
			Map<String, String> p = new LinkedHashMap<String, String>();
			for (Element e = element(call.getFirstChild()); e != null; e = element(e.getNextSibling())) {
				p.put(e.getLocalName().toLowerCase(Locale.ROOT), isNull(e) ? null : e.getTextContent());
			}
			synchronized (this) {
				result = dispatch(method, p);
			}
		} catch (Exception e) {
			result = null;
			code = 500;
			method = "fault: " + e;
		}
		String body = code == 200
				? "<ns:" + method + "Response xmlns:ns=\"http://webservice.assistant.example\"><return xsi:type=\"xsd:string\">"
						+ escape(result) + "</return></ns:" + method + "Response>"
				: "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(method) + "</faultstring></soap:Fault>";
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** xsi:nil="true" 或 i:null="true" */
	private static boolean isNull(Element e) {
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			if (("nil".equals(a.getLocalName()) || "null".equals(a.getLocalName())) && "true".equals(a.getNodeValue())) {
				return true;
			}
		}
		return false;
	}

	/** 计算 method 的回复 (JSON 文本或整数代码) */
	private String dispatch(String method, Map<String, String> p) {
		switch (method) {
		case "getPictureList": {
			List<JsonObject> list = objects(banners);
			list.sort(Comparator.comparingLong((JsonObject b) -> num(b, "parentID")).thenComparingLong(b -> num(b, "sort")));
			JsonArray out = new JsonArray();
			for (JsonObject b : list) {
				JsonObject o = b.deepCopy();
				o.addProperty("image", url(str(b, "image")));
				o.addProperty("url", str(b, "url").startsWith("/") ? url(str(b, "url")) : str(b, "url"));
				out.add(o);
			}
			return out.size() == 0 ? "0" : out.toString();
		}
		case "getAppDetailParseByID":
		case "getAppDetailParseByID2": {
			JsonObject a = app(lng(p, "appid"));
			if (a == null) {
				return "";
			}
			JsonObject o = new JsonObject();
			o.addProperty("appID", num(a, "id"));
			o.add("appParse", appParse(a));
			o.addProperty("remark", str(a, "remark"));
			List<String> shots = new ArrayList<String>();
			for (JsonElement s : a.getAsJsonArray("shots")) {
				shots.add(url(s.getAsString()));
			}
			if (!shots.isEmpty()) { // 没有截图时不带此键 (null): 客户端显示默认图; "" 会被当作一张图
				o.addProperty("appPictureArray", String.join(",", shots));
			}
			o.addProperty("updateRemark", str(a, "updateRemark"));
			return o.toString();
		}
		case "getAppComment": {
			long appId = lng(p, "appid");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject c : objects(comments)) {
				if (num(c, "appId") == appId) {
					list.add(c);
				}
			}
			list.sort(Comparator.comparing((JsonObject c) -> str(c, "updatedate")).thenComparingLong(c -> num(c, "id")).reversed());
			JsonArray out = new JsonArray();
			for (JsonObject c : page(list, (int) lng(p, "beginposition"), (int) lng(p, "number"))) {
				JsonObject user = find(users, num(c, "userId"));
				JsonObject o = new JsonObject();
				o.addProperty("id", num(c, "id"));
				o.addProperty("mobileUserId", num(c, "userId"));
				o.addProperty("nickname", user == null ? "" : str(user, "nickname"));
				if (user != null && user.has("icon")) {
					o.addProperty("icon", url(str(user, "icon")));
				}
				o.addProperty("updatedate", str(c, "updatedate"));
				o.addProperty("remark", str(c, "remark"));
				o.addProperty("grade", num(c, "grade"));
				out.add(o);
			}
			return out.toString();
		}
		case "getAppList": {
			JsonArray out = new JsonArray();
			for (JsonObject a : page(appList(p.get("keywords"), lng(p, "apptypeparentid"), lng(p, "apptypeid"),
					lng(p, "topparentid"), lng(p, "topid")), (int) lng(p, "beginposition"), (int) lng(p, "number"))) {
				out.add(appParse(a));
			}
			return out.toString();
		}
		case "getAppTypeItemList": {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject c : objects(categories)) {
				if (num(c, "parent") == lng(p, "apptypeparentid")) {
					list.add(c);
				}
			}
			list.sort(Comparator.comparingLong(c -> num(c, "sort")));
			JsonArray out = new JsonArray();
			for (JsonObject c : list) {
				JsonObject o = c.deepCopy();
				o.remove("parent");
				out.add(o);
			}
			return out.toString();
		}
		case "getKeywordList": {
			JsonArray out = new JsonArray();
			for (int i = 0; i < keywords.size(); i++) {
				JsonObject o = new JsonObject();
				o.addProperty("id", i + 1);
				o.addProperty("keyword", keywords.get(i).getAsString());
				out.add(o);
			}
			return out.toString();
		}
		case "getCanUpdateAppList": {
			JsonArray out = new JsonArray();
			List<Long> seen = new ArrayList<Long>();
			for (JsonElement e : JsonParser.parseString(p.get("localapplist")).getAsJsonArray()) {
				JsonObject local = e.getAsJsonObject();
				JsonObject a = local.has("packageName") ? appByPackage(local.get("packageName").getAsString()) : null;
				int localCode = local.has("versionCode") ? local.get("versionCode").getAsInt() : 0;
				if (a != null && num(a, "versionCode") > localCode && !seen.contains(num(a, "id"))) {
					seen.add(num(a, "id"));
					JsonObject o = appParse(a);
					o.addProperty("installStat", 6);
					if (local.has("version")) {
						o.add("currentVersion", local.get("version"));
					}
					out.add(o);
				}
			}
			return out.toString();
		}
		case "getCanUpdateFirstte1": {
			JsonObject a = lng(p, "flag") > 0 ? app(lng(p, "flag")) : appByPackage(ASSISTANT_PACKAGE);
			return a != null && num(a, "versionCode") > lng(p, "versioncode") ? appParse(a).toString() : "";
		}
		case "setAppComment": {
			long appId = lng(p, "appid");
			if (app(appId) == null || p.get("remark") == null || p.get("remark").trim().isEmpty()) {
				return "1";
			}
			JsonObject c = new JsonObject();
			c.addProperty("id", ++nextCommentId);
			c.addProperty("appId", appId);
			c.addProperty("userId", lng(p, "userid"));
			c.addProperty("grade", lng(p, "grade"));
			c.addProperty("remark", p.get("remark"));
			c.addProperty("updatedate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			comments.add(c);
			return "0";
		}
		case "setRecommNum": {
			JsonObject a = app(lng(p, "appid"));
			long type = lng(p, "type");
			if (a == null || (type != 0 && type != 1)) {
				return "1";
			}
			String key = type == 0 ? "recommNum" : "unRecommNum";
			a.addProperty(key, num(a, key) + 1);
			return "0";
		}
		case "setSoftLog1": {
			JsonObject a = app(lng(p, "appid"));
			if (a == null) {
				return "1";
			}
			a.addProperty("downloadTimes", num(a, "downloadTimes") + 1);
			a.addProperty("downLoadBase", num(a, "downLoadBase") + 1);
			return log(method, p);
		}
		case "setInstallLog":
			return log(method, p);
		case "setPictureClick":
			for (JsonObject b : objects(banners)) {
				if (num(b, "id") == lng(p, "pictureid")) {
					return log(method, p);
				}
			}
			return "1";
		case "setFeedBack":
			return p.get("remark") == null || p.get("remark").trim().isEmpty() ? "1" : log(method, p);
		case "login": {
			JsonObject u = userByAccount(p.get("username"));
			if (u == null) {
				return "{\"info\":2}";
			}
			if (!str(u, "password").equals(p.get("password"))) {
				return "{\"info\":1}";
			}
			return person(u);
		}
		case "getPassword": {
			JsonObject u = userByAccount(p.get("username"));
			if (u == null) {
				return "1";
			}
			p.put("password", str(u, "password"));
			return log(method, p);
		}
		case "sendRandomCode":
			// 注册用的验证码: 已注册的手机号不再发送
			return userByAccount(p.get("mobileno")) != null ? "1" : log(method, p);
		case "bindUsername": {
			String account = p.get("username") == null ? "" : p.get("username").trim();
			long type = lng(p, "type");
			if (type == 0) {
				if (account.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
					return "{\"info\":4}";
				}
				if (userByAccount(account) != null) {
					return "{\"info\":3}";
				}
				long id = 0;
				for (JsonObject u : objects(users)) {
					id = Math.max(id, num(u, "id"));
				}
				JsonObject u = new JsonObject();
				u.addProperty("id", id + 1);
				u.addProperty("mobileno", account);
				u.addProperty("password", p.get("password"));
				u.addProperty("nickname", "");
				users.add(u);
				return person(u);
			}
			JsonObject u = find(users, lng(p, "id"));
			if (type != 1 || u == null) {
				return "{\"info\":2}";
			}
			if (!str(u, "password").equals(p.get("password"))) {
				return "{\"info\":1}";
			}
			JsonObject other = userByAccount(account);
			if (account.isEmpty() || (other != null && other != u)) {
				return "{\"info\":3}";
			}
			u.addProperty("email", account);
			return person(u);
		}
		case "changePersonInfo": {
			JsonObject u = find(users, lng(p, "id"));
			if (u == null) {
				return "{\"info\":2}";
			}
			String icon = p.get("icon");
			for (String key : new String[] { "password", "realname", "nickname", "birthdate", "place" }) {
				if (p.get(key) != null && !p.get(key).isEmpty()) {
					u.addProperty(key, p.get(key));
				}
			}
			if (icon != null && !icon.isEmpty()) {
				u.addProperty("icon", icon);
			}
			u.addProperty("sex", lng(p, "sex"));
			return person(u);
		}
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	/**
	 * getAppList 的筛选与排序 (不分页): 关键字, 主类别 p, 子类别 t, 专题 tp/ti
	 */
	private List<JsonObject> appList(String keywords, long p, long t, long tp, long ti) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject a : objects(apps)) {
			if (parentOf(a) > 0) { // 助手自身没有类别, 不在列表中
				list.add(a);
			}
		}
		if (tp != 0 && tp != -10) {
			if (lists.has(String.valueOf(ti))) {
				list.clear();
				for (JsonElement id : lists.getAsJsonArray(String.valueOf(ti))) {
					list.add(app(id.getAsLong()));
				}
				if (ti == 2) {
					list.sort(Comparator.comparingLong(a -> num(a, "typeId")));
				}
			} else if (ti == 3 || ti == 6) {
				list.removeIf(a -> ti == 6 && parentOf(a) != 2);
				list.sort(desc("downLoadBase"));
			} else if (ti == 4) {
				list.sort(desc("recommNum"));
			} else if (ti == 5) {
				list.sort(desc("downloadTimes"));
			} else if (ti == 7 || ti == 10) {
				list.sort(Comparator.comparing((JsonObject a) -> str(a, "updateDate")).reversed());
			} else if (ti == 9) {
				list.sort(desc("stars").thenComparing(desc("downLoadBase")));
			} else {
				list.clear();
			}
		}
		list.removeIf(a -> (p != 0 && parentOf(a) != p) || (t != 0 && num(a, "typeId") != t));
		String kw = keywords == null || keywords.equals("null") ? "" : keywords.trim().toLowerCase(Locale.ROOT);
		if (!kw.isEmpty()) {
			list.removeIf(a -> rank(a, kw) > 2);
			list.sort(Comparator.comparingInt(a -> rank(a, kw)));
		}
		return list;
	}

	/** 0 名称相同, 1 名称包含, 2 其他字段包含, 3 不匹配 */
	private int rank(JsonObject a, String kw) {
		String name = str(a, "name").toLowerCase(Locale.ROOT);
		if (name.equals(kw)) {
			return 0;
		}
		if (name.contains(kw)) {
			return 1;
		}
		String other = (str(a, "subname") + "\n" + typeName(a) + "\n" + str(a, "packageName") + "\n" + str(a, "author")).toLowerCase(Locale.ROOT);
		return other.contains(kw) ? 2 : 3;
	}

	private static Comparator<JsonObject> desc(String key) {
		return Comparator.comparingLong((JsonObject a) -> num(a, key)).reversed();
	}

	private static List<JsonObject> page(List<JsonObject> list, int begin, int number) {
		int from = Math.min(Math.max(begin, 0), list.size());
		return number <= 0 ? new ArrayList<JsonObject>() : list.subList(from, (int) Math.min((long) from + number, list.size()));
	}

	/** 应用的 AppParse JSON: 地址带本服务前缀, installStat 为 0 */
	private JsonObject appParse(JsonObject a) {
		JsonObject o = new JsonObject();
		for (String key : APP_KEYS) {
			if (a.has(key)) {
				o.add(key, a.get(key));
			}
		}
		o.addProperty("CostType", num(a, "CostType"));
		o.addProperty("icon", url(str(a, "icon")));
		o.addProperty("url", url("/phoneAssistant/apk/" + apkName(a)));
		o.addProperty("typeName", typeName(a));
		o.addProperty("installStat", 0);
		return o;
	}

	/** PersonParse JSON, info 0 */
	private String person(JsonObject u) {
		JsonObject o = u.deepCopy();
		o.addProperty("info", 0);
		o.addProperty("username", str(u, "mobileno"));
		if (u.has("icon")) {
			o.addProperty("icon", url(str(u, "icon")));
		}
		return o.toString();
	}

	private String log(String method, Map<String, String> p) {
		logs.computeIfAbsent(method, k -> new ArrayList<Map<String, String>>()).add(p);
		System.out.println("store server " + method + " " + p);
		return "0";
	}

	private static String apkName(JsonObject a) {
		return str(a, "packageName") + "-" + num(a, "versionCode") + ".apk";
	}

	private JsonObject app(long id) {
		return find(apps, id);
	}

	private JsonObject appByPackage(String pkg) {
		for (JsonObject a : objects(apps)) {
			if (str(a, "packageName").equalsIgnoreCase(pkg.trim())) {
				return a;
			}
		}
		return null;
	}

	private long parentOf(JsonObject a) {
		JsonObject c = find(categories, num(a, "typeId"));
		return c == null ? 0 : num(c, "parent");
	}

	private String typeName(JsonObject a) {
		JsonObject c = find(categories, num(a, "typeId"));
		return c == null ? "" : str(c, "name");
	}

	/** array 中 id 为 id 的对象 */
	private static JsonObject find(JsonArray array, long id) {
		for (JsonObject o : objects(array)) {
			if (num(o, "id") == id) {
				return o;
			}
		}
		return null;
	}

	/** 按手机号或邮箱找用户 */
	private JsonObject userByAccount(String account) {
		for (JsonObject u : objects(users)) {
			if (account != null && (str(u, "mobileno").equals(account.trim()) || str(u, "email").equalsIgnoreCase(account.trim()))) {
				return u;
			}
		}
		return null;
	}

	private String url(String path) {
		return path.isEmpty() || path.startsWith("http") ? path : base() + path; // changePersonInfo 收到的头像可能已是完整地址
	}

	private static List<JsonObject> objects(JsonArray array) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : array) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	private static long num(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsLong() : 0;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : "";
	}

	private static long lng(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null || v.trim().isEmpty() ? 0 : Long.parseLong(v.trim());
	}

	/** n 或其后第一个元素节点 */
	private static Element element(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	// ---------------------------------------------------------------- files

	/** apk (由应用数据生成, 长度为 appSize), 图片都是 placeholder.png; 支持 Range */
	private void file(HttpExchange ex, String path) throws IOException {
		byte[] body = null;
		String type = "image/png";
		if (path.startsWith("/phoneAssistant/apk/")) {
			JsonObject a = null;
			for (JsonObject c : objects(apps)) {
				if (path.equals("/phoneAssistant/apk/" + apkName(c))) {
					a = c;
				}
			}
			if (a != null) {
				// The apk body is the package name and version code repeated up to appSize bytes,
				// so it is never a valid archive; only its length and Range handling behave like a
				// real download.
				body = new byte[(int) num(a, "appSize")];
				byte[] seed = (str(a, "packageName") + " " + num(a, "versionCode") + "\n").getBytes(StandardCharsets.US_ASCII);
				for (int i = 0; i < body.length; i++) {
					body[i] = seed[i % seed.length];
				}
				type = "application/vnd.android.package-archive";
			}
		} else if (IMAGE.matcher(path).matches()) {
			body = placeholder;
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long from = 0, to = body.length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) {
				from = Math.max(0, body.length - Long.parseLong(m.group(2)));
			} else {
				from = Long.parseLong(m.group(1));
				to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(code, to - from + 1);
		OutputStream out = ex.getResponseBody();
		out.write(body, (int) from, (int) (to - from + 1));
	}
}
