// Stand-in for the app's backend server: every path of the server contract over plain HTTP on 127.0.0.1.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.server.State.Card;
import standin.server.State.Deposit;
import standin.server.State.Msg;
import standin.server.State.Stake;
import standin.server.State.Station;
import standin.server.State.Trade;
import standin.server.State.User;

public final class StandInServer {

	private final State st = State.load();
	private final Map<String, User> sessions = new HashMap<String, User>();
	/** Files served by GET, by relative path: generated images, uploaded avatars, the apk. */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final ExecutorService pool;

	private StandInServer(int port) throws IOException {
		for (Station s : st.stations) {
			files.put(stationImg(s), png(0x4CAF50));
			for (Stake k : s.stakes) {
				files.put(stakeImg(k), png(0x2196F3));
			}
		}
		for (User u : st.users) {
			if (!u.uri.isEmpty()) {
				files.put(u.uri, png(0x9E9E9E));
			}
		}
		// An empty zip archive: a placeholder for the apk download.
		byte[] zip = new byte[22];
		zip[0] = 'P';
		zip[1] = 'K';
		zip[2] = 5;
		zip[3] = 6;
		files.put(st.apkPath, zip);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server with freshly seeded state on 127.0.0.1 (port 0 = a free port). */
	public static StandInServer start(int port) {
		try {
			return new StandInServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
		System.out.println("Stand-in server at http://127.0.0.1:" + s.getPort() + "/");
	}

	// ---- test hooks ----

	/** The verification code last sent to this mobile and not yet used, or null. */
	public synchronized String verifyCode(String mobile) {
		return st.codes.get(mobile);
	}

	/** Queues a message for the user with this mobile; a/app/msg/list hands it out once. */
	public synchronized void addMessage(String mobile, String content) {
		User u = st.user(mobile);
		if (u == null) {
			throw new IllegalArgumentException("no user " + mobile);
		}
		st.addMsg(u, content, State.now());
	}

	/** The push aliases bound through f/app/push/alias so far (uid to client id). */
	public synchronized Map<String, String> aliases() {
		return new HashMap<String, String>(st.aliases);
	}

	/** Cancels an open trade as the stake would (monitor then answers "03"); false if none is open. */
	public synchronized boolean cancelTrade(String tradeno) {
		for (Trade t : st.trades) {
			if (t.tradeno.equals(tradeno) && t.open()) {
				t.endtime = State.now();
				t.ispay = "02";
				t.rcvamt = 0;
				st.stakes.get(t.stakeno).isfree = "99";
				return true;
			}
		}
		return false;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			Map<String, String> p = new HashMap<String, String>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
			Object reply;
			byte[] file;
			synchronized (this) {
				file = files.get(path);
				if (file != null) {
					reply = null;
				} else {
					try {
						reply = route(path, p, ex);
					} catch (RuntimeException e) {
						e.printStackTrace();
						reply = fail("服务出错: " + e);
					}
				}
			}
			if (file != null) {
				String type = path.endsWith(".png") ? "image/png" : path.endsWith(".apk")
						? "application/vnd.android.package-archive" : "image/jpeg";
				send(ex, 200, type, file);
			} else if (reply == null) {
				send(ex, 404, "application/json;charset=UTF-8", bytes(fail("不存在此服务")));
			} else {
				send(ex, 200, "application/json;charset=UTF-8", bytes(reply));
			}
		} finally {
			ex.close();
		}
	}

	private static byte[] bytes(Object json) {
		return Json.write(json).getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/** Parses a URL-encoded form; a bare name (no '=') counts as empty. */
	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			try {
				p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				// a malformed escape: the field is left out
			}
		}
	}

	/** The session id of a live session named by the request's SID cookie, or null. */
	private String sid(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String c : header.split(";")) {
					c = c.trim();
					if (c.startsWith("SID=") && sessions.containsKey(c.substring(4))) {
						return c.substring(4);
					}
				}
			}
		}
		return null;
	}

	private void startSession(HttpExchange ex, User u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sid = new StringBuilder();
		for (byte x : b) {
			sid.append(String.format("%02x", x));
		}
		sessions.put(sid.toString(), u);
		ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
	}

	// ---- routing ----

	private Object route(String path, Map<String, String> p, HttpExchange ex) {
		String sid = sid(ex);
		User u = sid == null ? null : sessions.get(sid);
		if ((path.startsWith("a/") || path.equals("app/userInfo") || path.equals("app/userLogout")) && u == null) {
			return fail("未登录");
		}
		switch (path) {
		case "app/login":
			return login(p, ex, false);
		case "f/app/chg/login":
			return login(p, ex, true);
		case "app/userLogout":
			sessions.remove(sid);
			return ok("message", "已退出");
		case "app/userInfo":
			return ok("data", Json.obj("id", u.id, "name", u.name, "mobile", u.mobile, "email", u.email,
					"addr", u.addr, "certNo", u.certNo, "qqNo", u.qqNo));
		case "a/app/user/modiitem":
			return modiItem(u, p);
		case "a/app/modifyPwd":
			if (!u.pwd.equals(get(p, "oldpwd"))) {
				return fail("原密码错误");
			}
			if (get(p, "pwd").isEmpty()) {
				return fail("新密码不能为空");
			}
			u.pwd = get(p, "pwd");
			return ok("message", "密码修改成功");
		case "a/app/user/uploadPhoto":
			return uploadPhoto(u, p);
		case "f/home/sendMobileVadate":
			return sendCode(get(p, "mobile"));
		case "f/app/login/reg":
		case "f/app/login/resetpwd":
			return register(p, ex, path.endsWith("reg"));
		case "f/app/push/alias":
			if (get(p, "uid").isEmpty() || get(p, "cid").isEmpty()) {
				return fail("参数错误");
			}
			st.aliases.put(get(p, "uid"), get(p, "cid"));
			return ok("message", "绑定成功");
		case "f/app/version":
			return ok("versionCode", st.versionCode, "versionName", st.versionName, "url", st.apkPath);
		case "f/app/navi/stations":
		case "f/app/navi/station/list":
		case "f/app/navi/station/query":
			return stations(path, p);
		case "f/app/navi/stat/detail":
			return stationDetail(u, get(p, "sid"));
		case "f/app/navi/stake/detail":
		case "a/app/trade/stake": {
			Stake k = st.stakes.get(get(p, "sid"));
			return k == null ? fail("未找到编号为" + get(p, "sid") + "的充电桩") : ok("data", stakeData(k));
		}
		case "a/app/usr/fav/save":
		case "a/app/usr/fav/del": {
			Station s = st.station(get(p, "mstation.id"));
			if (s == null) {
				return fail("充电站不存在");
			}
			u.favs.remove(s.id);
			if (path.endsWith("save")) {
				u.favs.add(s.id);
			}
			return ok("message", path.endsWith("save") ? "已收藏" : "已取消收藏");
		}
		case "a/app/usr/fav/list": {
			List<Object> rows = new ArrayList<Object>();
			for (String id : u.favs) {
				rows.add(stationRow(st.station(id), "lgt"));
			}
			return page(rows, p);
		}
		case "a/app/chg/checkinfo":
			return checkinfo(u, ok());
		case "a/app/trade/startchg":
			return startCharge(u, get(p, "stakeno"), get(p, "chargeAddress"));
		case "a/app/trade/monitor":
			return monitor(findTrade(u, get(p, "tradeno"), get(p, "stakeno")));
		case "a/app/trade/stopchg":
			return stopCharge(findTrade(u, get(p, "tradeno"), get(p, "stakeno")));
		case "a/app/trade/tradelist": {
			List<Object> rows = new ArrayList<Object>();
			for (Trade t : st.trades) {
				if (t.user == u) {
					rows.add(0, tradeData(t));
				}
			}
			return page(rows, p);
		}
		case "a/app/trade/tradedetail":
			for (Trade t : st.trades) {
				if (t.user == u && t.id.equals(get(p, "id"))) {
					return ok("data", tradeData(t));
				}
			}
			return fail("交易不存在");
		case "a/app/trade/paychg":
		case "a/app/trade/tradezero":
		case "a/app/chg/alipay":
		case "a/app/chg/wechat":
			return payTrade(path, u, p);
		case "a/app/chg/review": {
			Trade t = trade(u, get(p, "tradeno"));
			String r = get(p, "review");
			if (t == null) {
				return fail("交易不存在");
			}
			if (!r.equals("0") && !r.equals("1")) {
				return fail("评价参数错误");
			}
			t.review = r;
			return ok("message", "评价成功");
		}
		case "a/app/trade/unlock":
			return unlock(get(p, "stakeno"));
		case "a/app/user/cardinfo": {
			List<Object> rows = new ArrayList<Object>();
			for (Card c : st.cards) {
				if (c.user == u) {
					rows.add(Json.obj("id", c.id, "cardno", c.cardno, "money", c.money));
				}
			}
			return page(rows, p);
		}
		case "a/app/usr/account/balance":
			return ok("amt", State.money(u.balance), "rate", String.valueOf(st.rate), "name", u.name, "uri", u.uri);
		case "a/app/usr/account/alipay":
			return topUp(u, p, "1");
		case "a/app/usr/account/wechat":
			return topUp(u, p, "2");
		case "a/app/usr/account/list": {
			List<Object> rows = new ArrayList<Object>();
			for (Deposit d : st.deposits) {
				if (d.user == u) {
					rows.add(0, Json.obj("id", d.id, "payno", d.payno, "rcvamt", State.money(d.rcvamt),
							"realamt", State.money(d.realamt), "createt", d.createt, "paystatus", d.paystatus));
				}
			}
			return page(rows, p);
		}
		case "a/app/usr/account/detail":
		case "a/app/usr/account/cancel":
		case "a/app/usr/account/del":
			return deposit(path, u, get(p, "id"));
		case "a/app/msg/list": {
			List<Object> rows = new ArrayList<Object>();
			for (Msg m : st.msgs) {
				if (m.user == u && !m.fetched) {
					m.fetched = true;
					rows.add(Json.obj("id", m.id, "content", m.content, "createtime", m.createtime));
				}
			}
			return ok("data", rows);
		}
		default:
			return null;
		}
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = Json.obj(kv);
		Map<String, Object> r = Json.obj("success", "true");
		r.putAll(m);
		return r;
	}

	private static Map<String, Object> fail(String message) {
		return Json.obj("success", "false", "message", message);
	}

	/** One page of rows: pageNo is 1-based, pageSize defaults to 10. */
	private static Map<String, Object> page(List<Object> rows, Map<String, String> p) {
		int no = num(get(p, "pageNo")) >= 1 ? (int) num(get(p, "pageNo")) : 1;
		int size = num(get(p, "pageSize")) >= 1 ? (int) num(get(p, "pageSize")) : 10;
		int from = Math.min(rows.size(), (no - 1) * size);
		return ok("rowCount", rows.size(), "data", new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + size))));
	}

	// ---- users ----

	private Object login(Map<String, String> p, HttpExchange ex, boolean withCheckinfo) {
		User u = st.user(get(p, "username"));
		if (u == null || !u.pwd.equals(get(p, "password"))) {
			return fail("用户名或密码错误");
		}
		startSession(ex, u);
		Map<String, Object> r = ok("data", Json.obj("id", u.id, "loginName", u.mobile, "name", u.name));
		return withCheckinfo ? checkinfo(u, r) : r;
	}

	private Object modiItem(User u, Map<String, String> p) {
		String field = null;
		for (String f : new String[] { "addr", "certNo", "qqNo", "email" }) {
			if (p.containsKey(f)) {
				if (field != null) {
					return fail("一次只能修改一项");
				}
				field = f;
			}
		}
		if (field == null) {
			return fail("参数错误");
		}
		String v = get(p, field);
		if (v.isEmpty()) {
			return fail("内容不能为空");
		}
		if (field.equals("addr")) {
			u.addr = v;
		} else if (field.equals("certNo")) {
			u.certNo = v;
		} else if (field.equals("qqNo")) {
			u.qqNo = v;
		} else {
			u.email = v;
		}
		return ok("message", "修改成功");
	}

	private Object uploadPhoto(User u, Map<String, String> p) {
		String name = get(p, "picName");
		if (!name.matches("[0-9A-Za-z_-]+\\.jpg")) {
			return fail("图片名称错误");
		}
		byte[] jpeg;
		try {
			jpeg = Base64.getMimeDecoder().decode(get(p, "picStr"));
		} catch (IllegalArgumentException e) {
			return fail("图片数据错误");
		}
		if (jpeg.length == 0) {
			return fail("图片数据为空");
		}
		u.uri = "img/avatar/" + u.id + "/" + name;
		files.put(u.uri, jpeg);
		return ok("message", "上传成功");
	}

	private Object sendCode(String mobile) {
		if (!mobile.matches("1\\d{10}")) {
			return fail("手机号码格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		st.codes.put(mobile, code);
		System.out.println("[stand-in server] verify code for " + mobile + ": " + code);
		return ok("message", "验证码已发送");
	}

	private Object register(Map<String, String> p, HttpExchange ex, boolean isNew) {
		String mobile = get(p, "mobile");
		User u = st.user(mobile);
		if (isNew && u != null) {
			return fail("该手机号已注册");
		}
		if (!isNew && u == null) {
			return fail("该手机号未注册");
		}
		String code = st.codes.get(mobile);
		if (code == null || !code.equals(get(p, "code"))) {
			return fail("验证码错误");
		}
		if (get(p, "pwd").isEmpty()) {
			return fail("密码不能为空");
		}
		st.codes.remove(mobile);
		if (isNew) {
			u = new User();
			u.id = String.valueOf(st.users.size() + 1);
			u.mobile = mobile;
			u.name = get(p, "name");
			u.email = u.addr = u.certNo = u.qqNo = u.uri = "";
			st.users.add(u);
		}
		u.pwd = get(p, "pwd");
		startSession(ex, u);
		return ok("message", isNew ? "注册成功" : "密码已重置", "data", Json.obj("id", u.id, "loginName", u.mobile));
	}

	// ---- stations ----

	private static String stationImg(Station s) {
		return "img/station/" + s.id + ".png";
	}

	private static String stakeImg(Stake k) {
		return "img/stake/" + k.stakeno + ".png";
	}

	private Map<String, Object> stationRow(Station s, String lonKey) {
		return Json.obj("id", s.id, "stano", s.stano, "img", stationImg(s), "name", s.name, "addr", s.addr,
				"lat", s.lat, lonKey, s.lon, "totalnum", s.stakes.size(), "freenum", s.count(null, "99", null),
				"ordernum", s.count(null, null, "1"));
	}

	private Object stations(String path, Map<String, String> p) {
		String orgno = get(p, "orgno");
		String name = get(p, "name");
		List<Object> rows = new ArrayList<Object>();
		for (Station s : st.stations) {
			if ((orgno.isEmpty() || s.orgno.equals(orgno)) && s.name.contains(name)) {
				rows.add(stationRow(s, path.endsWith("stations") ? "lon" : "lgt"));
			}
		}
		return path.endsWith("list") ? page(rows, p) : ok("data", rows);
	}

	private Object stationDetail(User u, String sid) {
		Station s = st.station(sid);
		if (s == null) {
			return Json.obj("success", "false", "message", "充电站不存在", "fav", "false", "status", Json.obj(),
					"data", new ArrayList<Object>());
		}
		List<Object> rows = new ArrayList<Object>();
		for (Stake k : s.stakes) {
			rows.add(stakeData(k));
		}
		return ok("fav", String.valueOf(u != null && u.favs.contains(s.id)),
				"status", Json.obj("total", s.stakes.size(), "kfree", s.count("1", "99", null),
						"ktotal", s.count("1", null, null), "mfree", s.count("2", "99", null),
						"mtotal", s.count("2", null, null), "korder", s.count("1", null, "1"),
						"morder", s.count("2", null, "1")),
				"data", rows);
	}

	private Map<String, Object> stakeData(Stake k) {
		Station s = k.station;
		boolean quick = "1".equals(k.type);
		return Json.obj("id", k.id, "stakeno", k.stakeno, "name", k.name, "img", stakeImg(k),
				"stakeaddr", s.name + k.name, "sname", s.name, "saddr", s.addr, "otime", s.otime,
				"model", quick ? "直流快充 60kW" : "交流慢充 7kW", "ftype", quick ? "国标直流" : "国标交流",
				"mobile", s.phone, "isfree", k.isfree, "type", k.type, "order", k.order,
				"praise", String.valueOf(k.praise));
	}

	// ---- charging ----

	/** Adds the charge state: "20"/"21" open trade, "30" unpaid finished trade, "10" none. */
	private Map<String, Object> checkinfo(User u, Map<String, Object> r) {
		Trade open = st.openTrade(u);
		Trade unpaid = null;
		for (Trade t : st.trades) {
			if (t.user == u && !t.open() && "01".equals(t.ispay)) {
				unpaid = t;
			}
		}
		r.put("type", open != null ? (open.polls > 1 ? "20" : "21") : unpaid != null ? "30" : "10");
		r.put("stakeno", open != null ? open.stakeno : "");
		r.put("tradeno", open != null ? open.tradeno : "");
		r.put("tradeid", open == null && unpaid != null ? unpaid.id : "");
		return r;
	}

	private Trade trade(User u, String tradeno) {
		for (Trade t : st.trades) {
			if (t.user == u && t.tradeno.equals(tradeno)) {
				return t;
			}
		}
		return null;
	}

	/** By trade number; else the newest trade on the stake; else the open trade. */
	private Trade findTrade(User u, String tradeno, String stakeno) {
		if (!tradeno.isEmpty()) {
			return trade(u, tradeno);
		}
		for (int i = st.trades.size() - 1; i >= 0; i--) {
			Trade t = st.trades.get(i);
			if (t.user == u && (stakeno.isEmpty() ? t.open() : t.stakeno.equals(stakeno))) {
				return t;
			}
		}
		return null;
	}

	private Map<String, Object> tradeData(Trade t) {
		double amt = t.open() ? t.power * st.price : t.rcvamt;
		return Json.obj("id", t.id, "tradeno", t.tradeno, "stakeno", t.stakeno, "addr", t.addr, "cardno", t.cardno,
				"starttime", t.starttime, "endtime", t.endtime, "power", State.money(t.power),
				"rcvamt", State.money(amt), "ispay", t.ispay, "review", t.review);
	}

	private Object startCharge(User u, String stakeno, String address) {
		if (st.openTrade(u) != null) {
			return fail("您有正在进行的充电，请先结束");
		}
		Stake k = st.stakes.get(stakeno);
		if (k == null) {
			return fail("充电桩不存在");
		}
		if (!"99".equals(k.isfree)) {
			return fail("0".equals(k.isfree) ? "充电桩正在使用中" : "1".equals(k.isfree) ? "充电桩故障" : "充电桩不可用");
		}
		Trade t = new Trade();
		t.id = String.valueOf(st.next());
		t.tradeno = st.number();
		t.user = u;
		t.stakeno = stakeno;
		t.addr = address.isEmpty() ? k.station.name + k.name : address;
		t.starttime = State.now();
		st.trades.add(t);
		k.isfree = "0";
		return ok("data", Json.obj("tradeno", t.tradeno, "stakeno", t.stakeno, "addr", t.addr, "time", t.starttime,
				"usr", u.name.isEmpty() ? u.mobile : u.name));
	}

	/** First poll: plugged and ready; every later poll charges 0.5 kWh more. */
	private Object monitor(Trade t) {
		if (t == null) {
			return fail("交易不存在");
		}
		if ("02".equals(t.ispay)) {
			return ok("type", "03", "data", Json.obj("tradeno", t.tradeno, "stakeno", t.stakeno, "addr", t.addr,
					"time", t.endtime));
		}
		if (!t.open()) {
			return ok("type", "01", "data", tradeData(t));
		}
		t.polls++;
		boolean charging = t.polls > 1;
		if (charging) {
			t.power += 0.5;
		}
		boolean quick = "1".equals(st.stakes.get(t.stakeno).type);
		return ok("type", "02", "data", Json.obj("tradeno", t.tradeno, "stakeno", t.stakeno,
				"vol", quick ? "380.00" : "220.00", "cur", charging ? (quick ? "60.00" : "32.00") : "0.00",
				"power", State.money(t.power), "amt", State.money(t.power * st.price), "conn", "1",
				"ws", charging ? "3" : "2"));
	}

	private Object stopCharge(Trade t) {
		if (t == null) {
			return fail("交易不存在");
		}
		if ("02".equals(t.ispay)) {
			return fail("该交易已取消");
		}
		if (t.open()) {
			t.endtime = State.now();
			t.rcvamt = Math.round(t.power * st.price * 100) / 100.0;
			st.stakes.get(t.stakeno).isfree = "99";
		}
		return ok("data", tradeData(t));
	}

	private Object payTrade(String path, User u, Map<String, String> p) {
		Trade t = trade(u, get(p, "tradeno"));
		if (t == null) {
			return fail("交易不存在");
		}
		if (t.open()) {
			return fail("充电尚未结束");
		}
		if (!"01".equals(t.ispay)) {
			return fail("99".equals(t.ispay) ? "该交易已支付" : "该交易已取消");
		}
		if (path.endsWith("paychg")) {
			if (u.balance + 0.001 < t.rcvamt) {
				return fail("余额不足，请先充值");
			}
			u.balance = Math.round((u.balance - t.rcvamt) * 100) / 100.0;
			t.ispay = "99";
			return ok("message", "支付成功");
		}
		if (path.endsWith("tradezero")) {
			if (t.rcvamt != 0) {
				return fail("交易金额不为零");
			}
			t.ispay = "99";
			return ok("message", "结算成功");
		}
		if (!(Math.abs(num(get(p, "money")) - t.rcvamt) < 0.005)) {
			return fail("支付金额与账单不符");
		}
		return ok("data", path.endsWith("alipay") ? alipayOrder(t.tradeno, "充电费用", t.rcvamt) : wechatOrder());
	}

	private Object unlock(String stakeno) {
		if (stakeno.isEmpty()) {
			return ok("message", "无需解锁");
		}
		Stake k = st.stakes.get(stakeno);
		if (k == null) {
			return fail("充电桩不存在");
		}
		for (Trade t : st.trades) {
			if (t.open() && t.stakeno.equals(stakeno)) {
				return fail("充电桩正在充电，不能解锁");
			}
		}
		k.isfree = "99";
		return ok("message", "已解锁");
	}

	// ---- payments ----

	/** An Alipay order-info string; sign is a SHA-256 of the rest (the stand-in holds no RSA key). */
	private String alipayOrder(String no, String subject, double fee) {
		String s = "partner=\"" + st.partner + "\"&seller_id=\"" + st.partner + "\"&out_trade_no=\"" + no
				+ "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\"" + State.money(fee)
				+ "\"&notify_url=\"http://127.0.0.1:" + getPort() + "/f/app/pay/notify\""
				+ "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
		try {
			StringBuilder sign = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sign.append(String.format("%02x", b));
			}
			return s + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Map<String, Object> wechatOrder() {
		return Json.obj("appid", st.appid, "mchid", st.mchid, "prepayid", "wx" + st.number());
	}

	/** A top-up order: a new one from amt, or the unpaid one named by payno. Stays unpaid ("01"). */
	private Object topUp(User u, Map<String, String> p, String paytype) {
		String payno = get(p, "payno");
		Deposit d = null;
		if (!payno.isEmpty()) {
			for (Deposit x : st.deposits) {
				if (x.user == u && x.payno.equals(payno)) {
					d = x;
				}
			}
			if (d == null || !"01".equals(d.paystatus)) {
				Map<String, Object> r = fail(d == null ? "订单不存在" : "该订单已支付或已取消");
				r.put("payno", payno);
				return r;
			}
		} else {
			double amt = num(get(p, "amt"));
			if (!(amt >= 0.01)) {
				Map<String, Object> r = fail("请输入正确的充值金额");
				r.put("payno", "");
				return r;
			}
			d = new Deposit();
			d.id = String.valueOf(st.next());
			d.user = u;
			d.payno = st.number();
			d.rcvamt = Math.round(amt * 100) / 100.0;
			d.realamt = Math.round(d.rcvamt * st.rate * 100) / 100.0;
			d.createt = State.now();
			st.deposits.add(d);
		}
		d.paytype = paytype;
		return ok("payno", d.payno, "data", "1".equals(paytype) ? alipayOrder(d.payno, "账户充值", d.realamt) : wechatOrder());
	}

	private Object deposit(String path, User u, String id) {
		Deposit d = null;
		for (Deposit x : st.deposits) {
			if (x.user == u && x.id.equals(id)) {
				d = x;
			}
		}
		if (d == null) {
			return fail("订单不存在");
		}
		if (path.endsWith("cancel")) {
			if (!"01".equals(d.paystatus)) {
				return fail("只能取消未支付的订单");
			}
			d.paystatus = "02";
			return ok("message", "订单已取消");
		}
		if (path.endsWith("del")) {
			if (!"02".equals(d.paystatus)) {
				return fail("只能删除已取消的订单");
			}
			st.deposits.remove(d);
			return ok("message", "订单已删除");
		}
		boolean paid = "99".equals(d.paystatus);
		return ok("data", Json.obj("id", d.id, "payno", d.payno, "paystatus", d.paystatus,
				"rcvamt", State.money(d.rcvamt), "realamt", State.money(d.realamt), "createt", d.createt,
				"donet", d.donet, "typecode", paid ? d.typecode : "", "paytype", paid ? d.paytype : ""));
	}

	// ---- images ----

	/** A valid 8x8 PNG of one solid colour. */
	private static byte[] png(int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < 8; y++) {
				z.write(0);
				for (int x = 0; x < 8; x++) {
					z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(out, "IHDR", new byte[] { 0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
