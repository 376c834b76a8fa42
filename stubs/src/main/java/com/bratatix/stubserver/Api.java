package com.bratatix.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the app's REST server (the calls under /JSAppServer/rest): accounts, areas,
 * schools, versions, help requests and their responses, friends, pictures, feedback and settings,
 * over in-memory data plus the seed data of seed.json beside this class.
 * The body of a call is a JSON object; the answer is always HTTP 200 with
 * {"resultCode": 0 (done) or 1 (refused), "resultDesc": text shown to the user, "result": ...};
 * dates are epoch milliseconds. Numbers are accepted as JSON numbers or as text.
 * The server's own notices (a friend application, a new request nearby) go out through the relay
 * as IM texts from the account "news".
 */
public class Api implements HttpHandler {

	private final StubServer server;
	private final Gson gson = new Gson();
	private final Random random = new Random();
	private final JsonObject seed;
	/** Radius in metres of "nearby", from the seed's apps.request.distance. */
	private final double nearMeters;
	/** How long a request stays open, from the seed's apps.request.timeout (minutes). */
	private final long openMillis;

	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Req> requests = new LinkedHashMap<>();
	private final List<Friend> friends = new ArrayList<>();
	private final Map<Integer, Picture> pictures = new LinkedHashMap<>();
	private final List<JsonObject> feedbacks = new ArrayList<>();
	private final Map<Integer, Map<String, JsonObject>> settings = new HashMap<>();
	/** One counter for every id, so ids never repeat. */
	private int nextId = 1;
	private long lastRequestDate;
	/** Calls (paths) that the server refuses while listed, as when it is in trouble. */
	public final Set<String> failing = ConcurrentHashMap.newKeySet();

	public Api(StubServer server) {
		this.server = server;
		try (InputStream in = Api.class.getResourceAsStream("seed.json")) {
			seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("seed.json not found beside " + Api.class.getName(), e);
		}
		JsonObject request = seed.getAsJsonObject("apps").getAsJsonObject("request");
		nearMeters = Double.parseDouble(request.get("distance").getAsString());
		openMillis = Long.parseLong(request.get("timeout").getAsString()) * 60000L;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		List<String[]> pushes = new ArrayList<>();
		JsonObject answer = new JsonObject();
		int status = 200;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			JsonObject in = gson.fromJson(body, JsonObject.class);
			in = in == null ? new JsonObject() : in;
			JsonElement result;
			synchronized (this) {
				result = call(path, in, answer, pushes);
			}
			if (result == null) {
				status = 404;
			}
			answer.addProperty("resultCode", 0);
			answer.addProperty("resultDesc", "成功");
			answer.add("result", result);
		} catch (Fail e) {
			answer.addProperty("resultCode", 1);
			answer.addProperty("resultDesc", e.getMessage());
		} catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException
				| UnsupportedOperationException e) {
			answer.addProperty("resultCode", 1);
			answer.addProperty("resultDesc", "请求格式错误");
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
		}
		for (String[] push : pushes) {
			try {
				server.relay.pushText("news", push[0], push[1], push[2]);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		byte[] bytes = status == 200 ? gson.toJson(answer).getBytes(StandardCharsets.UTF_8) : new byte[0];
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Runs one call under the lock and gives its result (null: no such call). answer takes extra
	 * top-level members; pushes collects [openId, text, userData] to send afterwards.
	 */
	private JsonElement call(String path, JsonObject in, JsonObject answer, List<String[]> pushes) {
		long now = System.currentTimeMillis();
		if (failing.contains(path)) {
			throw new Fail("服务器繁忙, 请稍后再试");
		}
		if (path.startsWith("/versions/find/")) {
			return version(path.substring("/versions/find/".length()), answer);
		}
		switch (path) {
			case "/apps":
				JsonObject apps = seed.getAsJsonObject("apps").deepCopy();
				apps.getAsJsonObject("qiniu").addProperty("domain", server.baseUrl() + "/files");
				return apps;
			case "/areas":
				return seed.get("areas");
			case "/schools":
				return schools(text(in, "keyword"));
			case "/users/validateSMS":
				if (byAccount(need(in, "mobile", "手机号不能为空")) != null) {
					throw new Fail("该手机号已注册");
				}
				return smsCode();
			case "/users/forgetPasswordSMS":
				if (byMobile(need(in, "mobile", "手机号不能为空")) == null) {
					throw new Fail("该手机号还没有注册");
				}
				return smsCode();
			case "/users/add":
				return gson.toJsonTree(addUser(in, now));
			case "/users/login":
				return login(in, now);
			case "/users/forgetPasswordReset": {
				User u = byMobile(need(in, "mobile", "手机号不能为空"));
				if (u == null) {
					throw new Fail("该手机号还没有注册");
				}
				u.password = need(in, "newPassword", "新密码不能为空");
				return JsonNull.INSTANCE;
			}
			case "/users/password": {
				User u = user(in, "idUser");
				if (!u.password.equals(text(in, "oldPassword"))) {
					throw new Fail("原密码错误");
				}
				u.password = need(in, "newPassword", "新密码不能为空");
				return JsonNull.INSTANCE;
			}
			case "/users/update":
				return gson.toJsonTree(update(in));
			case "/users": {
				User other = user(in, "otherIdUser");
				JsonObject profile = gson.toJsonTree(other).getAsJsonObject();
				profile.remove("mobile");
				profile.remove("deviceToken");
				profile.addProperty("friendStatus", rel(id(in, "idUser"), other.idUser));
				return profile;
			}
			case "/users/updateLngLat":
				setPosition(user(in, "idUser"), in);
				return JsonNull.INSTANCE;
			case "/requests/add":
				return addRequest(in, now, pushes);
			case "/requests/index":
				return index(in, now);
			case "/requests/find":
				return myRequests(in);
			case "/requests/delete":
				for (int id : ids(in, "idRequests")) {
					Req r = requests.get(id);
					if (r != null) {
						r.deleted = true;
					}
				}
				return JsonNull.INSTANCE;
			case "/requests/reward":
				return new JsonPrimitive(String.join(",", gson.fromJson(seed.get("thanks"), String[].class)));
			case "/responses/add":
				respond(user(in, "idUser"), request(in), now);
				return JsonNull.INSTANCE;
			case "/responses/find":
				return myResponses(in);
			case "/responses/delete":
				for (int id : ids(in, "idRequests")) {
					Req r = requests.get(id);
					if (r != null) {
						r.responseDeleted = true;
					}
				}
				return JsonNull.INSTANCE;
			case "/responses/like":
				like(in);
				return JsonNull.INSTANCE;
			case "/friends/add":
				applyFriend(user(in, "idUser"), user(in, "idUserFriend"), now, pushes);
				return JsonNull.INSTANCE;
			case "/friends/accept": {
				Friend f = friend(id(in, "idUser"), id(in, "idUserFriend"));
				if (f == null || (f.status == 2 && f.idUser == id(in, "idUser"))) {
					throw new Fail("没有找到对方的好友申请");
				}
				f.status = 1;
				f.date = now;
				return JsonNull.INSTANCE;
			}
			case "/friends/delete":
				friends.remove(friend(id(in, "idUser"), id(in, "idUserFriend")));
				return JsonNull.INSTANCE;
			case "/friends/find":
				return findFriends(in);
			case "/friends/friendRel":
				return new JsonPrimitive(rel(id(in, "idUser"), id(in, "idUserFriend")));
			case "/pictures/find":
				return findPictures(in);
			case "/pictures/add": {
				Picture p = new Picture();
				p.idUser = user(in, "idUser").idUser;
				p.path = need(in, "path", "图片不能为空");
				p.idPicture = nextId++;
				p.date = now;
				pictures.put(p.idPicture, p);
				return new JsonPrimitive(p.idPicture);
			}
			case "/pictures/delete":
				for (int id : ids(in, "idPictures")) {
					pictures.remove(id);
				}
				return JsonNull.INSTANCE;
			case "/feedbacks/add": {
				JsonObject feedback = new JsonObject();
				feedback.addProperty("idUser", user(in, "idUser").idUser);
				feedback.addProperty("textContent", need(in, "textContent", "反馈内容不能为空"));
				feedback.addProperty("date", now);
				feedbacks.add(feedback);
				return JsonNull.INSTANCE;
			}
			case "/settingAttributes/add": {
				User u = user(in, "idUser");
				JsonObject setting = new JsonObject();
				setting.addProperty("settingName", text(in, "settingName"));
				setting.addProperty("settingType", need(in, "settingType", "设置类型不能为空"));
				setting.addProperty("value", text(in, "value"));
				Map<String, JsonObject> mine = settings.computeIfAbsent(u.idUser, k -> new LinkedHashMap<>());
				mine.put(setting.get("settingType").getAsString(), setting);
				return gson.toJsonTree(mine.values());
			}
			default:
				return null;
		}
	}

	// ---- accounts

	private JsonObject smsCode() {
		JsonObject result = new JsonObject();
		result.addProperty("validateCode", String.format("%06d", random.nextInt(1000000)));
		return result;
	}

	private User addUser(JsonObject in, long now) {
		String mobile = need(in, "mobile", "手机号不能为空");
		if (byAccount(mobile) != null) {
			throw new Fail("该手机号已注册");
		}
		User u = new User();
		u.password = need(in, "password", "密码不能为空");
		u.nick = need(in, "nick", "昵称不能为空");
		u.mobile = mobile;
		u.idUser = nextId++;
		u.openId = UUID.randomUUID().toString().replace("-", "");
		for (int n = 100000 + u.idUser; u.code == null || byAccount(u.code) != null; n += 100000) {
			u.code = "sy" + n;
		}
		u.portrait = text(in, "portrait");
		u.gender = text(in, "gender");
		u.deviceToken = text(in, "deviceToken");
		u.schoolIdSchool = (int) num(in, "schoolIdSchool");
		u.schoolName = text(in, "schoolName");
		u.schoolIdDepart = (int) num(in, "schoolIdDepart");
		u.departName = text(in, "departName");
		u.inSchoolYear = num(in, "inSchoolYear");
		u.regDate = now;
		setPosition(u, in);
		users.put(u.idUser, u);
		return u;
	}

	private JsonElement login(JsonObject in, long now) {
		User u = byAccount(need(in, "account", "账号不能为空"));
		if (u == null || !u.password.equals(text(in, "password"))) {
			throw new Fail("账号或密码错误");
		}
		u.loginDate = now;
		String deviceToken = text(in, "deviceToken");
		if (deviceToken != null && !deviceToken.isEmpty()) {
			u.deviceToken = deviceToken;
		}
		return gson.toJsonTree(u);
	}

	/** Sets the fields sent that hold a value; the account code changes at most once. */
	private User update(JsonObject in) {
		User u = user(in, "idUser");
		String code = text(in, "code");
		if (code != null && !code.isEmpty() && !code.equals(u.code)) {
			if (u.isCoded == 1) {
				throw new Fail("账号已经修改过, 不能再次修改");
			}
			User other = byAccount(code);
			if (other != null && other != u) {
				throw new Fail("该账号已被使用");
			}
			u.code = code;
			u.isCoded = 1;
		}
		u.nick = orOld(text(in, "nick"), u.nick);
		u.portrait = orOld(text(in, "portrait"), u.portrait);
		u.gender = orOld(text(in, "gender"), u.gender);
		if (in.has("signature") && !in.get("signature").isJsonNull()) {
			u.signature = text(in, "signature");
		}
		if (num(in, "birthday") > 0) {
			u.birthday = num(in, "birthday");
		}
		if (num(in, "areaIdHome") > 0) {
			u.areaIdHome = (int) num(in, "areaIdHome");
			u.areaHomeName = orOld(text(in, "areaHomeName"), u.areaHomeName);
		}
		if (in.has("loveStatus")) {
			u.loveStatus = (int) num(in, "loveStatus");
		}
		return u;
	}

	private User byMobile(String mobile) {
		for (User u : users.values()) {
			if (u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	/** The user whose mobile or account code is the given account. */
	private User byAccount(String account) {
		for (User u : users.values()) {
			if (u.mobile.equals(account) || u.code.equals(account)) {
				return u;
			}
		}
		return null;
	}

	private User user(JsonObject in, String key) {
		User u = users.get(id(in, key));
		if (u == null) {
			throw new Fail("用户不存在");
		}
		return u;
	}

	private static void setPosition(User u, JsonObject in) {
		if (dbl(in, "lat") != 0 && dbl(in, "lng") != 0) {
			u.lat = text(in, "lat");
			u.lng = text(in, "lng");
		}
	}

	/** The user's last position {lat, lng}, or null when unknown (0 means no fix in the app). */
	private static double[] position(User u) {
		if (u.lat == null || u.lng == null) {
			return null;
		}
		double lat = Double.parseDouble(u.lat);
		double lng = Double.parseDouble(u.lng);
		return lat == 0 || lng == 0 ? null : new double[] {lat, lng};
	}

	// ---- schools, versions

	/** "" gives the popular schools, a number the departments of that school, other text the schools whose name holds it. */
	private JsonArray schools(String keyword) {
		JsonArray result = new JsonArray();
		String key = keyword == null ? "" : keyword.trim();
		for (JsonElement e : seed.getAsJsonArray("schools")) {
			JsonObject school = e.getAsJsonObject();
			String name = school.get("name").getAsString();
			if (key.matches("\\d+")) {
				if (school.get("idSchool").getAsString().equals(key)) {
					return school.getAsJsonArray("departments");
				}
			} else if (key.isEmpty() ? school.get("hot").getAsBoolean() : name.contains(key)) {
				JsonObject item = new JsonObject();
				item.add("idSchool", school.get("idSchool"));
				item.addProperty("name", name);
				result.add(item);
			}
		}
		return result;
	}

	/** The seed's version, with the top-level flag 1 when it is newer than versionName. */
	private JsonElement version(String versionName, JsonObject answer) {
		JsonObject version = seed.getAsJsonObject("version").deepCopy();
		String url = version.get("url").getAsString();
		if (url.startsWith("/")) {
			version.addProperty("url", server.baseUrl() + url);
		}
		String[] mine = versionName.split("\\.");
		String[] latest = version.get("versionNum").getAsString().split("\\.");
		int flag = 0;
		for (int i = 0; i < Math.max(mine.length, latest.length) && flag == 0; i++) {
			int diff = Integer.compare(part(latest, i), part(mine, i));
			flag = diff > 0 ? 1 : diff < 0 ? -1 : 0;
		}
		answer.addProperty("flag", Math.max(flag, 0));
		return version;
	}

	private static int part(String[] parts, int i) {
		return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
	}

	// ---- requests and responses

	private JsonElement addRequest(JsonObject in, long now, List<String[]> pushes) {
		User u = user(in, "idUser");
		Req r = new Req();
		r.idUser = u.idUser;
		r.voicePath = need(in, "voicePath", "语音不能为空");
		r.voiceTime = (int) num(in, "voiceTime");
		r.reward = text(in, "reward");
		r.beginAddress = text(in, "beginAddress");
		r.endAddress = text(in, "endAddress");
		r.endLat = dbl(in, "endLat");
		r.endLng = dbl(in, "endLng");
		r.distance = (int) num(in, "distance");
		if (r.endLat == 0 || r.endLng == 0) {
			throw new Fail("定位失败，请重新发布！");
		}
		r.idRequest = nextId++;
		lastRequestDate = r.date = Math.max(now, lastRequestDate + 1);
		requests.put(r.idRequest, r);
		String text = u.nick + "在你附近发布了一条求助";
		for (User other : users.values()) {
			if (other != u && near(other, r)) {
				pushes.add(new String[] {other.openId, text, notice(text, other.openId, 4)});
			}
		}
		return requestItem(r, u, 0);
	}

	/**
	 * Open requests (not deleted, not answered, not timed out) of other users near the caller's
	 * last position, newest first; date > 0 asks for the first rows older than it (page unused).
	 */
	private JsonArray index(JsonObject in, long now) {
		User me = users.get(id(in, "idUser"));
		long before = num(in, "date");
		List<Req> list = new ArrayList<>();
		for (Req r : requests.values()) {
			if (me != null && r.idUser != me.idUser && isOpen(r, now) && near(me, r) && (before <= 0 || r.date < before)) {
				list.add(r);
			}
		}
		list.sort(Comparator.comparingLong((Req r) -> r.date).reversed());
		JsonArray result = new JsonArray();
		for (Req r : before > 0 ? page(list, 1, num(in, "rows")) : page(list, num(in, "page"), num(in, "rows"))) {
			result.add(requestItem(r, users.get(r.idUser), 0));
		}
		return result;
	}

	/** The caller's requests, each with its responder when it has one. */
	private JsonArray myRequests(JsonObject in) {
		int me = id(in, "idUser");
		List<Req> list = new ArrayList<>();
		for (Req r : requests.values()) {
			if (r.idUser == me && !r.deleted) {
				list.add(r);
			}
		}
		list.sort(Comparator.comparingLong((Req r) -> r.date).reversed());
		JsonArray result = new JsonArray();
		for (Req r : page(list, num(in, "page"), num(in, "rows"))) {
			result.add(requestItem(r, users.get(r.responseIdUser), me));
		}
		return result;
	}

	/** The requests the caller answered, with the requester's data, dated by the answer. */
	private JsonArray myResponses(JsonObject in) {
		int me = id(in, "idUser");
		List<Req> list = new ArrayList<>();
		for (Req r : requests.values()) {
			if (r.responseIdUser == me && me != 0 && !r.responseDeleted) {
				list.add(r);
			}
		}
		list.sort(Comparator.comparingLong((Req r) -> r.responseDate).reversed());
		JsonArray result = new JsonArray();
		for (Req r : page(list, num(in, "page"), num(in, "rows"))) {
			JsonObject item = requestItem(r, users.get(r.idUser), me);
			item.addProperty("date", r.responseDate);
			result.add(item);
		}
		return result;
	}

	/** A request with the data of person (publisher or responder, as idUser); viewer > 0 adds friendRel. */
	private JsonObject requestItem(Req r, User person, int viewer) {
		JsonObject item = new JsonObject();
		item.addProperty("idRequest", r.idRequest);
		item.addProperty("requestIdUser", r.idUser);
		item.addProperty("responseIdUser", r.responseIdUser);
		item.addProperty("voicePath", r.voicePath);
		item.addProperty("voiceTime", r.voiceTime);
		item.addProperty("reward", r.reward);
		item.addProperty("beginAddress", r.beginAddress);
		item.addProperty("endAddress", r.endAddress);
		item.addProperty("distance", r.distance);
		item.addProperty("date", r.date);
		item.addProperty("isLike", r.isLike);
		item.addProperty("idUser", person == null ? r.idUser : person.idUser);
		if (person != null) {
			item.addProperty("nick", person.nick);
			item.addProperty("gender", person.gender);
			item.addProperty("portrait", person.portrait);
			item.addProperty("openId", person.openId);
			item.addProperty("loveCount", person.loveCount);
			item.addProperty("goodCount", person.goodCount);
			if (viewer > 0) {
				item.addProperty("friendRel", rel(viewer, person.idUser));
			}
		}
		return item;
	}

	private Req request(JsonObject in) {
		Req r = requests.get(id(in, "idRequest"));
		if (r == null || r.deleted) {
			throw new Fail("该求助已被删除");
		}
		return r;
	}

	/** A request takes one responder. */
	private void respond(User u, Req r, long now) {
		if (r.idUser == u.idUser) {
			throw new Fail("不能响应自己的求助");
		}
		if (r.responseIdUser == u.idUser) {
			return;
		}
		if (r.responseIdUser != 0) {
			throw new Fail("该求助已有人响应");
		}
		if (!isOpen(r, now)) {
			throw new Fail("该求助已过期");
		}
		r.responseIdUser = u.idUser;
		r.responseDate = now;
	}

	/** Thanks the responder once: loveCount (stars, may be fractional) added, one more good deed. */
	private void like(JsonObject in) {
		Req r = request(in);
		User responder = users.get(r.responseIdUser);
		if (responder == null || responder.idUser != id(in, "idUser")) {
			throw new Fail("该求助还没有人响应");
		}
		if (r.isLike == 1) {
			throw new Fail("已经感谢过");
		}
		r.isLike = 1;
		r.thanksText = text(in, "contentText");
		responder.loveCount += Math.round(dbl(in, "loveCount"));
		responder.goodCount++;
	}

	private boolean isOpen(Req r, long now) {
		return !r.deleted && r.responseIdUser == 0 && now - r.date < openMillis;
	}

	private boolean near(User u, Req r) {
		double[] p = position(u);
		return p != null && meters(p[0], p[1], r.endLat, r.endLng) <= nearMeters;
	}

	private static double meters(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	// ---- friends

	private void applyFriend(User u, User other, long now, List<String[]> pushes) {
		if (u == other) {
			throw new Fail("不能添加自己为好友");
		}
		Friend f = friend(u.idUser, other.idUser);
		if (f != null && f.status == 1) {
			throw new Fail("你们已经是好友了");
		}
		if (f != null && f.idUser == other.idUser) {
			// The other side had applied already: this makes them friends.
			f.status = 1;
			f.date = now;
			return;
		}
		if (f == null) {
			f = new Friend();
			f.idFriend = nextId++;
			f.idUser = u.idUser;
			f.idUserFriend = other.idUser;
			f.status = 2;
			friends.add(f);
		}
		f.date = now;
		String text = u.nick + "请求添加你为好友";
		pushes.add(new String[] {other.openId, text, notice(text, other.openId, 7)});
	}

	/** Status 1: the caller's friends; 2: applications to the caller (2 waiting, 3 accepted). */
	private JsonArray findFriends(JsonObject in) {
		int me = id(in, "idUser");
		boolean applications = num(in, "status") == 2;
		List<Friend> list = new ArrayList<>();
		for (Friend f : friends) {
			if (applications ? f.idUserFriend == me : f.status == 1 && (f.idUser == me || f.idUserFriend == me)) {
				list.add(f);
			}
		}
		list.sort(Comparator.comparingLong((Friend f) -> f.date).reversed());
		JsonArray result = new JsonArray();
		for (Friend f : page(list, num(in, "page"), num(in, "rows"))) {
			User other = users.get(f.idUser == me ? f.idUserFriend : f.idUser);
			JsonObject item = new JsonObject();
			item.addProperty("idFriend", f.idFriend);
			item.addProperty("idUser", other.idUser);
			item.addProperty("openId", other.openId);
			item.addProperty("portrait", other.portrait);
			item.addProperty("nick", other.nick);
			item.addProperty("date", f.date);
			item.addProperty("status", applications && f.status == 1 ? 3 : f.status);
			item.addProperty("loveCount", other.loveCount);
			result.add(item);
		}
		return result;
	}

	/** 0 none, 1 friends, 2 the other applied to me, 3 I applied to the other. */
	private int rel(int me, int other) {
		Friend f = friend(me, other);
		return f == null ? 0 : f.status == 1 ? 1 : f.idUser == me ? 3 : 2;
	}

	private Friend friend(int a, int b) {
		for (Friend f : friends) {
			if ((f.idUser == a && f.idUserFriend == b) || (f.idUser == b && f.idUserFriend == a)) {
				return f;
			}
		}
		return null;
	}

	/** The userData of a server notice as MessageManager reads it (objectType 7 friend application, 4 request nearby). */
	private String notice(String text, String receiver, int objectType) {
		JsonObject pushMsg = new JsonObject();
		pushMsg.addProperty("textContent", text);
		pushMsg.addProperty("receiver", receiver);
		pushMsg.addProperty("objectType", objectType);
		JsonObject userData = new JsonObject();
		userData.addProperty("msgType", 1024);
		userData.add("pushMsg", pushMsg);
		return userData.toString();
	}

	// ---- pictures

	private JsonArray findPictures(JsonObject in) {
		int owner = id(in, "idUser");
		List<Picture> list = new ArrayList<>();
		for (Picture p : pictures.values()) {
			if (p.idUser == owner) {
				list.add(p);
			}
		}
		list.sort(Comparator.comparingLong((Picture p) -> p.date).reversed());
		JsonArray result = new JsonArray();
		for (Picture p : page(list, num(in, "page"), num(in, "rows"))) {
			JsonObject item = new JsonObject();
			item.addProperty("idPicture", p.idPicture);
			item.addProperty("path", p.path);
			item.addProperty("thumbnailPath", p.path);
			result.add(item);
		}
		return result;
	}

	// ---- reading the body

	/** The value as text (numbers too), or null when absent. */
	private static String text(JsonObject in, String key) {
		JsonElement e = in.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String need(JsonObject in, String key, String message) {
		String value = text(in, key);
		if (value == null || value.trim().isEmpty()) {
			throw new Fail(message);
		}
		return value.trim();
	}

	private static double dbl(JsonObject in, String key) {
		String value = text(in, key);
		return value == null || value.trim().isEmpty() ? 0 : Double.parseDouble(value.trim());
	}

	/** A whole number, rounded; 0 when absent or empty. */
	private static long num(JsonObject in, String key) {
		return Math.round(dbl(in, key));
	}

	private static int id(JsonObject in, String key) {
		return (int) num(in, key);
	}

	/** The ids of a list such as "5,9,". */
	private static List<Integer> ids(JsonObject in, String key) {
		List<Integer> ids = new ArrayList<>();
		for (String part : String.valueOf(text(in, key)).split(",")) {
			if (!part.trim().isEmpty() && !part.trim().equals("null")) {
				ids.add(Integer.parseInt(part.trim()));
			}
		}
		return ids;
	}

	private static String orOld(String value, String old) {
		return value == null || value.isEmpty() ? old : value;
	}

	/** Page number from 1; rows <= 0 gives everything. */
	private static <T> List<T> page(List<T> list, long page, long rows) {
		if (rows <= 0) {
			return list;
		}
		int from = (int) Math.min(list.size(), (Math.max(page, 1) - 1) * rows);
		return list.subList(from, (int) Math.min(list.size(), from + rows));
	}

	// ---- data

	/** An account; Gson writes it as the app's UserProfile (without the password). */
	static class User {
		int idUser;
		String openId;
		String mobile;
		String code;
		int isCoded;
		String nick;
		String portrait;
		String signature;
		String gender;
		long birthday;
		int loveStatus;
		int areaIdHome;
		String areaHomeName;
		int schoolIdSchool;
		String schoolName;
		int schoolIdDepart;
		String departName;
		long inSchoolYear;
		String lat;
		String lng;
		int loveCount;
		int goodCount;
		String deviceToken;
		long loginDate;
		long regDate;
		transient String password;
	}

	/** A help request with its one responder (0 while open). */
	static class Req {
		int idRequest;
		int idUser;
		String voicePath;
		int voiceTime;
		String reward;
		String beginAddress;
		String endAddress;
		double endLat;
		double endLng;
		int distance;
		long date;
		boolean deleted;
		int responseIdUser;
		long responseDate;
		boolean responseDeleted;
		int isLike;
		String thanksText;
	}

	/** idUser applied to idUserFriend: status 2 waiting, 1 friends. */
	static class Friend {
		int idFriend;
		int idUser;
		int idUserFriend;
		int status;
		long date;
	}

	static class Picture {
		int idPicture;
		int idUser;
		String path;
		long date;
	}

	/** A refused call: its message becomes resultDesc. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fail(String message) {
			super(message);
		}
	}
}
