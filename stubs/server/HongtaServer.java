package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Replacement for the brand's server, which can't be had here: a small working server on a
 * loopback port that answers every path the app calls, from a small seed loaded at start and what
 * earlier calls changed. Start it with {@code java -cp ... server.HongtaServer [port]}.
 */
public class HongtaServer {

	static final int SHOOT_ALERT = 10;
	static final int SCAN_POINTS = 5;
	static final int SCAN_POINTS_A_DAY = 3;
	static final int OPEN_DAY_POINTS = 2;
	static final int LATEST_VERSION_CODE = 2;

	private final HttpServer http;
	private final String base;
	private final Random random = new Random();

	// accounts
	final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
	/** Codes texted to each phone; the SMS itself is this map, read by {@link #smsTo}. */
	static final Map<String, String> smsCodes = new java.util.concurrent.ConcurrentHashMap<String, String>();
	/** Points already given, as "event:id" per user. */
	final Map<Integer, Set<String>> awarded = new HashMap<Integer, Set<String>>();
	final Map<String, Integer> scansToday = new HashMap<String, Integer>();
	final Map<Integer, List<JSONObject>> history = new HashMap<Integer, List<JSONObject>>();
	final Map<Integer, List<JSONObject>> prizeRecords = new HashMap<Integer, List<JSONObject>>();
	final Map<Integer, List<JSONObject>> convertRecords = new HashMap<Integer, List<JSONObject>>();
	final Map<Integer, Map<Integer, Integer>> caught = new HashMap<Integer, Map<Integer, Integer>>();
	final List<Integer> reports = new ArrayList<Integer>();
	// catalogue
	final List<JSONObject> homePages = new ArrayList<JSONObject>();
	final List<JSONObject> productTypes = new ArrayList<JSONObject>();
	final Map<Integer, JSONObject> products = new LinkedHashMap<Integer, JSONObject>();
	final List<JSONObject> news = new ArrayList<JSONObject>();
	final List<JSONObject> actives = new ArrayList<JSONObject>();
	final Map<Integer, List<JSONObject>> pictures = new HashMap<Integer, List<JSONObject>>();
	final Map<Integer, List<JSONObject>> voteItems = new HashMap<Integer, List<JSONObject>>();
	final Map<Integer, Set<Integer>> voters = new HashMap<Integer, Set<Integer>>();
	final List<JSONObject> convertPrizes = new ArrayList<JSONObject>();
	final List<JSONObject> wizards = new ArrayList<JSONObject>();
	final List<JSONObject> messages = new ArrayList<JSONObject>();
	final Map<String, Set<Integer>> messagesSeen = new HashMap<String, Set<Integer>>();
	/** Genuine codes and the product each belongs to; a negative id is a code not yet activated. */
	final Map<String, Integer> genuineCodes = new HashMap<String, Integer>();
	final Map<String, Integer> scanCounts = new HashMap<String, Integer>();
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	int nextId = 1000;

	public HongtaServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		seed();
	}

	public static void main(String[] args) throws IOException {
		HongtaServer server = new HongtaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		server.start();
		System.out.println("HongTa replacement server on " + server.baseUrl());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String baseUrl() {
		return base;
	}

	/** The code last texted to the phone, as the phone shows it. */
	public static String smsTo(String phone) {
		return smsCodes.get(phone);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	static String today() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	String img(String token) {
		return base + "/img?name=" + token;
	}

	static JSONObject json(Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				o.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	// ---- seed -------------------------------------------------------------------------------

	private void seed() {
		String[] companies = { "红塔集团", "玉溪卷烟厂", "红塔山" };
		for (int i = 0; i < companies.length; i++) {
			JSONObject page = json("companyId", i + 1, "img", img("home" + (i + 1)), "ifShow", 1, "status", 1);
			for (int n = 1; n <= 3; n++) {
				put(page, "title" + n, companies[i] + " " + n);
				put(page, "text" + n, companies[i] + "的第" + n + "段介绍。");
			}
			homePages.add(page);
		}
		String[][] types = { { "经典系列", "红塔山经典", "红塔山软" }, { "精品系列", "玉溪软", "玉溪硬" },
				{ "新品系列", "红梅", "阿诗玛", "恭贺新禧" } };
		int productId = 1;
		for (int t = 0; t < types.length; t++) {
			JSONArray list = new JSONArray();
			for (int p = 1; p < types[t].length; p++, productId++) {
				String name = types[t][p];
				JSONObject product = json("productId", productId, "productName", name,
						"productTypeId", t + 1, "typeName", types[t][0], "description", name + "，醇和细腻。",
						"productImg", img("product" + productId), "width", 55, "height", 88, "length", 22,
						"price", 10 + productId * 5, "createTime", now(), "mark", "", "typeSequence",
						String.valueOf(t + 1), "ifShow", 1, "sequence", p);
				for (String face : new String[] { "positive", "back", "left", "right", "top", "bottom" }) {
					put(product, face + "Img", img("p" + productId + face));
				}
				products.put(productId, product);
				list.put(json("productId", productId, "productName", name, "productImg", img("product" + productId)));
			}
			productTypes.add(json("productTypeId", t + 1, "typeName", types[t][0], "sequence", t + 1,
					"products", list));
		}
		for (int i = 1; i <= 25; i++) {
			news.add(json("newsId", i, "title", "新闻" + i, "subtitle", "副标题" + i, "description",
					"第" + i + "条新闻的正文。", "listImg", img("news" + i), "source", "红塔", "status", 1,
					"newsTypeId", 1, "clicknum", 0, "typeName", "动态", "userId", 1, "userName", "编辑",
					"departmentId", 1, "ifShow", 1, "createTime", now()));
		}
		String[] campaignNames = { "转发有礼", "晒照片", "最爱口味", "幸运抽奖", "秋日随拍", "包装投票", "微博分享" };
		int[] campaignTypes = { 1, 2, 3, 4, 2, 3, 1 };
		for (int i = 0; i < campaignNames.length; i++) {
			addActive(campaignNames[i], campaignTypes[i]);
		}
		for (int i = 1; i <= 18; i++) {
			addConvertPrize("礼品" + i, 20 * i);
		}
		String[] sprites = { "小红", "小塔", "小山" };
		for (int i = 0; i < sprites.length; i++) {
			wizards.add(json("elvesId", i + 1, "elvesName", sprites[i], "elvesDescription",
					sprites[i] + "是红塔的精灵。", "img", img("wizard" + (i + 1)), "img1",
					img("wizardLocked" + (i + 1)), "credits", 10 * (i + 1), "probability", 50));
		}
		messages.add(json("messageId", 1, "messageContent", "欢迎使用红塔"));
		messages.add(json("messageId", 2, "messageContent", "新活动上线了"));
		genuineCodes.put("HT-0001", 1);
		genuineCodes.put("HT-0002", 3);
		genuineCodes.put("HT-0003", -5);
		JSONObject demo = addUser("13800000000", "123456", "红塔用户");
		put(demo, "integral", 100);
	}

	private void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private JSONObject addActive(String name, int type) {
		int id = actives.size() + 1;
		JSONObject active = json("activityId", id, "activityName", name, "activityType", type,
				"listImg", img("active" + id), "sequence", id, "startTime", now(), "integral", 10,
				"description", name + "的活动说明。", "mobileUserGroupId", 0, "isEffective", 1);
		actives.add(active);
		if (type == 2) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 1; i <= 17; i++) {
				list.add(json("img", img("a" + id + "pic" + i), "picListId", id * 100 + i, "content",
						"照片" + i, "description", "", "width", 400, "height", 300 + 20 * (i % 5)));
			}
			pictures.put(id, list);
		} else if (type == 3) {
			List<JSONObject> items = new ArrayList<JSONObject>();
			String[] values = { "醇香", "清爽", "浓郁" };
			for (int i = 0; i < values.length; i++) {
				items.add(json("activityId", id, "voteItemId", id * 10 + i, "value", values[i], "selectnum", 0));
			}
			voteItems.put(id, items);
			voters.put(id, new HashSet<Integer>());
			put(active, "optNum", 2);
			put(active, "endTime", "2099-12-31 23:59:59");
		}
		return active;
	}

	private void addConvertPrize(String name, int credits) {
		int id = convertPrizes.size() + 1;
		convertPrizes.add(json("convertPrizeId", id, "prizeName", name, "prizeImg", img("gift" + id),
				"sequence", id, "credits", credits, "createTime", now(), "convertUrl",
				base + "/hongta/convert?convertPrizeId=" + id + "&userId="));
	}

	JSONObject addUser(String phone, String pwd, String nickname) {
		int id = users.size() + 1;
		JSONObject user = json("id", id, "phone", phone, "pwd", pwd, "nickname", nickname, "email", "",
				"age", 0, "smokeAge", 0, "pictureCount", 0, "integral", 0, "elvesCount", 0, "groupId", 1);
		users.put(id, user);
		return user;
	}

	// ---- dispatch ---------------------------------------------------------------------------

	private void serve(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(body, type.substring(type.indexOf("boundary=") + 9), p);
			} else if (body.length > 0) {
				parse(new String(body, StandardCharsets.UTF_8), p);
			}
			String path = ex.getRequestURI().getPath();
			synchronized (this) {
				route(ex, path, p);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> p) throws IOException, JSONException {
		if (path.equals("/img")) {
			image(ex, p.get("name"));
		} else if (path.startsWith("/3D/")) {
			page(ex, "全景 " + path.substring(4), "<p>全景场景 " + path.substring(4) + "</p>");
		} else if (path.equals("/findPwd.jsp")) {
			page(ex, "找回密码", "<form action='/findPwd.jsp'><input name='phone'/><input type='submit'/></form>");
		} else if (path.equals("/hongta/prizeInit")) {
			page(ex, "抽奖", "<a href='/hongta/lottery?userId=" + p.get("userId") + "'>抽奖</a>");
		} else if (path.equals("/hongta/lottery")) {
			lottery(ex, num(p, "userId"));
		} else if (path.equals("/hongta/claim")) {
			page(ex, "领奖", "<p>奖品 " + p.get("prizeRecordNum") + " 待领取</p>");
		} else if (path.equals("/hongta/draw")) {
			page(ex, "活动抽奖", "<a href='/hongta/lottery?userId=" + p.get("userId") + "'>抽奖</a>");
		} else if (path.equals("/hongta/convert")) {
			convert(ex, p);
		} else if (path.equals("/hongta/apk")) {
			apk(ex);
		} else {
			JSONObject reply = api(path, p);
			if (reply == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	JSONObject api(String path, Map<String, String> p) throws JSONException {
		if (path.equals("/hongta/init")) return init();
		if (path.equals("/user/login")) return login(p.get("phone"), p.get("pwd"));
		if (path.equals("/user/getSmsNo")) return smsNo(p.get("phone"));
		if (path.equals("/user/register")) return register(p);
		if (path.equals("/user/userInfo")) return userInfo(num(p, "userId"));
		if (path.equals("/user/modifyUser")) return modifyUser(p);
		if (path.equals("/user/activityHistory")) return list("userActivitys", history(num(p, "userId")));
		if (path.equals("/user/findPrizeHistory")) return list("prizeRecords", records(prizeRecords, num(p, "userId")));
		if (path.equals("/user/findConvertHistory")) return list("convertRecords", records(convertRecords, num(p, "userId")));
		if (path.equals("/hongta/poll")) return poll(p);
		if (path.equals("/hongta/productType")) return list("productTypes", productTypes);
		if (path.equals("/hongta/product")) return product(num(p, "productId"));
		if (path.equals("/hongta/news")) return list("news", after(news, "newsId", num(p, "newsId"), num(p, "count")));
		if (path.equals("/hongta/showActives")) return list("actives", after(actives, "sequence", num(p, "sequence"), num(p, "count")));
		if (path.equals("/hongta/picListDetail")) return picListDetail(p);
		if (path.equals("/user/uploadPicture")) return upload(p);
		if (path.equals("/hongta/voteDetail")) return voteDetail(num(p, "activityId"), num(p, "userId"));
		if (path.equals("/user/vote")) return vote(p);
		if (path.equals("/hongta/weiboDetail")) return weiboDetail(num(p, "activityId"));
		if (path.equals("/user/forwardWeibo")) return earn(num(p, "userId"), num(p, "activityId"), "weibo");
		if (path.equals("/hongta/drawDetail")) return drawDetail(num(p, "activityId"), num(p, "userId"));
		if (path.equals("/hongta/showConvertPrize")) return list("convertPrizes", after(convertPrizes, "sequence", num(p, "sequence"), num(p, "count")));
		if (path.equals("/user/validateUserScore")) return validateScore(num(p, "userId"), num(p, "convertPrizeId"));
		if (path.equals("/user/photograph")) return photograph(p);
		if (path.equals("/user/report")) return report(num(p, "userId"));
		if (path.equals("/user/loadWizard")) return loadWizard(num(p, "userId"));
		if (path.equals("/user/getWizard")) return getWizard(num(p, "userId"), num(p, "wizardId"), num(p, "result"));
		if (path.equals("/user/showWizards")) return showWizards(num(p, "userId"));
		if (path.equals("/hongta/checkUpdate")) return json("status", 200, "versionCode", LATEST_VERSION_CODE,
				"versionName", "1." + (LATEST_VERSION_CODE - 1), "apkUrl", base + "/hongta/apk");
		return null;
	}

	static JSONObject status(int status) {
		return json("status", status);
	}

	static JSONObject list(String key, List<JSONObject> items) throws JSONException {
		return status(200).put(key, new JSONArray(items));
	}

	static int num(Map<String, String> p, String key) {
		String v = p.get(key);
		try {
			return v == null || v.length() == 0 ? 0 : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The items whose key is past the cursor, ascending, at most count of them. */
	static List<JSONObject> after(List<JSONObject> items, String key, int cursor, int count) {
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (JSONObject item : items) {
			if (item.optInt(key) > cursor && (count <= 0 || page.size() < count)) {
				page.add(item);
			}
		}
		return page;
	}

	JSONObject active(int id) {
		return id >= 1 && id <= actives.size() ? actives.get(id - 1) : null;
	}

	// ---- accounts -------------------------------------------------------------------------

	private JSONObject init() throws JSONException {
		JSONObject reply = status(200).put("pollTime", 5).put("qrCodeIntegral", SCAN_POINTS)
				.put("openDayIntegral", OPEN_DAY_POINTS);
		reply.put("activityImg", json("imgGuid", "active-default-1", "url", img("activeDefault1")));
		reply.put("startImg", json("imgGuid", "start-" + today(), "url", img("start" + today())));
		return reply.put("homePages", new JSONArray(homePages));
	}

	JSONObject userByPhone(String phone) {
		for (JSONObject user : users.values()) {
			if (user.optString("phone").equals(phone)) {
				return user;
			}
		}
		return null;
	}

	private JSONObject login(String phone, String pwd) throws JSONException {
		JSONObject user = userByPhone(phone);
		if (user == null || !user.getString("pwd").equals(pwd)) {
			return status(501);
		}
		return status(200).put("userId", user.getInt("id")).put("groupId", user.getInt("groupId"));
	}

	private JSONObject smsNo(String phone) throws JSONException {
		// The code goes to the phone alone; /user/register checks it.
		if (phone == null || !phone.matches("\\d{11}")) {
			return status(500);
		}
		if (userByPhone(phone) != null) {
			return status(502);
		}
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return status(200);
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String phone = p.get("phone");
		if (phone == null || p.get("pwd") == null || !String.valueOf(p.get("smsNo")).equals(smsCodes.get(phone))
				|| userByPhone(phone) != null) {
			return status(500);
		}
		smsCodes.remove(phone);
		JSONObject user = addUser(phone, p.get("pwd"), p.get("nickname") == null ? phone : p.get("nickname"));
		return status(200).put("userId", user.getInt("id")).put("groupId", user.getInt("groupId"));
	}

	private JSONObject userInfo(int userId) throws JSONException {
		JSONObject user = users.get(userId);
		if (user == null) {
			return status(500);
		}
		JSONObject reply = status(200);
		for (String key : new String[] { "id", "nickname", "email", "age", "smokeAge", "pictureCount", "integral" }) {
			reply.put(key, user.get(key));
		}
		int count = 0;
		Map<Integer, Integer> mine = caught.get(userId);
		if (mine != null) {
			for (int n : mine.values()) {
				count += n;
			}
		}
		return reply.put("elvesCount", count);
	}

	private JSONObject modifyUser(Map<String, String> p) throws JSONException {
		JSONObject user = users.get(num(p, "userId"));
		if (user == null) {
			return status(500);
		}
		for (String key : new String[] { "nickname", "email" }) {
			if (p.containsKey(key)) {
				user.put(key, p.get(key));
			}
		}
		for (String key : new String[] { "age", "smokeAge" }) {
			if (p.containsKey(key)) {
				user.put(key, num(p, key));
			}
		}
		return status(200);
	}

	private List<JSONObject> history(int userId) {
		List<JSONObject> list = history.get(userId);
		return list == null ? new ArrayList<JSONObject>() : list;
	}

	private static List<JSONObject> records(Map<Integer, List<JSONObject>> all, int userId) {
		List<JSONObject> list = all.get(userId);
		return list == null ? new ArrayList<JSONObject>() : list;
	}

	/** Notes that the user took part in the campaign, once. */
	private void joined(int userId, int activityId) throws JSONException {
		JSONObject active = active(activityId);
		if (userId <= 0 || active == null) {
			return;
		}
		List<JSONObject> list = history.get(userId);
		if (list == null) {
			history.put(userId, list = new ArrayList<JSONObject>());
		}
		for (JSONObject item : list) {
			if (item.getInt("activityId") == activityId) {
				return;
			}
		}
		list.add(json("activityId", activityId, "activityName", active.getString("activityName"),
				"activityType", active.getInt("activityType"), "startTime", now()));
	}

	/** Gives the points of an event once per user: 200 with them, 201 after that. */
	private JSONObject earn(int userId, int activityId, String event) throws JSONException {
		JSONObject user = users.get(userId);
		JSONObject active = active(activityId);
		if (user == null || active == null) {
			return status(500);
		}
		joined(userId, activityId);
		Set<String> done = awarded.get(userId);
		if (done == null) {
			awarded.put(userId, done = new HashSet<String>());
		}
		if (!done.add(event + ":" + activityId)) {
			return status(201);
		}
		int integral = active.getInt("integral");
		user.put("integral", user.getLong("integral") + integral);
		return status(200).put("integral", integral);
	}

	// ---- messages -------------------------------------------------------------------------

	private JSONObject poll(Map<String, String> p) throws JSONException {
		String mac = p.get("mac") == null ? "" : p.get("mac");
		Set<Integer> seen = messagesSeen.get(mac);
		if (seen == null) {
			messagesSeen.put(mac, seen = new HashSet<Integer>());
		}
		List<JSONObject> msgs = new ArrayList<JSONObject>();
		for (JSONObject m : messages) {
			if (seen.add(m.getInt("messageId"))) {
				msgs.add(m);
			}
		}
		JSONObject reply = list("msgs", msgs);
		reply.put("activitys", new JSONArray(after(actives, "activityId", num(p, "activityId"), 0)));
		reply.put("news", new JSONArray(after(news, "newsId", num(p, "newsId"), 0)));
		return reply.put("convertPrizes", new JSONArray(after(convertPrizes, "convertPrizeId", num(p, "convertPrizeId"), 0)));
	}

	// ---- catalogue ------------------------------------------------------------------------

	private JSONObject product(int productId) throws JSONException {
		JSONObject product = products.get(productId);
		if (product == null) {
			return status(500);
		}
		return new JSONObject(product.toString()).put("status", 200);
	}

	// ---- campaigns ------------------------------------------------------------------------

	private JSONObject picListDetail(Map<String, String> p) throws JSONException {
		int activityId = num(p, "activityId");
		JSONObject active = active(activityId);
		if (active == null || !pictures.containsKey(activityId)) {
			return status(500);
		}
		return list("pictureContents", after(pictures.get(activityId), "picListId", num(p, "picListId"), num(p, "count")))
				.put("isEffective", active.getInt("isEffective")).put("integral", active.getInt("integral"))
				.put("description", active.getString("description"));
	}

	private JSONObject upload(Map<String, String> p) throws JSONException {
		int activityId = num(p, "activityId");
		int userId = num(p, "userId");
		JSONObject active = active(activityId);
		if (active == null || !pictures.containsKey(activityId) || !users.containsKey(userId)
				|| !uploads.containsKey(p.get("img"))) {
			return status(500);
		}
		if (active.getInt("isEffective") == 0) {
			return status(207);
		}
		List<JSONObject> list = pictures.get(activityId);
		int picListId = list.get(list.size() - 1).getInt("picListId") + 1;
		list.add(json("img", img(p.get("img")), "picListId", picListId, "content",
				p.get("content") == null ? "" : p.get("content"), "description", "", "width",
				num(p, "width"), "height", num(p, "height")));
		JSONObject user = users.get(userId);
		user.put("pictureCount", user.getInt("pictureCount") + 1);
		return earn(userId, activityId, "upload");
	}

	private JSONObject voteDetail(int activityId, int userId) throws JSONException {
		JSONObject active = active(activityId);
		if (active == null || !voteItems.containsKey(activityId)) {
			return status(500);
		}
		JSONObject reply = status(200);
		for (String key : new String[] { "integral", "mobileUserGroupId", "optNum", "isEffective", "endTime", "description" }) {
			reply.put(key, active.get(key));
		}
		Set<Integer> who = voters.get(activityId);
		return reply.put("isVoted", who.contains(userId) ? 1 : 0).put("userCount", who.size())
				.put("voteContents", new JSONArray(voteItems.get(activityId)));
	}

	private JSONObject vote(Map<String, String> p) throws JSONException {
		int activityId = num(p, "activityId");
		int userId = num(p, "userId");
		JSONObject active = active(activityId);
		String ids = p.get("voteItemId");
		if (active == null || !voteItems.containsKey(activityId) || !users.containsKey(userId) || ids == null) {
			return status(500);
		}
		Set<Integer> who = voters.get(activityId);
		if (who.contains(userId)) {
			return status(201);
		}
		String[] chosen = ids.split(",");
		if (chosen.length > active.getInt("optNum")) {
			return status(500);
		}
		for (String id : chosen) {
			for (JSONObject item : voteItems.get(activityId)) {
				if (String.valueOf(item.getInt("voteItemId")).equals(id.trim())) {
					item.put("selectnum", item.getInt("selectnum") + 1);
				}
			}
		}
		who.add(userId);
		return earn(userId, activityId, "vote");
	}

	private JSONObject weiboDetail(int activityId) throws JSONException {
		JSONObject active = active(activityId);
		if (active == null) {
			return status(500);
		}
		JSONArray imgs = new JSONArray();
		for (int i = 1; i <= 3; i++) {
			imgs.put(img("a" + activityId + "weibo" + i));
		}
		return status(200).put("mobileUserGroupId", active.getInt("mobileUserGroupId"))
				.put("isEffective", active.getInt("isEffective")).put("weibo", json("integral",
						active.getInt("integral"), "description", active.getString("description"), "imgs", imgs));
	}

	private JSONObject drawDetail(int activityId, int userId) throws JSONException {
		if (active(activityId) == null) {
			return status(500);
		}
		joined(userId, activityId);
		return status(200).put("drawUrl", base + "/hongta/draw?activityId=" + activityId + "&userId=" + userId);
	}

	/** Draws a prize for the user, recorded as not yet claimed. */
	private void lottery(HttpExchange ex, int userId) throws IOException, JSONException {
		if (!users.containsKey(userId)) {
			page(ex, "抽奖", "<p>请先登录</p>");
			return;
		}
		List<JSONObject> list = prizeRecords.get(userId);
		if (list == null) {
			prizeRecords.put(userId, list = new ArrayList<JSONObject>());
		}
		String num = "P" + (++nextId);
		String prize = convertPrizes.get(random.nextInt(convertPrizes.size())).getString("prizeName");
		list.add(json("prizeName", prize, "createTime", now(), "address", "", "prizeRecordNum", num,
				"status", 0, "prizeUrl", base + "/hongta/claim?prizeRecordNum=" + num));
		page(ex, "抽奖", "<p>恭喜获得 " + prize + "</p>");
	}

	// ---- points to gifts ------------------------------------------------------------------

	private JSONObject convertPrize(int id) {
		return id >= 1 && id <= convertPrizes.size() ? convertPrizes.get(id - 1) : null;
	}

	private JSONObject validateScore(int userId, int convertPrizeId) throws JSONException {
		JSONObject user = users.get(userId);
		JSONObject prize = convertPrize(convertPrizeId);
		if (user == null || prize == null) {
			return status(500);
		}
		return status(user.getLong("integral") >= prize.getInt("credits") ? 200 : 203);
	}

	/** The convertUrl page: GET shows the address form, POST spends the points and records it. */
	private void convert(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		int userId = num(p, "userId");
		JSONObject user = users.get(userId);
		JSONObject prize = convertPrize(num(p, "convertPrizeId"));
		if (user == null || prize == null) {
			page(ex, "兑换", "<p>无效的兑换</p>");
			return;
		}
		if (!"POST".equals(ex.getRequestMethod()) || p.get("address") == null) {
			page(ex, "兑换", "<form method='post' action='/hongta/convert'><input type='hidden' name='userId' value='"
					+ userId + "'/><input type='hidden' name='convertPrizeId' value='" + prize.getInt("convertPrizeId")
					+ "'/>" + prize.getString("prizeName") + "<input name='address'/><input type='submit'/></form>");
			return;
		}
		int credits = prize.getInt("credits");
		if (user.getLong("integral") < credits) {
			page(ex, "兑换", "<p>积分不足</p>");
			return;
		}
		user.put("integral", user.getLong("integral") - credits);
		List<JSONObject> list = convertRecords.get(userId);
		if (list == null) {
			convertRecords.put(userId, list = new ArrayList<JSONObject>());
		}
		list.add(json("prizeName", prize.getString("prizeName"), "attime", now(), "receiveAddress",
				p.get("address"), "convertPrizeNum", "C" + (++nextId), "status", 0));
		page(ex, "兑换", "<p>兑换成功</p><script>prize.callback();</script>");
	}

	// ---- genuine or fake ------------------------------------------------------------------

	private JSONObject photograph(Map<String, String> p) throws JSONException {
		String code = p.get("barcode");
		try {
			// The app encodes the code before the form encodes it again.
			code = code == null ? "" : URLDecoder.decode(code, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		Integer productId = genuineCodes.get(code);
		if (productId == null) {
			return status(202);
		}
		if (productId < 0) {
			return status(206).put("productId", -productId);
		}
		int count = (scanCounts.containsKey(code) ? scanCounts.get(code) : 0) + 1;
		scanCounts.put(code, count);
		int integral = 0;
		int userId = num(p, "userId");
		JSONObject user = users.get(userId);
		if (user != null) {
			Set<String> done = awarded.get(userId);
			if (done == null) {
				awarded.put(userId, done = new HashSet<String>());
			}
			if (!done.contains("scan:" + code)) {
				String day = userId + ":" + today();
				int scans = scansToday.containsKey(day) ? scansToday.get(day) : 0;
				if (scans >= SCAN_POINTS_A_DAY) {
					return status(201);
				}
				scansToday.put(day, scans + 1);
				done.add("scan:" + code);
				integral = SCAN_POINTS;
				user.put("integral", user.getLong("integral") + integral);
			}
		}
		return status(200).put("count", count).put("shootAlert", SHOOT_ALERT).put("productId", productId)
				.put("integral", integral);
	}

	private JSONObject report(int userId) {
		if (!users.containsKey(userId)) {
			return status(500);
		}
		reports.add(userId);
		return status(200);
	}

	// ---- sprites ----------------------------------------------------------------------------

	private JSONObject loadWizard(int userId) throws JSONException {
		JSONObject user = users.get(userId);
		if (user == null) {
			return status(500);
		}
		JSONObject wizard = wizards.get(random.nextInt(wizards.size()));
		int credits = wizard.getInt("credits");
		if (user.getLong("integral") < credits) {
			return status(203);
		}
		user.put("integral", user.getLong("integral") - credits);
		JSONObject sent = json("elvesId", wizard.getInt("elvesId"), "elvesName", wizard.getString("elvesName"),
				"img", wizard.getString("img"), "credits", credits, "probability", wizard.getInt("probability"));
		return status(200).put("wizard", sent);
	}

	private JSONObject getWizard(int userId, int wizardId, int result) {
		if (!users.containsKey(userId) || wizardId < 1 || wizardId > wizards.size()) {
			return status(500);
		}
		if (result == 1) {
			Map<Integer, Integer> mine = caught.get(userId);
			if (mine == null) {
				caught.put(userId, mine = new HashMap<Integer, Integer>());
			}
			mine.put(wizardId, (mine.containsKey(wizardId) ? mine.get(wizardId) : 0) + 1);
		}
		return status(200);
	}

	private JSONObject showWizards(int userId) throws JSONException {
		if (!users.containsKey(userId)) {
			return status(500);
		}
		Map<Integer, Integer> mine = caught.get(userId);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject wizard : wizards) {
			int id = wizard.getInt("elvesId");
			int count = mine != null && mine.containsKey(id) ? mine.get(id) : 0;
			list.add(new JSONObject(wizard.toString()).put("count", count));
		}
		return list("wizards", list);
	}

	// ---- files ------------------------------------------------------------------------------

	/** A plain placeholder image, its colour taken from the name, or an uploaded picture. */
	private void image(HttpExchange ex, String name) throws IOException {
		if (name == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] upload = uploads.get(name);
		if (upload != null) {
			send(ex, 200, "image/jpeg", upload);
			return;
		}
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f)));
		g.fillRect(0, 0, 120, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private void apk(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(("<manifest package=\"com.app.ht\" android:versionCode=\"" + LATEST_VERSION_CODE + "\"/>")
				.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		send(ex, 200, "application/vnd.android.package-archive", out.toByteArray());
	}

	private void page(HttpExchange ex, String title, String body) throws IOException {
		String html = "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + body + "</body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// One request a connection, so that no client holds on to a connection the server let go.
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void parse(String query, Map<String, String> into) throws IOException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Form fields go into the map; a file is kept as an upload, and its token goes in the map. */
	private void multipart(byte[] body, String boundary, Map<String, String> into) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
			int nameAt = headers.indexOf("name=\"");
			if (nameAt < 0) {
				continue;
			}
			String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=\"")) {
				String token = "upload" + (++nextId);
				uploads.put(token, bytes);
				into.put(name, token);
			} else {
				into.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}
}
