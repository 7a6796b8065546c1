// Stand-in for the servers the SDK calls (not to be had here): the Beam API (api.example:80), the
// Beam storage (files.example), the Hype API (test-server.example:7500), the Hype storage
// (sdk-storage.example) and the image and icon hosts. It keeps what it is sent in memory and
// serves the data files in stubs/server/data; sign-in and ad endpoints are plain stand-ins.
// stubs/hosts points the host names at 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServers {

	public static final String API_KEY = "sdk-demo-key";
	private static final Pattern DATE_TOKEN = Pattern.compile("\\{\\{date:([+-]\\d+)([dhm])\\}\\}");

	private static StubServers running;

	private final File dataDir;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final AtomicInteger ids = new AtomicInteger(1000);

	/** uid to subscriber: udid, username, activation code, activated, userData. */
	public final Map<String, Map<String, Object>> subscribers = new ConcurrentHashMap<String, Map<String, Object>>();
	/** Subscriptions and redemptions, as /promos/availed answers them, with the caller's uid. */
	public final List<JSONObject> subscriptions = new CopyOnWriteArrayList<JSONObject>();
	/** uid to the ids of the surveys it answered. */
	public final Map<String, List<String>> answeredSurveys = new ConcurrentHashMap<String, List<String>>();
	public final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();
	/** Each entry "uid promoId" for SMS, "uid locationId" for triggers, "uid promoId" for Beam avails. */
	public final List<String> smsRequests = new CopyOnWriteArrayList<String>();
	public final List<String> triggers = new CopyOnWriteArrayList<String>();
	public final List<String> beamAvails = new CopyOnWriteArrayList<String>();
	public final List<Map<String, String>> dwellTimes = new CopyOnWriteArrayList<Map<String, String>>();
	public final Map<String, Integer> adHits = new ConcurrentHashMap<String, Integer>();

	public StubServers(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts the servers once per JVM on ports 80 and 7500 of 127.0.0.1, serving stubs/server/data. */
	public static synchronized StubServers start() throws IOException {
		if (running == null) {
			File data = new File(System.getProperty("stubs.data", "stubs/server/data"));
			running = new StubServers(data.getAbsoluteFile());
			running.listen(80);
			running.listen(7500);
		}
		return running;
	}

	private void listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, port);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", ("Error: " + e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		servers.add(server);
	}

	// ------------------------------------------------------------------ routing

	private void handle(HttpExchange ex, int port) throws Exception {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		Map<String, String> form = "POST".equals(method) ? parseMultipart(ex) : new HashMap<String, String>();

		if (host.equals("images.cdn.example") && path.startsWith("/images/")) {
			file(ex, new File(dataDir, "images/" + path.substring(8) + ".png"));
		} else if (host.equals("icons.cdn.example") && path.startsWith("/sf_icon/")) {
			file(ex, new File(dataDir, "icons/" + path.substring(9) + ".png"));
		} else if (host.equals("files.example") || host.equals("sdk-storage.example")) {
			String sync = host.equals("files.example") ? "beam-sync.json" : "hype-sync.json";
			storage(ex, path, sync);
		} else if (path.startsWith("/api/")) {
			if (!API_KEY.equals(ex.getRequestHeaders().getFirst("X-APIKey"))) {
				json(ex, 401, error("Invalid API key"));
			} else if (port == 7500) {
				hypeApi(ex, method, path.substring(4), form, caller(ex));
			} else {
				beamApi(ex, method, path.substring(4), form, caller(ex));
			}
		} else {
			json(ex, 404, error("Not found"));
		}
	}

	private void storage(HttpExchange ex, String path, String sync) throws Exception {
		if (path.equals("/sync/" + API_KEY)) {
			send(ex, 200, "application/octet-stream", deflate(data(sync)));
		} else if (path.equals("/sts/" + API_KEY)) {
			CRC32 crc = new CRC32();
			crc.update(Files.readAllBytes(new File(dataDir, sync).toPath()));
			send(ex, 200, "text/plain", Long.toString(crc.getValue()).getBytes(StandardCharsets.UTF_8));
		} else if (sync.startsWith("beam") && path.startsWith("/contents/") && contents().has(path)) {
			send(ex, 200, "application/octet-stream", deflate(contents().getString(path)));
		} else {
			json(ex, 404, error("Not found"));
		}
	}

	// ------------------------------------------------------------------ Beam API

	private void beamApi(HttpExchange ex, String method, String path, Map<String, String> form, String uid) throws Exception {
		String[] p = path.substring(1).split("/");
		if (path.equals("/subscribers/register")) {
			Map<String, Object> sub = subscriberByUsername(form.get("username"));
			if (sub == null) {
				sub = newSubscriber(form.get("udid"), form.get("username"));
			}
			json(ex, 200, new JSONObject().put("success", true).put("uid", sub.get("uid")));
		} else if (path.equals("/subscribers/plivo/call")) {
			Map<String, Object> sub = subscribers.get(String.valueOf(form.get("uid")));
			if (sub == null) {
				json(ex, 200, error("Unknown subscriber"));
			} else {
				sub.put("activationCode", String.valueOf(1000 + ids.incrementAndGet() % 9000));
				json(ex, 200, new JSONObject().put("success", true));
			}
		} else if (path.equals("/subscribers/activate")) {
			Map<String, Object> sub = subscribers.get(String.valueOf(form.get("uid")));
			if (sub == null || sub.get("activationCode") == null || !sub.get("activationCode").equals(form.get("activation_code"))) {
				json(ex, 200, error("Invalid activation code"));
			} else {
				sub.put("activated", true);
				userData(sub).putAll(toMap(new JSONObject(form.get("userData"))));
				json(ex, 200, new JSONObject().put("success", true).put("username", sub.get("username")));
			}
		} else if (path.equals("/subscribers/activate/force")) {
			JSONObject data = new JSONObject(form.get("userData"));
			Map<String, Object> sub = subscriberByUsername(form.get("username"));
			if (sub == null) {
				sub = newSubscriber(form.get("udid"), form.get("username"));
			}
			sub.put("activated", true);
			userData(sub).putAll(toMap(data));
			json(ex, 200, new JSONObject().put("success", true).put("uid", sub.get("uid")).put("username", sub.get("username")));
		} else if (path.equals("/subscribers/userdata")) {
			Map<String, Object> sub = subscribers.get(uid);
			if (sub == null) {
				json(ex, 403, error("Unknown subscriber"));
			} else if (method.equals("POST")) {
				userData(sub).putAll(form);
				json(ex, 200, new JSONObject().put("success", true));
			} else {
				json(ex, 200, new JSONObject().put("userData", new JSONObject(userData(sub))).put("allCategories", allCategories()));
			}
		} else if (p[0].equals("locations") && p.length == 3 && p[2].equals("trigger")) {
			triggers.add(uid + " " + p[1]);
			json(ex, 200, new JSONObject().put("success", true));
		} else if (p[0].equals("contents") && p.length == 2) {
			if (contents().has(p[1])) {
				send(ex, 200, "text/html", contents().getString(p[1]).getBytes(StandardCharsets.UTF_8));
			} else {
				json(ex, 404, error("Content not found"));
			}
		} else if (p[0].equals("ad") && p.length == 1) {
			json(ex, 200, new JSONObject(data("ads.json")));
		} else if (p[0].equals("ad") && p.length == 3 && p[2].equals("hit")) {
			adHits.merge(p[1], 1, Integer::sum);
			json(ex, 200, new JSONObject().put("success", true));
		} else if (p[0].equals("menu") && p.length == 2) {
			JSONObject menus = new JSONObject(data("menus.json"));
			if (menus.has(p[1])) {
				json(ex, 200, menus.getJSONObject(p[1]));
			} else {
				json(ex, 404, error("Menu not found"));
			}
		} else if (path.equals("/events/dwell")) {
			Map<String, String> dwell = new HashMap<String, String>(form);
			dwell.put("uid", uid);
			dwellTimes.add(dwell);
			json(ex, 200, new JSONObject().put("success", true));
		} else if (path.equals("/promos/avail")) {
			if (contents().has(String.valueOf(form.get("promo_id")))) {
				beamAvails.add(uid + " " + form.get("promo_id"));
				json(ex, 200, new JSONObject().put("success", true));
			} else {
				json(ex, 200, error("Promo not found"));
			}
		} else if (p[0].equals("coupons")) {
			JSONObject merchants = new JSONObject(data("coupons.json")).getJSONObject("merchants");
			if (p.length == 2) {
				JSONObject one = new JSONObject();
				if (merchants.has(p[1])) {
					one.put(p[1], merchants.get(p[1]));
				}
				merchants = one;
			}
			json(ex, 200, new JSONObject().put("merchants", merchants));
		} else {
			json(ex, 404, error("Not found"));
		}
	}

	// ------------------------------------------------------------------ Hype API

	private void hypeApi(HttpExchange ex, String method, String path, Map<String, String> form, String uid) throws Exception {
		String[] p = path.substring(1).split("/");
		if (path.equals("/regions")) {
			json(ex, 200, new JSONObject(data("regions.json")));
		} else if (path.equals("/client/pushtoken")) {
			pushTokens.put(uid, form.get("token"));
			json(ex, 200, new JSONObject().put("success", true).put("token", form.get("token")));
		} else if (path.equals("/promos/availed")) {
			JSONArray subs = new JSONArray();
			for (JSONObject sub : subscriptions) {
				if (uid.equals(sub.optString("uid"))) {
					subs.put(sub);
				}
			}
			List<String> answered = answeredSurveys.get(uid);
			json(ex, 200, new JSONObject().put("subscriptions", subs).put("answered_surveys", new JSONArray(answered == null ? new ArrayList<String>() : answered)));
		} else if (p[0].equals("promos") && p.length == 3 && p[2].equals("avail")) {
			JSONObject promo = promo(p[1]);
			String refusal = promo == null ? "promo not found" : !promo.optString("type").equals("customer") ? "promo not for customers" : refusal(promo, uid);
			if (refusal != null) {
				json(ex, 200, error(refusal));
			} else {
				JSONObject sub = subscription(uid, p[1], false);
				sub.put("code", Integer.toString(100000 + ids.incrementAndGet()));
				subscriptions.add(sub);
				json(ex, 200, new JSONObject().put("success", true).put("subscription", sub));
			}
		} else if (p[0].equals("promos") && p.length == 4 && p[3].equals("sms")) {
			smsRequests.add(uid + " " + p[1]);
			json(ex, 200, new JSONObject().put("success", true));
		} else if (p[0].equals("promos") && p.length == 5 && p[3].equals("redeem")) {
			redeem(ex, uid, p[1], p[2], form);
		} else if (p[0].equals("promos") && (p.length == 3 || p.length == 4)) {
			promoInfo(ex, uid, p[1], p[2], p.length == 4 ? p[3] : null);
		} else if (p[0].equals("surveys") && p.length == 2) {
			if (!hasId(new JSONObject(data("hype-sync.json")).getJSONArray("surveys"), p[1])) {
				json(ex, 404, error("Survey not found"));
			} else {
				answeredSurveys.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<String>()).add(p[1]);
				json(ex, 200, new JSONObject().put("success", true).put("answers", form.get("answers")));
			}
		} else {
			json(ex, 404, error("Not found"));
		}
	}

	/** Answers the prize group's items for a QR code, or why the promo can't be redeemed there. */
	private void promoInfo(HttpExchange ex, String uid, String promoId, String branchId, String prizeGroupId) throws Exception {
		JSONObject promo = promo(promoId);
		String refusal = promo == null ? "promo not found" : branchRefusal(promo, branchId);
		JSONArray prizes = new JSONArray();
		if (refusal == null) {
			JSONObject groups = promo.optJSONObject("prizes");
			for (Iterator<String> g = groups.keys(); g.hasNext();) {
				String group = g.next();
				if (prizeGroupId == null || prizeGroupId.equals(group)) {
					for (Iterator<String> i = groups.getJSONObject(group).getJSONObject("items").keys(); i.hasNext();) {
						prizes.put(new JSONObject().put("id", i.next()));
					}
				}
			}
			if (prizes.length() == 0) {
				refusal = "invalid prize group";
			}
		}
		JSONObject info = refusal == null ? new JSONObject().put("valid", true).put("prizes", prizes)
				: new JSONObject().put("valid", false).put("error", refusal);
		json(ex, 200, new JSONObject().put("success", true).put("promo", info));
	}

	/** Redeems a prize group's items (field "items") or one item (field "item_id") at a branch. */
	private void redeem(HttpExchange ex, String uid, String promoId, String branchId, Map<String, String> form) throws Exception {
		JSONObject promo = promo(promoId);
		String refusal = promo == null ? "promo not found" : branchRefusal(promo, branchId);
		if (refusal == null) {
			refusal = refusal(promo, uid);
		}
		JSONObject items = new JSONObject();
		if (refusal == null) {
			JSONObject groups = promo.getJSONObject("prizes");
			if (form.containsKey("items")) {
				JSONObject group = groups.optJSONObject(String.valueOf(form.get("prize_group_id")));
				items = new JSONObject(form.get("items"));
				if (group == null) {
					refusal = "invalid prize group";
				}
				for (Iterator<String> i = items.keys(); refusal == null && i.hasNext();) {
					String item = i.next();
					if (items.optInt(item) > group.getJSONObject("items").optInt(item)) {
						refusal = "invalid item";
					}
				}
			} else {
				String item = String.valueOf(form.get("item_id"));
				refusal = "invalid item";
				for (Iterator<String> g = groups.keys(); g.hasNext();) {
					if (groups.getJSONObject(g.next()).getJSONObject("items").has(item)) {
						refusal = null;
					}
				}
				items.put(item, 1);
			}
		}
		if (refusal != null) {
			json(ex, 200, error(refusal));
			return;
		}
		JSONObject sub = subscription(uid, promoId, true);
		sub.put("branch_id", branchId).put("items", items).put("redemption_datetime", format(new Date()));
		if (form.containsKey("item_id")) {
			sub.put("item_id", form.get("item_id"));
		}
		if (form.containsKey("prize_group_id")) {
			sub.put("prize_group_id", form.get("prize_group_id"));
		}
		subscriptions.add(sub);
		json(ex, 200, new JSONObject().put("success", true).put("subscription", sub));
	}

	private String branchRefusal(JSONObject promo, String branchId) throws JSONException {
		return contains(promo.getJSONArray("branches"), branchId) ? null : "promo branch not allowed";
	}

	/** Why the caller may not take the promo now: out of its duration, or at its concurrency. */
	private String refusal(JSONObject promo, String uid) throws Exception {
		SimpleDateFormat in = dateFormat();
		Date now = new Date();
		JSONObject duration = promo.getJSONObject("duration");
		if (now.before(in.parse(duration.getString("start"))) || now.after(in.parse(duration.getString("end")))) {
			return "promo not within duration";
		}
		int taken = 0;
		for (JSONObject sub : subscriptions) {
			if (uid.equals(sub.optString("uid")) && promo.getString("id").equals(sub.optString("promo_id"))) {
				taken++;
			}
		}
		return taken >= promo.getInt("concurrency") ? "promo concurrency limit" : null;
	}

	private JSONObject subscription(String uid, String promoId, boolean redeemed) throws JSONException {
		return new JSONObject().put("_id", "sub-" + ids.incrementAndGet()).put("uid", uid).put("promo_id", promoId)
				.put("redeemed", redeemed).put("data", new JSONObject()).put("items", new JSONObject())
				.put("subscription_datetime", format(new Date()));
	}

	// ------------------------------------------------------------------ data

	/** A data file with each {{date:+Nd|h|m}} token replaced by now plus that offset. */
	public String data(String name) throws IOException {
		String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
		Matcher m = DATE_TOKEN.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			long unit = m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
			m.appendReplacement(out, format(new Date(System.currentTimeMillis() + Long.parseLong(m.group(1).replace("+", "")) * unit)));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String format(Date date) {
		return dateFormat().format(date);
	}

	private JSONObject contents() throws Exception {
		return new JSONObject(data("contents.json"));
	}

	private JSONObject promo(String id) throws Exception {
		JSONArray promos = new JSONObject(data("hype-sync.json")).getJSONArray("promos");
		for (int i = 0; i < promos.length(); i++) {
			if (promos.getJSONObject(i).getString("id").equals(id)) {
				return promos.getJSONObject(i);
			}
		}
		return null;
	}

	/** The Beam sync's categories as the user data answers them: merchants keyed by "_id". */
	private JSONArray allCategories() throws Exception {
		JSONArray categories = new JSONObject(data("beam-sync.json")).getJSONArray("merchant_categories");
		JSONArray out = new JSONArray();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			JSONArray merchants = new JSONArray();
			for (int j = 0; j < category.getJSONArray("merchants").length(); j++) {
				JSONObject merchant = category.getJSONArray("merchants").getJSONObject(j);
				merchants.put(new JSONObject().put("_id", merchant.getString("id")).put("name", merchant.getString("name")));
			}
			out.put(new JSONObject().put("_id", category.getString("_id")).put("name", category.getString("name")).put("merchants", merchants));
		}
		return out;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasId(JSONArray array, String id) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).optString("id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ subscribers

	private Map<String, Object> newSubscriber(String udid, String username) {
		Map<String, Object> sub = new ConcurrentHashMap<String, Object>();
		String uid = String.format("%024x", ids.incrementAndGet());
		sub.put("uid", uid);
		sub.put("udid", String.valueOf(udid));
		sub.put("username", String.valueOf(username));
		sub.put("activated", false);
		sub.put("userData", new ConcurrentHashMap<String, String>());
		subscribers.put(uid, sub);
		return sub;
	}

	private Map<String, Object> subscriberByUsername(String username) {
		for (Map<String, Object> sub : subscribers.values()) {
			if (sub.get("username").equals(username)) {
				return sub;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> userData(Map<String, Object> subscriber) {
		return (Map<String, String>) subscriber.get("userData");
	}

	/** The activation code the call told the subscriber, or null before the call. */
	public String activationCode(String uid) {
		Map<String, Object> sub = subscribers.get(uid);
		return sub == null ? null : (String) sub.get("activationCode");
	}

	/** X-Auth is the caller's uid, then 64 hex digits of HMAC, then a 7-digit nonce. */
	private static String caller(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("X-Auth");
		return auth == null || auth.length() < 71 ? "" : auth.substring(0, auth.length() - 71);
	}

	private static Map<String, String> toMap(JSONObject json) throws JSONException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Iterator<String> k = json.keys(); k.hasNext();) {
			String key = k.next();
			map.put(key, json.get(key).toString());
		}
		return map;
	}

	// ------------------------------------------------------------------ HTTP

	/** The text fields of a multipart/form-data body, by name. */
	private static Map<String, String> parseMultipart(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (type == null || !type.contains("boundary=")) {
			return fields;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
				continue;
			}
			String value = part.substring(headerEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static byte[] deflate(String text) {
		Deflater deflater = new Deflater();
		deflater.setInput(text.getBytes(StandardCharsets.ISO_8859_1));
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("success", false).put("error", message);
	}

	private void file(HttpExchange ex, File file) throws IOException {
		if (file.isFile()) {
			send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
