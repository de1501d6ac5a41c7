// Stand-in for the maker's cloud: a small in-memory HTTP server that answers every path the app
// calls with the shapes its parsers read, and keeps the state that the app changes.
package cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class CloudServer {

	/** Shares after which the continuous-sharing reward can be applied for. */
	public static final int SHARES_ENOUGH = 3;

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final SecureRandom RND = new SecureRandom();

	// ---- state ----

	static class User {
		String id, account, password, nickname = "", token;
		String name = "", mobile = "", address = "", provinceName = "", cityName = "";
		int provinceId, cityId, silence;
		String start_time = "00:00", end_time = "00:00";
		boolean active = true, applied;
		int shares;
		String channel;
		List<JsonObject> feedback = new ArrayList<JsonObject>();
	}

	public static class Filter {
		public int id;
		public String name;
		public int lifeHours;
		public double usedHours;

		int surplus() {
			return (int) Math.max(0, Math.round(100 - usedHours * 100 / lifeHours));
		}
	}

	static class Bind {
		User user;
		boolean main;
		int status; // 1 waiting for the main account, 2 bound
		int applyId;
	}

	/** One purifier, keyed by its number (which is also its id in every answer). */
	public static class Device {
		public String number, mac, name, city = "", lastOperator = "", version;
		public int type, level = 2, childlock;
		public boolean online, open = true, automatic;
		public double aqi = -1, cleanedM3;
		public List<Filter> filters = new ArrayList<Filter>();
		JsonArray timeSet = new JsonArray();
		List<Bind> binds = new ArrayList<Bind>();
		Set<String> gifts = new HashSet<String>();
		boolean updating;
		int updatePolls;
		long lastTick = System.currentTimeMillis();
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>(); // by account
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Set<String> verified = new HashSet<String>();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final List<JsonObject> messages = new ArrayList<JsonObject>();
	private int nextUser = 1001, nextApply = 1, nextMessage = 1, nextFeedback = 1;

	private String appVersion = "1.1.3", appTitle = "发现新版本", appInfo = "";
	private boolean appForce;
	private byte[] appApk;

	private HttpServer server;

	/** The names that Services.get sends as path segments. */
	private static final Set<String> NAMES = Set.of("token", "sign", "cleaner_id", "id", "qrcode", "childlock",
			"automatic", "level", "filter_id", "platform", "timestamp", "user_id", "channel_id");

	// ---- start / stop ----

	public static CloudServer start(int port) throws IOException {
		CloudServer c = new CloudServer();
		c.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		c.server.createContext("/", c::handle);
		c.server.start();
		return c;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CloudServer c = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
		System.out.println("cloud stand-in at " + c.url());
	}

	// ---- helpers for tests ----

	/** The last verify code sent to this mobile or mail, or null. */
	public synchronized String lastCode(String account) {
		return codes.get(account);
	}

	/** The purifier with this number, made as a new, unbound device the first time; null for a number no device has. */
	public synchronized Device device(String number) {
		if (number == null || !number.matches("0[123]\\d{6,18}"))
			return null;
		Device d = devices.get(number);
		if (d == null) {
			d = new Device();
			d.number = number;
			d.type = number.startsWith("01") ? 1 : number.startsWith("03") ? 2 : 4;
			d.version = d.type == 1 ? "1.0.2" : d.type == 2 ? "2.0.1" : "1.0.0";
			d.online = d.type == 4; // a simple purifier reports through its own module; others once paired
			addFilter(d, 1, "HEPA滤网", 4320);
			if (d.type != 4)
				addFilter(d, 2, "活性炭滤网", 2160);
			if (d.type == 1)
				addFilter(d, 3, "初效滤网", 720);
			devices.put(number, d);
		}
		return d;
	}

	public synchronized void setOnline(String number, boolean online) {
		device(number).online = online;
	}

	/** Publishes a new app release for app/checkVersion; apk (may be null) is served at app/download. */
	public synchronized void setAppRelease(String version, String info, boolean force, byte[] apk) {
		appVersion = version;
		appInfo = info;
		appForce = force;
		appApk = apk;
	}

	/** Adds a message for this account, sent at addTime (seconds). */
	public synchronized void addMessage(String account, String title, String content, long addTime) {
		message(users.get(account), title, content);
		messages.get(messages.size() - 1).addProperty("add_time", addTime);
	}

	private static void addFilter(Device d, int id, String name, int life) {
		Filter f = new Filter();
		f.id = id;
		f.name = name;
		f.lifeHours = life;
		d.filters.add(f);
	}

	private static String latestFirmware(int type) {
		return type == 1 ? "1.0.3" : type == 2 ? "2.0.1" : "1.0.0";
	}

	// ---- HTTP ----

	private static class No extends RuntimeException {
		No(String msg) {
			super(msg);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			String[] seg = ex.getRequestURI().getPath().replaceAll("^/+", "").split("/");
			String route = seg.length >= 2 ? seg[0] + "/" + seg[1] : seg[0];
			Map<String, String> p = new HashMap<String, String>();
			// <name>/<value> pairs; HttpClient folds the "//" of an empty value, so a name followed by
			// another name has an empty value
			for (int i = 2; i < seg.length; i++) {
				boolean empty = i + 1 >= seg.length || NAMES.contains(seg[i + 1]);
				p.put(seg[i], empty ? "" : seg[++i]);
			}
			form(ex.getRequestURI().getRawQuery(), p);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] in = ex.getRequestBody().readAllBytes();
			if (in.length > 0 && (ct == null || ct.contains("urlencoded")))
				form(new String(in, StandardCharsets.UTF_8), p);
			Object out;
			synchronized (this) {
				out = dispatch(route, p);
			}
			if (out instanceof byte[]) {
				body = (byte[]) out;
				type = route.equals("share/img") ? "image/png" : "application/vnd.android.package-archive";
			} else if (out instanceof String) {
				body = ((String) out).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				body = GSON.toJson((JsonObject) out).getBytes(StandardCharsets.UTF_8);
			}
		} catch (No e) {
			code = e.getMessage().equals("接口不存在") ? 404 : 400;
			JsonObject o = new JsonObject();
			o.addProperty("status", 0);
			o.addProperty("msg", e.getMessage());
			body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			body = "{\"status\":0,\"msg\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static JsonObject ok(String msg, JsonElement value) {
		JsonObject o = new JsonObject();
		o.addProperty("status", 1);
		o.addProperty("msg", msg);
		o.add("value", value == null ? new JsonObject() : value);
		return o;
	}

	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement)
				o.add((String) kv[i], (JsonElement) v);
			else if (v instanceof Number)
				o.addProperty((String) kv[i], (Number) v);
			else if (v instanceof Boolean)
				o.addProperty((String) kv[i], (Boolean) v);
			else
				o.addProperty((String) kv[i], v == null ? "" : v.toString());
		}
		return o;
	}

	private Object dispatch(String route, Map<String, String> p) {
		switch (route) {
		// ---- login ----
		case "login/sendVerifyCode": {
			String a = account(p.get("mobile"));
			String c = String.format("%04d", RND.nextInt(10000));
			codes.put(a, c);
			// The verify code is only printed to standard output and is not delivered by SMS or
			// mail as a real verification service does; tests read it back through lastCode.
			System.out.println(a.contains("@") ? "[cloud] 邮件 to " + a + ": 您的验证码是 " + c
					: "[cloud] 短信 to " + a + ": 您的验证码是" + c + "，请勿告诉他人。");
			return ok("验证码已发送", null);
		}
		case "login/checkMobileExist":
			return ok("", obj("exist", users.containsKey(p.get("mobile")) ? 1 : 0));
		case "login/checkVerifyCode": {
			String a = p.get("mobile");
			String c = codes.get(a);
			if (c == null || !c.equals(p.get("code")))
				throw new No("验证码错误");
			codes.remove(a);
			verified.add(a);
			User u = users.get(a);
			if (u != null && !u.active) {
				u.active = true;
				verified.remove(a);
			}
			return ok("验证成功", null);
		}
		case "login/register": {
			String a = account(p.get("mobile"));
			if (users.containsKey(a))
				throw new No("此账号已被注册");
			String pwd = password(p.get("password"));
			boolean mail = a.contains("@");
			if (!mail && !verified.remove(a))
				throw new No("请先验证手机号");
			User u = new User();
			u.id = String.valueOf(nextUser++);
			u.account = a;
			u.password = pwd;
			u.nickname = p.getOrDefault("nickname", "");
			if (!mail)
				u.mobile = a;
			users.put(a, u);
			if (mail) {
				u.active = false;
				String c = String.format("%04d", RND.nextInt(10000));
				codes.put(a, c);
				// The activation link for a mail account is also only printed. A GET to
				// login/checkVerifyCode with this code is what sets the account active.
				System.out.println("[cloud] 邮件 to " + a + ": 请打开链接完成email验证 " + url()
						+ "login/checkVerifyCode?mobile=" + URLEncoder.encode(a, StandardCharsets.UTF_8) + "&code=" + c);
			}
			message(u, "欢迎", "欢迎使用净化器，添加您的净化器后即可远程控制。");
			return ok("注册成功", obj("user_id", u.id));
		}
		case "login/login": {
			User u = users.get(p.get("mobile"));
			if (u == null)
				throw new No("用户不存在");
			if (!u.password.equals(p.get("password")))
				throw new No("密码错误");
			if (!u.active)
				throw new No("帐号尚未通过email验证");
			String t = hex(16);
			tokens.put(t, u);
			return ok("登录成功", userJson(u, t));
		}
		case "login/reset": {
			User u = users.get(p.get("mobile"));
			if (u == null)
				throw new No("用户不存在");
			String pwd = password(p.get("password"));
			if (!verified.remove(u.account))
				throw new No("请先验证验证码");
			u.password = pwd;
			tokens.values().removeIf(x -> x == u);
			return ok("密码已重置", null);
		}
		// ---- profile ----
		case "profile/changePassword": {
			User u = me(p);
			if (!u.password.equals(p.get("origin_pwd")))
				throw new No("原密码错误");
			u.password = password(p.get("new_pwd"));
			return ok("密码修改成功", null);
		}
		case "profile/ChangeNickname": {
			User u = me(p);
			String n = p.get("nickname");
			if (n == null || n.trim().isEmpty())
				throw new No("昵称不能为空");
			u.nickname = n;
			return ok("修改成功", userJson(u, null));
		}
		case "profile/logout":
			me(p);
			tokens.remove(p.get("token"));
			return ok("已退出登录", null);
		case "profile/address":
		case "profile/update": {
			User u = me(p);
			String m = p.get("mobile");
			if (m != null && !m.matches("1\\d{10}"))
				throw new No("手机号格式错误");
			try {
				int pid = p.containsKey("provinceId") ? Integer.parseInt(p.get("provinceId")) : u.provinceId;
				int cid = p.containsKey("cityId") ? Integer.parseInt(p.get("cityId")) : u.cityId;
				u.provinceId = pid;
				u.cityId = cid;
			} catch (NumberFormatException e) {
				throw new No("参数错误");
			}
			u.name = p.getOrDefault("name", u.name);
			u.mobile = p.getOrDefault("mobile", u.mobile);
			u.provinceName = p.getOrDefault("provinceName", u.provinceName);
			u.cityName = p.getOrDefault("cityName", u.cityName);
			u.address = p.getOrDefault("address", u.address);
			if (route.equals("profile/address") && u.shares >= SHARES_ENOUGH && !u.applied) {
				u.applied = true;
				message(u, "分享奖励", "您的分享奖励申请已提交，我们将寄往：" + u.provinceName + u.cityName + u.address);
			}
			return ok("修改成功", userJson(u, null));
		}
		// ---- feedback, messages, push ----
		case "feedback/create": {
			User u = me(p);
			String d = p.get("detail");
			if (d == null || d.trim().isEmpty())
				throw new No("请填写问题描述");
			int t;
			try {
				t = Integer.parseInt(p.getOrDefault("type", "0"));
			} catch (NumberFormatException e) {
				throw new No("参数错误");
			}
			JsonObject f = obj("id", nextFeedback++, "type", t, "status", 0, "detail", d, "add_time",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
			u.feedback.add(0, f);
			return ok("提交成功", obj("id", f.get("id")));
		}
		case "feedback/index": {
			User u = me(p);
			JsonArray a = new JsonArray();
			for (JsonObject f : u.feedback)
				a.add(f);
			return ok("", a);
		}
		case "message/index": {
			User u = me(p);
			long since = flag(p.getOrDefault("timestamp", "0"), Integer.MAX_VALUE);
			JsonArray a = new JsonArray();
			for (int i = messages.size() - 1; i >= 0; i--) {
				JsonObject m = messages.get(i);
				if (m.get("user_id").getAsString().equals(u.id) && m.get("add_time").getAsLong() > since)
					a.add(obj("id", m.get("id"), "title", m.get("title"), "content", m.get("content"), "add_time", m.get("add_time")));
			}
			return ok("", obj("timestamp", System.currentTimeMillis() / 1000, "data", a));
		}
		case "push/param": {
			User u = me(p);
			if (!u.id.equals(p.get("user_id")))
				throw new No("用户不匹配");
			u.channel = p.get("channel_id");
			return ok("绑定成功", null);
		}
		// ---- cleaners ----
		case "cleaner/index": {
			User u = me(p);
			JsonObject all = new JsonObject();
			for (Device d : devices.values())
				if (bind(d, u) != null && bind(d, u).status == 2)
					all.add(d.number, cleanerJson(d));
			return ok("", all);
		}
		case "cleaner/state": {
			User u = me(p);
			return ok("", cleanerJson(mine(p.containsKey("cleaner_id") ? p.get("cleaner_id") : p.get("id"), u)));
		}
		case "cleaner/check": {
			User u = me(p);
			Device d = known(p.get("qrcode"));
			if (bind(d, u) != null)
				throw new No("您已添加过该净化器");
			return ok("", obj("simple", d.type == 4 ? 1 : 0));
		}
		case "cleaner/create":
		case "cleaner/simple": {
			User u = me(p);
			Device d = known(p.get("qrcode"));
			if (bind(d, u) != null)
				throw new No("您已添加过该净化器");
			if (route.equals("cleaner/create")) {
				String mac = p.get("id");
				if (mac != null && !mac.isEmpty() && !mac.equals("null"))
					d.mac = mac;
				d.online = true; // the device has just joined the Wi-Fi it was given
			}
			Bind b = new Bind();
			b.user = u;
			b.applyId = nextApply++;
			boolean hasMain = false;
			for (Bind x : d.binds)
				hasMain |= x.main;
			d.binds.add(b);
			if (!hasMain) {
				b.main = true;
				b.status = 2;
				String n = p.get("name");
				d.name = n != null && !n.trim().isEmpty() ? n : "净化器" + d.number.substring(d.number.length() - 4);
				return ok("添加成功", obj("id", d.number, "apply_status", 2));
			}
			b.status = 1;
			for (Bind x : d.binds)
				if (x.main)
					message(x.user, "绑定申请", who(u) + "申请绑定净化器" + d.name + "，请在设备管理中处理。");
			return ok("已向主账号发送绑定申请", obj("id", d.number, "apply_status", 1));
		}
		case "cleaner/view": {
			Device d = mine(p.get("id"), me(p));
			JsonArray fs = new JsonArray();
			for (Filter f : d.filters)
				fs.add(obj("id", f.id, "name", f.name, "surplus_life", f.surplus() + "%"));
			String latest = latestFirmware(d.type);
			return ok("", obj("id", d.number, "qrcode", d.number, "name", d.name, "version", d.version,
					"update", d.version.equals(latest) ? 0 : 1, "latestVersion", latest, "filter", fs));
		}
		case "cleaner/update": {
			Device d = mine(p.get("id"), me(p));
			String n = p.get("name");
			if (n == null || n.trim().isEmpty())
				throw new No("名称不能为空");
			d.name = n;
			return ok("修改成功", null);
		}
		case "cleaner/delete": {
			User u = me(p);
			Device d = mine(p.get("id"), u);
			unbind(d, bind(d, u));
			return ok("删除成功", null);
		}
		case "cleaner/location": {
			Device d = mine(p.get("id"), me(p));
			String c = p.get("city");
			if (c == null || c.trim().isEmpty())
				throw new No("请选择城市");
			tick(d);
			d.city = c;
			return ok("设置成功", obj("city", c));
		}
		case "cleaner/updateHardware": {
			Device d = ready(p.get("id"), me(p));
			if (d.version.equals(latestFirmware(d.type)))
				throw new No("已是最新版本");
			d.updating = true;
			d.updatePolls = 0;
			return ok("success", null);
		}
		case "cleaner/judgeUpdateState": {
			User u = me(p);
			Device d = mine(p.get("id"), u);
			if (d.updating && ++d.updatePolls >= 2) {
				d.updating = false;
				d.version = latestFirmware(d.type);
				message(u, "固件升级", "净化器" + d.name + "已升级到" + d.version);
			}
			return ok("", obj("finish", d.updating || !d.version.equals(latestFirmware(d.type)) ? 0 : 1));
		}
		// ---- controls ----
		case "control/childlock":
		case "control/automatic":
		case "control/level":
		case "control/Open":
		case "control/close":
		case "control/timeset": {
			User u = me(p);
			Device d = ready(p.get("id"), u);
			tick(d);
			switch (route) {
			case "control/childlock":
				d.childlock = flag(p.get("childlock"));
				break;
			case "control/automatic":
				d.automatic = flag(p.get("automatic")) == 1;
				break;
			case "control/level":
				int l = flag(p.get("level"), 5);
				d.level = l;
				d.automatic = false;
				break;
			case "control/Open":
				d.open = true;
				break;
			case "control/close":
				d.open = false;
				break;
			default:
				try {
					JsonArray a = JsonParser.parseString(p.get("timeSet")).getAsJsonArray();
					for (JsonElement e : a) {
						JsonObject t = e.getAsJsonObject();
						minutes(t.get("start_time").getAsString());
						minutes(t.get("end_time").getAsString());
						t.get("open").getAsInt();
						t.get("day").getAsString();
					}
					d.timeSet = a;
				} catch (RuntimeException e) {
					throw new No("定时格式错误");
				}
			}
			d.lastOperator = who(u);
			return ok("操作成功", null);
		}
		case "control/silenceOn":
		case "control/silenceOff":
		case "control/silenceSet": {
			User u = me(p);
			if (route.equals("control/silenceSet")) {
				minutes(p.get("start_time"));
				minutes(p.get("end_time"));
				u.start_time = p.get("start_time");
				u.end_time = p.get("end_time");
			} else {
				u.silence = route.equals("control/silenceOn") ? 1 : 0;
			}
			return ok("设置成功", obj("silence", u.silence, "start_time", u.start_time, "end_time", u.end_time));
		}
		case "control/reset": {
			User u = me(p);
			Device d = mine(p.get("id"), u);
			tick(d);
			for (Filter f : d.filters)
				if (String.valueOf(f.id).equals(p.get("filter_id"))) {
					f.usedHours = 0;
					d.lastOperator = who(u);
					return ok("重置成功", obj("default_life", f.lifeHours));
				}
			throw new No("滤芯不存在");
		}
		// ---- managers ----
		case "apply/getBindUser": {
			User u = me(p);
			Device d = mine(p.get("cleaner_id"), u);
			JsonArray a = new JsonArray();
			for (Bind b : d.binds)
				a.add(obj("is_charger", b.main ? "1" : "0", "user_id", b.user.id, "apply_status", String.valueOf(b.status),
						"apply_id", String.valueOf(b.applyId), "user_mobile", b.user.account));
			return ok("", obj("is_charger", bind(d, u).main, "users", a));
		}
		case "apply/pass":
		case "apply/refuse": {
			User u = me(p);
			Device d = mine(p.get("cleaner_id"), u);
			if (!bind(d, u).main)
				throw new No("只有主账号可以处理绑定申请");
			for (Bind b : d.binds)
				if (b.status == 1 && String.valueOf(b.applyId).equals(p.get("apply_id"))
						&& b.user.id.equals(p.get("user_id"))) {
					if (route.equals("apply/pass")) {
						b.status = 2;
						message(b.user, "绑定申请", "主账号已同意您绑定净化器" + d.name);
					} else {
						d.binds.remove(b);
						message(b.user, "绑定申请", "主账号拒绝了您绑定净化器" + d.name + "的申请");
					}
					return ok("操作成功", null);
				}
			throw new No("申请不存在");
		}
		case "apply/RemoveBind":
		case "apply/ChangeCharger": {
			User u = me(p);
			Device d = mine(p.get("cleaner_id"), u);
			Bind t = null;
			for (Bind b : d.binds)
				if (b.user.id.equals(p.get("user_id")))
					t = b;
			if (t == null)
				throw new No("该用户未绑定此净化器");
			if (!bind(d, u).main && t.user != u)
				throw new No("只有主账号可以操作");
			if (route.equals("apply/RemoveBind")) {
				unbind(d, t);
				if (t.user != u)
					message(t.user, "解除绑定", "您与净化器" + d.name + "的绑定已被主账号解除");
			} else {
				if (!bind(d, u).main || t.status != 2)
					throw new No("只能将已绑定的副账号升级为主账号");
				t.main = true;
			}
			return ok("操作成功", null);
		}
		// ---- sharing, activity, app ----
		case "share/data":
			return ok("", shareData(me(p)));
		case "share/callback": {
			User u = me(p);
			u.shares++;
			boolean enough = u.shares >= SHARES_ENOUGH;
			return ok("", obj("applied", u.applied ? 1 : 0, "enough", enough ? 1 : 0, "is_tip", enough && !u.applied ? 1 : 0));
		}
		case "share/img": {
			User u = users.values().stream().filter(x -> x.id.equals(p.get("user_id"))).findFirst().orElse(null);
			if (u == null)
				throw new No("用户不存在");
			return png(shareData(u));
		}
		case "share/success": {
			User u = me(p);
			Device d = mine(p.get("cleaner_id"), u);
			Filter f = filter(d, p.get("filter_id"));
			d.gifts.add(String.valueOf(f.id));
			message(u, "分享领滤芯", "分享成功，我们将为净化器" + d.name + "寄出一个新的" + f.name + "。");
			return ok("success", null);
		}
		case "activity/info": {
			Device d = mine(p.get("cleaner_id"), me(p));
			Filter f = giftFilter(d);
			return ok("", f == null ? obj("activity_name", "", "activity_url", "")
					: obj("activity_name", "分享领滤芯", "activity_url", url() + "activity/page"));
		}
		case "activity/page": {
			User u = tokens.get(p.get("bearer_token"));
			if (u == null)
				throw new No("登录已失效，请重新登录");
			Device d = mine(p.get("cleaner_id"), u);
			Filter f = giftFilter(d);
			if (f == null)
				return "<html><body><p>活动已参加，滤芯将尽快寄出。</p></body></html>";
			String text = "我的净化器" + d.name + "的" + f.name + "还剩" + f.surplus() + "%，分享就能领新滤芯！";
			return "<html><head><meta charset=\"utf-8\"><script>"
					+ "function share(){js2Android.webWeixinShare('" + url() + "activity/page','分享领滤芯','" + text + "','"
					+ url() + "share/img?user_id=" + u.id + "','" + f.id + "');}"
					+ "function share_success(){document.getElementById('s').innerHTML='分享成功，滤芯将尽快寄出。';}"
					+ "</script></head><body><h3>分享领滤芯</h3><p>" + text + "</p><p id=\"s\"><button onclick=\"share()\">分享到微信</button></p>"
					+ "<button onclick=\"js2Android.fxFinish()\">返回</button></body></html>";
		}
		case "app/checkVersion": {
			String v = p.get("version");
			boolean newer = v != null && compareVersions(v, appVersion) < 0;
			return ok("", !newer ? obj("update", 0) : obj("update", 1, "title", appTitle + " " + appVersion,
					"info", appInfo, "update_url", url() + "app/download", "force_update", appForce ? 1 : 0));
		}
		case "app/download":
			if (appApk == null)
				throw new No("没有可下载的安装包");
			return appApk;
		default:
			throw new No("接口不存在");
		}
	}

	// ---- rules ----

	private User me(Map<String, String> p) {
		User u = tokens.get(p.get("token"));
		if (u == null)
			throw new No("登录已失效，请重新登录");
		return u;
	}

	private static String account(String a) {
		if (a == null || !(a.matches("1\\d{10}") || a.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
			throw new No("请输入正确的手机号或邮箱");
		return a;
	}

	private static String password(String p) {
		if (p == null || p.length() < 6 || p.length() > 16 || p.contains(" "))
			throw new No("密码应为6-16位，且不含空格");
		return p;
	}

	private Device known(String number) {
		Device d = device(number);
		if (d == null)
			throw new No("序列号错误，请确认净化器序列号");
		return d;
	}

	private static Bind bind(Device d, User u) {
		for (Bind b : d.binds)
			if (b.user == u)
				return b;
		return null;
	}

	private Device mine(String number, User u) {
		Device d = number == null ? null : devices.get(number);
		if (d == null)
			throw new No("净化器不存在");
		Bind b = bind(d, u);
		if (b == null || b.status != 2)
			throw new No("您没有该净化器的权限");
		return d;
	}

	private Device ready(String number, User u) {
		Device d = mine(number, u);
		if (!d.online)
			throw new No("净化器不在线");
		return d;
	}

	private static void unbind(Device d, Bind b) {
		d.binds.remove(b);
		boolean hasMain = false;
		for (Bind x : d.binds)
			hasMain |= x.main;
		if (!hasMain)
			for (Bind x : d.binds)
				if (x.status == 2) {
					x.main = true;
					break;
				}
	}

	private static int flag(String v) {
		return flag(v, 1);
	}

	private static int flag(String v, int max) {
		try {
			int i = Integer.parseInt(v);
			if (i >= 0 && i <= max)
				return i;
		} catch (NumberFormatException e) {
		}
		throw new No("参数错误");
	}

	private static int minutes(String t) {
		try {
			String[] hm = t.split(":");
			int h = Integer.parseInt(hm[0]), m = Integer.parseInt(hm[1]);
			if (hm.length == 2 && h >= 0 && h < 24 && m >= 0 && m < 60)
				return h * 60 + m;
		} catch (RuntimeException e) {
		}
		throw new No("时间格式错误");
	}

	private static boolean inWindow(int now, int start, int end) {
		return start <= end ? now >= start && now < end : now >= start || now < end;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String who(User u) {
		return u.nickname != null && !u.nickname.isEmpty() ? u.nickname : u.account;
	}

	private static String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			sb.append(String.format("%02x", RND.nextInt(256)));
		return sb.toString();
	}

	private void message(User u, String title, String content) {
		messages.add(obj("id", nextMessage++, "user_id", u.id, "title", title, "content", content,
				"add_time", System.currentTimeMillis() / 1000));
	}

	private static Filter filter(Device d, String id) {
		for (Filter f : d.filters)
			if (String.valueOf(f.id).equals(id))
				return f;
		throw new No("滤芯不存在");
	}

	/** The filter with the least life left, or null once a filter was given for a share of this purifier. */
	private static Filter giftFilter(Device d) {
		Filter best = null;
		for (Filter f : d.filters)
			if (best == null || f.surplus() < best.surplus())
				best = f;
		return d.gifts.isEmpty() ? best : null;
	}

	// ---- the purifier's air, worked out from its state and the time that passed ----

	/** Outdoor PM2.5 of a city: -1 when none is set. */
	private static int outer(String city) {
		if (city == null || city.isEmpty())
			return -1;
		int h = LocalDateTime.now().getHour();
		// Unlike real air-quality data, outdoor PM2.5 here comes from the city name's hash plus 20
		// during morning and evening rush hours. A city therefore always gives a value from 20 to
		// 159, and the value depends only on the name and the hour.
		return 20 + Math.abs(city.hashCode() % 120) + ((h >= 7 && h <= 9) || (h >= 17 && h <= 20) ? 20 : 0);
	}

	private User mainUser(Device d) {
		for (Bind b : d.binds)
			if (b.main)
				return b.user;
		return null;
	}

	private int autoLevel(Device d) {
		User m = mainUser(d);
		LocalDateTime now = LocalDateTime.now();
		if (m != null && m.silence == 1 && inWindow(now.getHour() * 60 + now.getMinute(), minutes(m.start_time), minutes(m.end_time)))
			return 1;
		return d.aqi <= 35 ? 2 : d.aqi <= 75 ? 3 : d.aqi <= 150 ? 4 : 5;
	}

	/**
	 * Indoor PM2.5, cleaned volume and filter wear are simulated from elapsed time, not reported
	 * by a purifier. Each call moves aqi toward its target by a share of min(1, hours × 6), so
	 * after ten minutes or more between calls it lands on the target.
	 */
	private void tick(Device d) {
		long now = System.currentTimeMillis();
		double hours = (now - d.lastTick) / 3600000.0;
		d.lastTick = now;
		int out = outer(d.city);
		double base = out < 0 ? 60 : out * 0.6;
		if (d.aqi < 0)
			d.aqi = base;
		boolean running = d.online && d.open;
		int level = d.automatic ? autoLevel(d) : d.level;
		double target = running ? base / (1 + 2 * level) : base;
		d.aqi += (target - d.aqi) * Math.min(1, hours * 6);
		if (running && level > 0) {
			d.cleanedM3 += hours * 60 * level;
			for (Filter f : d.filters)
				f.usedHours += hours;
		}
	}

	private boolean inTimeset(Device d) {
		LocalDateTime now = LocalDateTime.now();
		int m = now.getHour() * 60 + now.getMinute();
		String day = String.valueOf(now.getDayOfWeek().getValue());
		for (JsonElement e : d.timeSet) {
			JsonObject t = e.getAsJsonObject();
			if (t.get("open").getAsInt() == 1 && List.of(t.get("day").getAsString().split(",")).contains(day)
					&& inWindow(m, minutes(t.get("start_time").getAsString()), minutes(t.get("end_time").getAsString())))
				return true;
		}
		return false;
	}

	private JsonObject cleanerJson(Device d) {
		tick(d);
		int aqi = (int) Math.round(d.aqi);
		JsonArray fs = new JsonArray();
		String tip = "";
		for (Filter f : d.filters) {
			fs.add(obj("id", f.id, "name", f.name, "surplus_life", f.surplus() + "%"));
			if (f.surplus() <= 10 && tip.isEmpty())
				tip = f.name + "剩余寿命" + f.surplus() + "%，请及时更换";
		}
		return obj("id", d.number, "qrcode", d.number, "name", d.name, "type", d.type, "status", d.online ? 1 : 0,
				"is_open", d.open ? 1 : 0, "level", d.automatic ? autoLevel(d) : d.level, "auto_level", autoLevel(d),
				"automatic", d.automatic ? 1 : 0, "childlock", d.childlock, "aqi", aqi, "pm_outer_index", outer(d.city),
				"voc", aqi <= 35 ? 0 : aqi <= 75 ? 1 : aqi <= 150 ? 2 : 3, "city", d.city, "tip", tip,
				"in_timeset", inTimeset(d) ? 1 : 0, "last_operator", d.lastOperator, "filter", fs, "timeSet", d.timeSet.deepCopy());
	}

	private JsonObject shareData(User u) {
		double volume = 0, inner = 0;
		int n = 0, out = -1;
		String city = u.cityName;
		for (Device d : devices.values()) {
			Bind b = bind(d, u);
			if (b == null || b.status != 2)
				continue;
			tick(d);
			volume += d.cleanedM3;
			inner += d.aqi;
			n++;
			if (!d.city.isEmpty()) {
				city = d.city;
				out = outer(d.city);
			}
		}
		if (out < 0)
			out = outer(city);
		int in = n == 0 ? 0 : (int) Math.round(inner / n);
		int pmRatio = out > 0 && n > 0 ? Math.max(0, Math.min(100, (out - in) * 100 / out)) : 0;
		int less = 0, others = 0;
		for (User o : users.values()) {
			if (o == u)
				continue;
			others++;
			double v = 0;
			for (Device d : devices.values())
				if (bind(d, o) != null && bind(d, o).status == 2)
					v += d.cleanedM3;
			if (v < volume)
				less++;
		}
		int volRatio = others == 0 ? (volume > 0 ? 100 : 0) : less * 100 / others;
		return obj("city", city, "total_clean_volume", String.valueOf(Math.round(volume)), "pm25_ratio", pmRatio + "%",
				"volumn_ratio", volRatio + "%", "inner_pm25_index", String.valueOf(in),
				"outer_pm25_index", out < 0 ? "无" : String.valueOf(out), "img", url() + "share/img?user_id=" + u.id);
	}

	private static byte[] png(JsonObject share) {
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 100);
		int ratio = Integer.parseInt(share.get("pm25_ratio").getAsString().replace("%", ""));
		g.setColor(new Color(0x3a, 0xa5, 0xdc));
		g.fillRect(10, 40, ratio * 180 / 100, 20);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", bo);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bo.toByteArray();
	}

	private static JsonObject userJson(User u, String token) {
		JsonObject o = obj("user_id", u.id, "nickname", u.nickname, "mobile", u.mobile, "name", u.name, "address", u.address,
				"provinceId", u.provinceId, "provinceName", u.provinceName, "cityId", u.cityId, "cityName", u.cityName,
				"silence", u.silence, "start_time", u.start_time, "end_time", u.end_time);
		if (token != null)
			o.addProperty("token", token);
		return o;
	}
}
