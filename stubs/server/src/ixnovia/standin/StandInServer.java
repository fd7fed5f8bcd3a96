/*
 * A stand-in for the app's own server, which cannot be had. It serves the endpoints that
 * com.ixrara.ixnovia.widget.ApiClient calls (form POSTs, JSON replies) from the small data files
 * in stubs/server/data, and keeps what the app sends (orders, optimizing status, reports,
 * feedback) in memory while it runs. Every reply is worked out from the request: lookups,
 * filters, sorting and paging over the data, and the orders stored so far. Other paths are served
 * as files from data/files (images, update packages). It listens on loopback only.
 *
 * Plain Java 17, no libraries; one file, so it runs as
 *   java stubs/server/src/ixnovia/standin/StandInServer.java PORT [DATA_DIR]
 * (DATA_DIR defaults to stubs/server/data). Point the app at it with the system property
 * ixnovia.server=http://127.0.0.1:PORT/ (ApiClient's default is port 8321).
 */
package ixnovia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInServer {

	private final HttpServer http;
	private final File dataDir;
	private final Map<String, Object> data = new HashMap<String, Object>();

	// What the app has sent, kept while the server runs.
	private final List<Map<String, Object>> bizOrders = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> shopOrders = new ArrayList<Map<String, Object>>();
	private final Map<String, String> optimizeStatus = new HashMap<String, String>();
	private final Map<String, Integer> uploads = new HashMap<String, Integer>();
	private final Map<String, List<Object>> uploadedRecords = new HashMap<String, List<Object>>();
	private final Map<String, Map<String, Object>> reports = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Integer>> finishedTasks = new HashMap<String, Map<String, Integer>>();
	private final Map<String, Integer> chosenTags = new HashMap<String, Integer>();
	private final Map<String, Map<String, String>> pushBindings = new HashMap<String, Map<String, String>>();
	private final Map<String, Set<Integer>> acks = new HashMap<String, Set<Integer>>();
	private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> installs = new ArrayList<Map<String, String>>();

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: StandInServer PORT [DATA_DIR]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		StandInServer server = start(port, dir);
		System.out.println("stand-in server on http://127.0.0.1:" + server.getPort() + "/ (data " + dir + ")");
	}

	/**
	 * Starts a server on 127.0.0.1; port 0 takes a free one (see getPort()).
	 */
	public static StandInServer start(int port, File dataDir) throws IOException {
		StandInServer server = new StandInServer(port, dataDir);
		server.http.start();
		return server;
	}

	private StandInServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		String[] names = dataDir.list();
		if (names == null) {
			throw new IOException("no data directory " + dataDir.getAbsolutePath());
		}
		for (String name : names) {
			if (name.endsWith(".json")) {
				String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
				data.put(name.substring(0, name.length() - 5), Json.parse(text));
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext("/", this::handle);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			// A request line such as "//update/a.apk" (a base URL ending in "/" joined with "/" and a
			// path) reads as a URI with an authority; it is taken back into the path.
			java.net.URI uri = ex.getRequestURI();
			String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
			if (uri.getScheme() == null && uri.getRawAuthority() != null) {
				raw = "/" + uri.getRawAuthority() + raw;
			}
			String path = raw.replaceAll("/+", "/");
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			Map<String, String> p = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equals(ex.getRequestMethod())) {
				parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
			}
			synchronized (this) {
				requests.add(uri + " " + p);
			}
			if (path.equals("wap/mobileShop/list.do")) {
				String page;
				synchronized (this) {
					page = shopPage(new Params(p));
				}
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object reply;
			synchronized (this) {
				reply = answer(URLDecoder.decode(path, "UTF-8"), new Params(p));
			}
			if (reply == null) {
				serveFile(ex, path);
				return;
			}
			send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		File root = new File(dataDir, "files").getCanonicalFile();
		File file = new File(root, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = file.getName().endsWith(".png") ? "image/png"
				: file.getName().endsWith(".apk") ? "application/vnd.android.package-archive"
				: "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int read;
		while ((read = in.read(buf)) != -1) {
			bytes.write(buf, 0, read);
		}
		return bytes.toByteArray();
	}

	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			into.put(name, value);
		}
	}

	/** Request parameters; a missing or empty one reads as absent. */
	private static final class Params {
		final Map<String, String> map;

		Params(Map<String, String> map) {
			this.map = map;
		}

		String str(String name) {
			String v = map.get(name);
			return v == null || v.isEmpty() ? null : v;
		}

		int num(String name, int dflt) {
			String v = str(name);
			return v == null ? dflt : (int) Double.parseDouble(v);
		}

		double dbl(String name, double dflt) {
			String v = str(name);
			return v == null ? dflt : Double.parseDouble(v);
		}
	}

	// ---- endpoints ----

	/** The JSON reply for an endpoint, or null when the path names no endpoint (a file then). */
	private Object answer(String path, Params p) {
		switch (path) {
		case "update/check": return updateCheck(p);
		case "update/install": return record(installs, p, "vercode", "vername");
		case "biz/open": return openBusiness(p);
		case "biz/orderStatus": return orderStatus(p);
		case "biz/list": return bizList(p);
		case "biz/recommend": return bizRecommend(p);
		case "biz/detail": return bizDetail(p);
		case "activity/detail": return activityDetail(p);
		case "biz/recommendPackages": return bizRecommendPackages(p);
		case "biz/recommendRules": return obj("rows", list("bizRules"));
		case "optimize/submit": return optimizeSubmit(p);
		case "optimize/result": return optimizeResult(p);
		case "push/bind": return pushBind(p);
		case "push/ack": return pushAck(p);
		case "push/bulletins": return bulletins(p);
		case "user/report": return userReport(p);
		case "user/upload": return userUpload(p);
		case "user/update": return userUpdate(p);
		case "upload/records": return uploadRecords(p);
		case "timer/config": return timerConfig(p);
		case "tip/net": return netTip(p);
		case "user/score": return userScore(p);
		case "user/info": return userInfo(p);
		case "user/tags": return obj("tags", filter(list("tags"), "kind", "individuality"));
		case "user/tag/submit": return submitTag(p);
		case "user/tagInfo": return tagInfo(p);
		case "user/timeline": return timeline(p);
		case "area/traffic": return areaTraffic(p);
		case "growth/tasks": return growthTasks(p);
		case "growth/finish": return finishTask(p);
		case "help": return obj("helps", filter(list("helps"), "category", p.str("category")));
		case "feedback": return submitFeedback(p);
		case "integral/goods": return integralGoods(p);
		case "integral/page": return integralPage(p);
		case "integral/records": return integralRecords(p);
		case "integral/detail": return obj("data", byId(list("goods"), p.num("id", -1)));
		case "package/recommend": return recommendPackages(p);
		case "package/list": return packageList(p);
		case "tariff/info": return tariffInfo(p);
		case "tariff/list": return tariffList(p);
		case "tariff/brands": return tariffBrands(p);
		case "play/categories": return obj("categoryList", list("playCategories"));
		case "play/list": return obj("detailList", project(filter(list("articles"), "categoryId", p.num("category", -1)), "content"));
		case "play/detail": return obj("detail", byId(list("articles"), p.num("id", -1)));
		case "discover/list": return discoverList(p);
		case "discover/content": return obj("discover", byId(list("discover"), p.num("id", -1)));
		case "analyse/rules": return obj("rows", filter(list("analyseRules"), "type", p.num("type", -1)));
		case "analyse/apps": return recommendApps(p);
		case "shop/brands": return obj("data", limit(list("brands"), p.num("limit", -1)));
		case "shop/recommend": return shopRecommend(p);
		case "shop/items": return shopItems(p);
		case "shop/list": return shopList(p);
		case "shop/detail": return obj("data", byId(list("mobiles"), p.num("id", -1)));
		case "shop/order": return shopOrder(p);
		case "shop/orderDetail": return orderDetail(p);
		case "shop/records": return obj("rows", filter(shopOrders, "imsi", p.str("imsi")));
		case "shop/bill": return bill(p);
		default: return null;
		}
	}

	private Map<String, Object> updateCheck(Params p) {
		// The newest version for the asking channel (subcode), or one for every channel (0).
		int subcode = p.num("subcode", 0);
		Map<String, Object> best = null;
		for (Map<String, Object> v : list("versions")) {
			int sub = intOf(v.get("subcode"));
			if ((sub == 0 || sub == subcode) && (best == null || intOf(v.get("vercode")) > intOf(best.get("vercode")))) {
				best = v;
			}
		}
		return best == null ? obj("vercode", 0) : best;
	}

	private Map<String, Object> openBusiness(Params p) {
		String province = p.str("province");
		String key = p.str("key");
		String title = p.str("title");
		Map<String, Object> biz = null;
		for (Map<String, Object> b : list("bizs")) {
			boolean inProvince = province == null || province.equals(b.get("province"));
			if (inProvince && ((key != null && key.equals(b.get("key"))) || (title != null && title.equals(b.get("name"))))) {
				biz = b;
				break;
			}
		}
		if (biz == null) {
			return obj("success", false, "errmsg", "未找到业务：" + (title == null ? key : title));
		}
		int bpId = bizOrders.size() + 1;
		Map<String, Object> order = obj("bpId", bpId, "bizId", biz.get("id"), "province", province,
				"operator", p.num("operator", 0), "account", p.str("account"), "level", p.num("level", 0),
				"status", 0);
		bizOrders.add(order);
		return obj("success", true, "bpId", bpId);
	}

	private Map<String, Object> orderStatus(Params p) {
		Map<String, Object> order = byKey(bizOrders, "bpId", p.num("bpId", -1));
		if (order == null) {
			return obj("success", false, "errmsg", "no order " + p.str("bpId"));
		}
		order.put("status", p.num("status", 0));
		return obj("success", true, "bpId", order.get("bpId"), "status", order.get("status"));
	}

	private Map<String, Object> bizList(Params p) {
		String province = p.str("province");
		int type = p.num("type", -1);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> b : list("bizs")) {
			if ((province == null || province.equals(b.get("province"))) && (type == -1 || type == intOf(b.get("type")))) {
				rows.add(b);
			}
		}
		return obj("total", rows.size(), "bizs", page(rows, p.num("start", 0), p.num("limit", -1)));
	}

	private Map<String, Object> bizRecommend(Params p) {
		// The recommended businesses of the province, for every city or the asked one.
		String province = p.str("province");
		String city = p.str("city");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> b : list("bizs")) {
			Object cities = b.get("cities");
			boolean anyCity = !(cities instanceof List) || ((List<?>) cities).isEmpty();
			boolean inProvince = province == null || province.equals(b.get("province"));
			if (Boolean.TRUE.equals(b.get("recommend")) && inProvince && (anyCity || (city != null && ((List<?>) cities).contains(city)))) {
				rows.add(b);
			}
		}
		return obj("recommendBiz", rows);
	}

	/** A marketing activity of the province by id, with the businesses it offers in the user's city. */
	private Map<String, Object> activityDetail(Params p) {
		String province = p.str("province");
		String city = p.str("city");
		for (Map<String, Object> a : list("activities")) {
			if (intOf(a.get("id")) != p.num("id", -1) || (province != null && !province.equals(a.get("province")))) {
				continue;
			}
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for (Object bizId : (List<?>) a.get("bizIds")) {
				Map<String, Object> b = byId(list("bizs"), intOf(bizId));
				Object cities = b == null ? null : b.get("cities");
				if (b != null && (!(cities instanceof List) || ((List<?>) cities).isEmpty() || ((List<?>) cities).contains(city))) {
					items.add(b);
				}
			}
			Map<String, Object> ma = new LinkedHashMap<String, Object>(a);
			ma.remove("bizIds");
			ma.put("items", items);
			return obj("ma", ma);
		}
		return obj();
	}

	private Map<String, Object> bizDetail(Params p) {
		Map<String, Object> biz = null;
		String name = p.str("name");
		if (name != null) {
			for (Map<String, Object> b : list("bizs")) {
				if (name.equals(b.get("name")) && (p.str("province") == null || p.str("province").equals(b.get("province")))) {
					biz = b;
					break;
				}
			}
		} else {
			biz = byId(list("bizs"), p.num("id", -1));
		}
		return biz == null ? obj() : obj("bizDetail", biz);
	}

	private Map<String, Object> bizRecommendPackages(Params p) {
		// Businesses of the province that are not black-listed and not the one asked about
		// (requestCode); those of the package type the screen shows (start: 1 wlan, 2 net, 3 sms,
		// 4 call, 5 other) come first.
		String province = p.str("province");
		Set<Object> blacks = new HashSet<Object>();
		if (p.str("blacks") != null) {
			blacks.addAll((List<?>) Json.parse(p.str("blacks")));
		}
		int requestCode = p.num("requestCode", -1);
		String[] packageTypes = { null, "wlan", "net", "sms", "call", "other" };
		int start = p.num("start", 0);
		final String askedType = start > 0 && start < packageTypes.length ? packageTypes[start] : null;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> b : list("bizs")) {
			if ((province == null || province.equals(b.get("province"))) && !blacks.contains(b.get("name"))
					&& intOf(b.get("id")) != requestCode) {
				rows.add(obj("id", b.get("id"), "name", b.get("name"), "summary", b.get("summary"), "type", b.get("type"),
						"packageType", b.get("packageType")));
			}
		}
		rows.sort(Comparator.comparingInt(b -> askedType != null && askedType.equals(b.get("packageType")) ? 0 : 1));
		return obj("callPackages", limit(rows, 5));
	}

	private Map<String, Object> optimizeSubmit(Params p) {
		String account = p.str("account");
		if (account == null || p.str("status") == null) {
			return obj("success", false, "errmsg", "account and status are needed");
		}
		optimizeStatus.put(account, p.str("status"));
		return obj("success", true);
	}

	private Map<String, Object> optimizeResult(Params p) {
		// Advice rules whose keyword occurs in what the account told: businesses to
		// drop or take (items, with the business as callPackage) and at most one tariff to check.
		// useCount: the orders of the business taken here, or the accounts the tariff was advised to.
		String status = optimizeStatus.get(String.valueOf(p.str("account")));
		if (status == null) {
			return obj();
		}
		// Besides the status, the carrier's replies of the account's uploaded day bills tell it.
		StringBuilder told = new StringBuilder(status);
		List<Object> bills = uploadedRecords.get(p.str("account") + "/bill");
		for (int i = 0; bills != null && i < bills.size(); i++) {
			if (bills.get(i) instanceof Map) {
				told.append('\n').append(((Map<?, ?>) bills.get(i)).get("content"));
			}
		}
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> checkTariff = null;
		List<String> packageTypes = List.of("", "wlan", "net", "sms", "call", "other");
		for (Map<String, Object> rule : list("optimizeRules")) {
			if (told.indexOf(String.valueOf(rule.get("keyword"))) >= 0) {
				if ("tariff".equals(rule.get("kind"))) {
					Map<String, Object> t = byId(list("tariffs"), intOf(rule.get("id")));
					if (checkTariff == null && t != null) {
						int advised = 0;
						for (String s : optimizeStatus.values()) {
							advised += s.contains(String.valueOf(rule.get("keyword"))) ? 1 : 0;
						}
						checkTariff = obj("tariffName", t.get("name"), "tariffId", t.get("id"), "cmd", t.get("instruction"),
								"sender", t.get("sender"), "tariffInfo", t.get("info"), "useCount", advised,
								"tip", rule.get("info"), "tipInfo", t.get("summary"));
					}
				} else {
					Map<String, Object> b = byId(list("bizs"), intOf(rule.get("id")));
					if (b != null) {
						Map<String, Object> pack = obj("name", b.get("name"), "useCount", filter(bizOrders, "bizId", intOf(b.get("id"))).size(),
								"openType", rule.get("openType"), "cancelType", "drop".equals(rule.get("kind")));
						items.add(obj("bizId", b.get("id"), "name", b.get("name"), "tip", rule.get("info"), "tipInfo", b.get("summary"),
								"type", Math.max(0, packageTypes.indexOf(b.get("packageType"))), "callPackage", pack));
					}
				}
			}
		}
		Map<String, Object> result = obj("items", items, "title2", "可优化 " + (items.size() + (checkTariff == null ? 0 : 1)) + " 项",
				"info2", items.isEmpty() && checkTariff == null ? "您的套餐和业务已是最优" : "按您的使用情况给出的建议");
		if (checkTariff != null) {
			result.put("checkTariff", checkTariff);
		}
		return obj("success", true, "result", result);
	}

	private Map<String, Object> pushBind(Params p) {
		if (p.str("imsi") == null || p.str("userId") == null || p.str("channelId") == null) {
			return obj("success", false);
		}
		Map<String, String> binding = new HashMap<String, String>();
		binding.put("userId", p.str("userId"));
		binding.put("channelId", p.str("channelId"));
		pushBindings.put(p.str("imsi"), binding);
		return obj("success", true);
	}

	private Map<String, Object> pushAck(Params p) {
		String imsi = p.str("imsi");
		int id = p.num("id", -1);
		if (imsi == null || byId(list("bulletins"), id) == null) {
			return obj("success", false);
		}
		Set<Integer> seen = acks.get(imsi);
		if (seen == null) {
			seen = new HashSet<Integer>();
			acks.put(imsi, seen);
		}
		seen.add(id);
		return obj("success", true, "id", id, "status", p.num("status", 0));
	}

	private Map<String, Object> bulletins(Params p) {
		// Bulletins newer than since, for every subscriber or naming this one, not yet opened.
		String imsi = p.str("imsi");
		int since = p.num("since", 0);
		Set<Integer> seen = acks.get(imsi);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> b : list("bulletins")) {
			Object to = b.get("imsi");
			int id = intOf(b.get("id"));
			if (id > since && (to == null || to.equals(imsi)) && (seen == null || !seen.contains(id))) {
				rows.add(b);
			}
		}
		return obj("rows", rows);
	}

	private Map<String, Object> userReport(Params p) {
		if (p.str("imsi") == null) {
			return obj("success", false);
		}
		reports.put(p.str("imsi"), new LinkedHashMap<String, Object>(p.map));
		return obj("success", true);
	}

	private Map<String, Object> userUpload(Params p) {
		String imsi = p.str("imsi");
		if (imsi == null) {
			return obj("success", false);
		}
		Integer n = uploads.get(imsi);
		uploads.put(imsi, n == null ? 1 : n + 1);
		return obj("success", true, "uploads", uploads.get(imsi));
	}

	private Map<String, Object> userUpdate(Params p) {
		// Number, city, brand and model join what the last report of this subscriber said.
		String imsi = p.str("imsi");
		if (imsi == null) {
			return obj("success", false);
		}
		Map<String, Object> report = reports.get(imsi);
		if (report == null) {
			report = new LinkedHashMap<String, Object>();
			reports.put(imsi, report);
		}
		report.putAll(p.map);
		return obj("success", true);
	}

	private Map<String, Object> uploadRecords(Params p) {
		// The rows (a JSON array) are kept per subscriber and kind.
		String imsi = p.str("imsi");
		String kind = p.str("kind");
		Object rows = p.str("rows") == null ? null : Json.parse(p.str("rows"));
		if (imsi == null || kind == null || !(rows instanceof List)) {
			return obj("success", false, "msg", "imsi, kind and rows are needed");
		}
		String key = imsi + "/" + kind;
		List<Object> kept = uploadedRecords.get(key);
		if (kept == null) {
			kept = new ArrayList<Object>();
			uploadedRecords.put(key, kept);
		}
		kept.addAll((List<?>) rows);
		return obj("success", true, "count", ((List<?>) rows).size(), "total", kept.size());
	}

	private Map<String, Object> timerConfig(Params p) {
		// The timers for every province ("" or none) and those of the asked one.
		String province = p.str("province");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : list("timers")) {
			Object pc = t.get("province");
			if (pc == null || "".equals(pc) || pc.equals(province)) {
				rows.add(t);
			}
		}
		return obj("timers", rows);
	}

	private Map<String, Object> netTip(Params p) {
		// The tip of the asked province, else the one for every province ("").
		Map<String, Object> tip = byKey(list("netTips"), "province", p.str("province"));
		if (tip == null) {
			tip = byKey(list("netTips"), "province", "");
		}
		return tip == null ? obj() : obj("threshold", tip.get("threshold"), "rows", tip.get("rows"));
	}

	private Map<String, Object> userScore(Params p) {
		// The user's score from the data plus 10 for each upload this server took.
		Map<String, Object> user = byKey(list("users"), "imsi", p.str("imsi"));
		Integer n = uploads.get(String.valueOf(p.str("imsi")));
		int score = (user == null ? 0 : intOf(user.get("score"))) + 10 * (n == null ? 0 : n);
		return obj("score", score);
	}

	private Map<String, Object> userInfo(Params p) {
		Map<String, Object> user = byKey(list("users"), "imsi", p.str("imsi"));
		if (user == null) {
			return obj();
		}
		// Each level needs 100 more experience than the one before: level n starts at 50*n*(n-1).
		int exp = intOf(user.get("exp"));
		int level = 1;
		while (50 * (level + 1) * level <= exp) {
			level++;
		}
		int levelStart = 50 * level * (level - 1);
		int levelEnd = 50 * (level + 1) * level;
		// levelNum is the next level; expNum and expNum0 are the experience at which the next and the
		// current level start.
		return obj("userInfo", obj("mobile", user.get("mobile"), "coin", user.get("coin"), "exp", exp,
				"level", level, "levelNum", level + 1, "expNum", levelEnd, "expNum0", levelStart));
	}

	private Map<String, Object> submitTag(Params p) {
		String imsi = p.str("imsi");
		int tagId = p.num("tagId", -1);
		Map<String, Object> tag = byId(list("tags"), tagId);
		if (imsi == null || tag == null || !"individuality".equals(tag.get("kind"))) {
			return obj("success", false, "msg", "请选择一个标签");
		}
		chosenTags.put(imsi, tagId);
		return obj("success", true, "msg", "您的个性标签已设为：" + tag.get("name"));
	}

	private Map<String, Object> tagInfo(Params p) {
		// The number may be a mobile number or an IMSI.
		String number = p.str("number");
		Map<String, Object> user = byKey(list("users"), "mobile", number);
		if (user == null) {
			user = byKey(list("users"), "imsi", number);
		}
		if (user == null) {
			return obj();
		}
		Map<String, Object> reply = obj();
		Map<String, Object> tariffTag = byId(list("tags"), intOf(user.get("tariffTag")));
		if (tariffTag != null) {
			reply.put("tariffTag", tariffTag);
		}
		Integer chosen = chosenTags.get(String.valueOf(user.get("imsi")));
		Map<String, Object> individuality = byId(list("tags"), chosen != null ? chosen : intOf(user.get("individualityTag")));
		if (individuality != null) {
			reply.put("individualityTag", individuality);
		}
		return reply;
	}

	private Map<String, Object> timeline(Params p) {
		// The phone may be a mobile number or an IMSI (the growth zone sends the SIM's IMSI).
		Map<String, Object> user = byKey(list("users"), "mobile", p.str("phone"));
		if (user == null) {
			user = byKey(list("users"), "imsi", p.str("phone"));
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (user != null) {
			rows.addAll(maps(user.get("timeline")));
			// The phones this user ordered here, from this SIM or for this number, join the time line.
			for (Map<String, Object> order : shopOrders) {
				if (user.get("mobile").equals(order.get("phone")) || user.get("imsi").equals(order.get("imsi"))) {
					// orderDate is "yyyy-MM-dd HH:mm"; months count from 0, as the app's Calendar gives them.
					String date = String.valueOf(order.get("orderDate"));
					rows.add(obj("year", Integer.parseInt(date.substring(0, 4)), "month", Integer.parseInt(date.substring(5, 7)) - 1,
							"title", "订购手机", "info", order.get("mobileName"), "msg", "我在话费优化大师订购了" + order.get("mobileName")));
				}
			}
			rows.sort(Comparator.comparingInt((Map<String, Object> r) -> intOf(r.get("year")) * 12 + intOf(r.get("month"))).reversed());
		}
		return obj("rows", rows);
	}

	private Map<String, Object> areaTraffic(Params p) {
		Map<String, Object> user = byKey(list("users"), "imsi", p.str("imsi"));
		Map<String, Object> area = user == null ? null : byKey(list("areas"), "area", user.get("area"));
		return area == null ? obj() : obj("data", area);
	}

	private Map<String, Object> growthTasks(Params p) {
		// Every task with how often this subscriber finished it.
		Map<String, Object> user = byKey(list("users"), "imsi", p.str("imsi"));
		Map<String, Object> finished = user == null ? null : (Map<String, Object>) user.get("finished");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> task : list("tasks")) {
			Map<String, Object> row = new LinkedHashMap<String, Object>(task);
			row.put("finishNum", finishCount(p.str("imsi"), finished, String.valueOf(task.get("className"))));
			rows.add(row);
		}
		return obj("rows", rows);
	}

	private int finishCount(String imsi, Map<String, Object> finishedInData, String className) {
		Object inData = finishedInData == null ? null : finishedInData.get(className);
		Map<String, Integer> here = finishedTasks.get(String.valueOf(imsi));
		Integer sent = here == null ? null : here.get(className);
		return intOf(inData) + (sent == null ? 0 : sent);
	}

	private Map<String, Object> finishTask(Params p) {
		String imsi = p.str("imsi");
		String className = p.str("className");
		Map<String, Object> task = byKey(list("tasks"), "className", className);
		if (imsi == null || task == null) {
			return obj("success", false, "msg", "no task " + className);
		}
		Map<String, Integer> here = finishedTasks.get(imsi);
		if (here == null) {
			here = new HashMap<String, Integer>();
			finishedTasks.put(imsi, here);
		}
		Integer n = here.get(className);
		here.put(className, n == null ? 1 : n + 1);
		Map<String, Object> user = byKey(list("users"), "imsi", imsi);
		Map<String, Object> inData = user == null ? null : (Map<String, Object>) user.get("finished");
		return obj("success", true, "finishNum", finishCount(imsi, inData, className), "exp", task.get("exp"));
	}

	private Map<String, Object> submitFeedback(Params p) {
		String content = p.str("content");
		if (content == null || content.trim().isEmpty()) {
			return obj("success", false, "msg", "反馈内容不能为空");
		}
		feedback.add(new HashMap<String, String>(p.map));
		return obj("success", true, "id", feedback.size());
	}

	private Map<String, Object> integralGoods(Params p) {
		// Goods the points can pay for, dearest first; limit -1 gives them all.
		int points = p.num("points", 0);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : list("goods")) {
			if (intOf(g.get("integrals")) <= points) {
				rows.add(g);
			}
		}
		rows.sort(Comparator.comparingInt((Map<String, Object> g) -> intOf(g.get("integrals"))).reversed());
		return obj("rows", limit(rows, p.num("limit", -1)));
	}

	private Map<String, Object> integralPage(Params p) {
		// rank 0: goods of the type the points can pay for, cheapest first; rank 1: all goods of
		// the type, most exchanged first.
		String type = p.str("type");
		int points = p.num("points", Integer.MAX_VALUE);
		boolean rank = p.num("rank", 0) == 1;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : list("goods")) {
			if ((type == null || "all".equals(type) || type.equals(g.get("type"))) && (rank || intOf(g.get("integrals")) <= points)) {
				rows.add(g);
			}
		}
		if (rank) {
			rows.sort(Comparator.comparingInt((Map<String, Object> g) -> intOf(g.get("exchanged"))).reversed());
		} else {
			rows.sort(Comparator.comparingInt((Map<String, Object> g) -> intOf(g.get("integrals"))));
		}
		int size = Math.max(1, p.num("pageSize", 10));
		int pageNo = Math.max(1, p.num("page", 1));
		return obj("maxPage", (rows.size() + size - 1) / size, "data", page(rows, (pageNo - 1) * size, size));
	}

	private Map<String, Object> integralRecords(Params p) {
		// The user's records from the data, then 10 points for each upload this server took, with
		// the balance carried along.
		String imsi = p.str("imsi");
		Map<String, Object> user = byKey(list("users"), "imsi", imsi);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		int left = 0;
		if (user != null) {
			for (Map<String, Object> r : maps(user.get("integralRecords"))) {
				int point = intOf(r.get("operPoint"));
				// Point6 is an exchange (points spent); Point1 to Point5 add points.
				left += "Point6".equals(r.get("operType")) ? -point : point;
				Map<String, Object> row = new LinkedHashMap<String, Object>(r);
				row.put("leftPoint", left);
				rows.add(row);
			}
		}
		Integer n = uploads.get(String.valueOf(imsi));
		for (int k = 0; n != null && k < n; k++) {
			left += 10;
			rows.add(obj("time", System.currentTimeMillis(), "operType", "Point5", "operPoint", 10, "leftPoint", left));
		}
		return obj("rows", rows);
	}

	private Map<String, Object> recommendPackages(Params p) {
		// Packages of the type in the area, nearest in fee to what the user pays, leaving out the
		// ones the user holds (usage: names or objects with a name) and the current one.
		int type = p.num("type", -1);
		String area = p.str("area");
		final double fee = p.dbl("fee", 0);
		Set<Object> held = new HashSet<Object>();
		if (p.str("usage") != null) {
			for (Object u : (List<?>) Json.parse(p.str("usage"))) {
				held.add(u instanceof Map ? ((Map<?, ?>) u).get("name") : u);
			}
		}
		if (p.str("current") != null) {
			held.add(p.str("current"));
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> pk : list("packages")) {
			if (intOf(pk.get("type")) == type && inArea(pk, area) && !held.contains(pk.get("name"))) {
				rows.add(pk);
			}
		}
		rows.sort(Comparator.comparingDouble(pk -> Math.abs(dblOf(pk.get("packageFee")) - fee)));
		return obj("callPackages", rows);
	}

	private Map<String, Object> packageList(Params p) {
		String kind = p.str("kind");
		String area = p.str("area");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> pk : list("packages")) {
			if (kind != null && kind.equals(pk.get("kind")) && inArea(pk, area)) {
				rows.add(pk);
			}
		}
		rows.sort(Comparator.comparingDouble(pk -> dblOf(pk.get("packageFee"))));
		return obj("callPackages", rows);
	}

	private Map<String, Object> tariffInfo(Params p) {
		String tariff = p.str("tariff");
		for (Map<String, Object> t : list("tariffs")) {
			if (tariff != null && (tariff.equals(t.get("code")) || tariff.equals(t.get("name")))) {
				return obj("pri", t);
			}
		}
		return obj();
	}

	private Map<String, Object> tariffList(Params p) {
		// The tariffs on offer in the asked area, by brand.
		Map<String, Object> groups = obj("qqt", new ArrayList<Object>(), "szx", new ArrayList<Object>(),
				"dgdd", new ArrayList<Object>(), "four", new ArrayList<Object>());
		for (Map<String, Object> t : list("tariffs")) {
			Object group = groups.get(String.valueOf(t.get("brand")));
			if (group != null && inArea(t, p.str("area"))) {
				((List<Object>) group).add(t);
			}
		}
		return obj("traiffs", groups);
	}

	private Map<String, Object> tariffBrands(Params p) {
		// One row per brand ("brands": its code, the tariff screen's tab): how many tariffs it has in
		// the asked area and their fee range, also as the row's info line.
		Map<String, Map<String, Object>> brands = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> t : list("tariffs")) {
			if (!inArea(t, p.str("area"))) {
				continue;
			}
			String brand = String.valueOf(t.get("brand"));
			Map<String, Object> row = brands.get(brand);
			double monthly = dblOf(t.get("monthly"));
			if (row == null) {
				row = obj("brands", brand, "name", t.get("brandName"), "count", 0, "minFee", monthly, "maxFee", monthly);
				brands.put(brand, row);
			}
			row.put("count", intOf(row.get("count")) + 1);
			row.put("minFee", Math.min(dblOf(row.get("minFee")), monthly));
			row.put("maxFee", Math.max(dblOf(row.get("maxFee")), monthly));
			row.put("info", row.get("count") + "款套餐，月费" + row.get("minFee") + "-" + row.get("maxFee") + "元");
		}
		return obj("rows", new ArrayList<Object>(brands.values()));
	}

	private Map<String, Object> discoverList(Params p) {
		// Items nearest to the location first (plain degree distance is enough to order them).
		final double lat = p.dbl("lat", 0);
		final double lon = p.dbl("lon", 0);
		List<Map<String, Object>> rows = project(list("discover"), "content");
		rows.sort(Comparator.comparingDouble(d -> Math.hypot(dblOf(d.get("lat")) - lat, dblOf(d.get("lon")) - lon)));
		return obj("rows", rows);
	}

	private Map<String, Object> recommendApps(Params p) {
		// Apps the user does not have, those using the least data first.
		Set<Object> have = new HashSet<Object>();
		if (p.str("apps") != null) {
			have.addAll((List<?>) Json.parse(p.str("apps")));
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> app : list("apps")) {
			if (!have.contains(app.get("title"))) {
				rows.add(app);
			}
		}
		rows.sort(Comparator.comparingInt(a -> intOf(a.get("useNet"))));
		return obj("rows", rows);
	}

	private Map<String, Object> shopRecommend(Params p) {
		List<Map<String, Object>> rows = filter(list("mobiles"), "recommend", Boolean.TRUE);
		rows.sort(Comparator.comparingInt((Map<String, Object> m) -> intOf(m.get("quantitysold"))).reversed());
		return obj("data", limit(rows, p.num("limit", -1)));
	}

	private Map<String, Object> shopItems(Params p) {
		final double price = p.dbl("price", 0);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(list("mobiles"));
		rows.sort(Comparator.comparingDouble(m -> Math.abs(dblOf(m.get("planprice")) - price)));
		return obj("data", limit(rows, p.num("limit", -1)));
	}

	private Map<String, Object> shopList(Params p) {
		// category is a brand id (0 or less: all); sort 1 cheapest first, 2 dearest first, else
		// best selling first.
		int category = p.num("category", 0);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : list("mobiles")) {
			if (category <= 0 || intOf(m.get("brandId")) == category) {
				rows.add(m);
			}
		}
		int sort = p.num("sort", 0);
		if (sort == 1) {
			rows.sort(Comparator.comparingDouble(m -> dblOf(m.get("planprice"))));
		} else if (sort == 2) {
			rows.sort(Comparator.comparingDouble((Map<String, Object> m) -> dblOf(m.get("planprice"))).reversed());
		} else {
			rows.sort(Comparator.comparingInt((Map<String, Object> m) -> intOf(m.get("quantitysold"))).reversed());
		}
		int size = Math.max(1, p.num("pageSize", 10));
		int pageNo = Math.max(1, p.num("page", 1));
		return obj("maxPage", (rows.size() + size - 1) / size, "data", page(rows, (pageNo - 1) * size, size));
	}

	/** The shop tab's web page: the phones, best selling first, with the images beside them. */
	private String shopPage(Params p) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(list("mobiles"));
		rows.sort(Comparator.comparingInt((Map<String, Object> m) -> intOf(m.get("quantitysold"))).reversed());
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>购机商城</title></head><body><h3>购机商城</h3><ul>");
		for (Map<String, Object> m : rows) {
			html.append("<li><img src=\"/").append(escape(m.get("path"))).append("\" width=\"48\"> ")
					.append(escape(m.get("name"))).append(" — ").append(escape(m.get("title")))
					.append("，合约价 ").append(escape(m.get("planprice"))).append(" 元，已售 ")
					.append(escape(m.get("quantitysold"))).append("</li>");
		}
		return html.append("</ul></body></html>").toString();
	}

	private static String escape(Object v) {
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Map<String, Object> shopOrder(Params p) {
		Map<String, Object> mobile = byId(list("mobiles"), p.num("phoneId", -1));
		if (mobile == null) {
			return obj("success", false, "msg", "没有这款手机");
		}
		if (p.str("name") == null || p.str("phone") == null || p.str("address") == null) {
			return obj("success", false, "msg", "请填写收货人、电话和地址");
		}
		int quantity = p.num("quantity", 1);
		if (quantity < 1) {
			return obj("success", false, "msg", "数量至少为 1");
		}
		double price = p.dbl("price", dblOf(mobile.get("planprice")));
		Map<String, Object> order = obj("id", shopOrders.size() + 1, "imsi", p.str("imsi"), "mobileId", mobile.get("id"),
				"mobileName", mobile.get("name"), "path", mobile.get("path"), "info", p.str("priceName"),
				"color", p.str("colorName"), "quantity", quantity, "price", price, "pay", price * quantity,
				"name", p.str("name"), "mobileNo", p.str("phone"), "phone", p.str("phone"), "address", p.str("address"),
				"orderDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), "status", 0);
		shopOrders.add(order);
		mobile.put("quantitysold", intOf(mobile.get("quantitysold")) + quantity);
		return obj("success", true, "msg", "订单已提交，订单号 " + order.get("id"), "id", order.get("id"));
	}

	private Map<String, Object> orderDetail(Params p) {
		Map<String, Object> order = byId(shopOrders, p.num("id", -1));
		return order == null ? obj() : obj("mobileOrder", order);
	}

	private Map<String, Object> bill(Params p) {
		// Months are 0-based, as the app's Calendar gives them.
		String imsi = p.str("imsi");
		int year = p.num("year", 0);
		int month = p.num("month", -1);
		for (Map<String, Object> b : list("bills")) {
			if (String.valueOf(b.get("imsi")).equals(imsi) && intOf(b.get("year")) == year && intOf(b.get("month")) == month) {
				return obj("data", obj("totalBill", b.get("total"), "year", year, "month", month));
			}
		}
		return obj("data", obj("totalBill", 0, "year", year, "month", month));
	}

	private Map<String, Object> record(List<Map<String, String>> into, Params p, String... required) {
		for (String name : required) {
			if (p.str(name) == null) {
				return obj("success", false, "msg", name + " missing");
			}
		}
		into.add(new HashMap<String, String>(p.map));
		return obj("success", true);
	}

	// ---- data helpers ----

	private List<Map<String, Object>> list(String name) {
		Object v = data.get(name);
		if (v == null) {
			throw new IllegalStateException("no data file " + name + ".json");
		}
		return maps(v);
	}

	private static List<Map<String, Object>> maps(Object v) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				out.add((Map<String, Object>) o);
			}
		}
		return out;
	}

	private static boolean inArea(Map<String, Object> row, String area) {
		Object a = row.get("area");
		return a == null || "".equals(a) || (area != null && area.equals(a));
	}

	private static List<Map<String, Object>> filter(List<Map<String, Object>> rows, String key, Object value) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : rows) {
			Object v = r.get(key);
			if (v != null && (v.equals(value) || (value instanceof Integer && v instanceof Number && intOf(v) == (Integer) value))) {
				out.add(r);
			}
		}
		return out;
	}

	/** The rows without the named (long) field. */
	private static List<Map<String, Object>> project(List<Map<String, Object>> rows, String without) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : rows) {
			Map<String, Object> copy = new LinkedHashMap<String, Object>(r);
			copy.remove(without);
			out.add(copy);
		}
		return out;
	}

	private static Map<String, Object> byId(List<Map<String, Object>> rows, int id) {
		return byKey(rows, "id", id);
	}

	private static Map<String, Object> byKey(List<Map<String, Object>> rows, String key, Object value) {
		if (value == null) {
			return null;
		}
		for (Map<String, Object> r : rows) {
			Object v = r.get(key);
			if (v != null && (v.equals(value) || (v instanceof Number && value instanceof Number && intOf(v) == intOf(value))
					|| (!(v instanceof Number) && String.valueOf(v).equals(String.valueOf(value))))) {
				return r;
			}
		}
		return null;
	}

	private static <T> List<T> limit(List<T> rows, int limit) {
		return limit < 0 || limit >= rows.size() ? rows : new ArrayList<T>(rows.subList(0, limit));
	}

	private static <T> List<T> page(List<T> rows, int start, int size) {
		if (start >= rows.size()) {
			return new ArrayList<T>();
		}
		int end = size < 0 ? rows.size() : Math.min(rows.size(), start + size);
		return new ArrayList<T>(rows.subList(Math.max(0, start), end));
	}

	private static int intOf(Object v) {
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String && !((String) v).isEmpty()) {
			return (int) Double.parseDouble((String) v);
		}
		return 0;
	}

	private static double dblOf(Object v) {
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof String && !((String) v).isEmpty()) {
			return Double.parseDouble((String) v);
		}
		return 0;
	}

	private static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	// ---- JSON ----

	/** A small JSON reader / writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != j.s.length()) {
				throw new IllegalArgumentException("trailing text at " + j.i);
			}
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			ws();
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					ws();
					String key = string();
					ws();
					expect(':');
					m.put(key, value());
					ws();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect('}');
						return m;
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect(']');
						return l;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String num = s.substring(start, i);
			if (num.isEmpty()) {
				throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
			}
			if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0) {
				return Double.valueOf(num);
			}
			return Long.valueOf(num);
		}

		private void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("expected '" + c + "' at " + i);
			}
			i++;
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return sb.toString();
				}
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: sb.append(e);
					}
				} else {
					sb.append(c);
				}
			}
		}

		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(v, sb);
			return sb.toString();
		}

		private static void write(Object v, StringBuilder sb) {
			if (v == null) {
				sb.append("null");
			} else if (v instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator(); it.hasNext();) {
					Map.Entry<?, ?> e = it.next();
					if (!first) {
						sb.append(',');
					}
					first = false;
					quote(String.valueOf(e.getKey()), sb);
					sb.append(':');
					write(e.getValue(), sb);
				}
				sb.append('}');
			} else if (v instanceof Collection) {
				sb.append('[');
				boolean first = true;
				for (Object o : (Collection<?>) v) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					write(o, sb);
				}
				sb.append(']');
			} else if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) {
				// Whole amounts keep one decimal, so 20.0 stays a decimal number.
				sb.append(((Double) v).longValue()).append(".0");
			} else if (v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				quote(String.valueOf(v), sb);
			}
		}

		private static void quote(String str, StringBuilder sb) {
			sb.append('"');
			for (int k = 0; k < str.length(); k++) {
				char c = str.charAt(k);
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
			sb.append('"');
		}
	}

	// ---- what was asked ----

	/** Each request taken so far: its URI as the app sent it, then its parameters. */
	private final List<String> requests = new ArrayList<String>();

	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	/** The feedback received so far, each with the fields of its request. */
	public List<Map<String, String>> getFeedback() {
		return new ArrayList<Map<String, String>>(feedback);
	}
}
