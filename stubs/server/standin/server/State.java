// Stand-in for the backend's database: in-memory state, loaded fresh from seed.txt at each start.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class State {

	static final class User {
		String id, mobile, pwd, name, email, addr, certNo, qqNo, uri;
		double balance;
		final List<String> favs = new ArrayList<String>();
	}

	static final class Station {
		String id, orgno, stano, name, addr, lat, lon, phone, otime;
		final List<Stake> stakes = new ArrayList<Stake>();

		int count(String type, String isfree, String order) {
			int n = 0;
			for (Stake k : stakes) {
				if ((type == null || type.equals(k.type)) && (isfree == null || isfree.equals(k.isfree))
						&& (order == null || order.equals(k.order))) {
					n++;
				}
			}
			return n;
		}
	}

	static final class Stake {
		String id, stakeno, name, type, isfree, order;
		int praise;
		Station station;
	}

	static final class Trade {
		String id, tradeno, stakeno, addr, cardno = "", starttime, endtime = "", ispay = "01", review = "";
		double power, rcvamt;
		int polls;
		User user;

		boolean open() {
			return endtime.isEmpty();
		}
	}

	static final class Deposit {
		String id, payno, createt, donet = "", paystatus = "01", typecode = "1", paytype = "";
		double rcvamt, realamt;
		User user;
	}

	static final class Card {
		String id, cardno, money;
		User user;
	}

	static final class Msg {
		String id, content, createtime;
		User user;
		boolean fetched;
	}

	double price = 1.0, rate = 1.0;
	int versionCode;
	String versionName = "", apkPath = "", partner = "", appid = "", mchid = "";
	final Map<String, String> cities = new LinkedHashMap<String, String>();
	final List<User> users = new ArrayList<User>();
	final List<Station> stations = new ArrayList<Station>();
	final Map<String, Stake> stakes = new HashMap<String, Stake>();
	final List<Trade> trades = new ArrayList<Trade>();
	final List<Deposit> deposits = new ArrayList<Deposit>();
	final List<Card> cards = new ArrayList<Card>();
	final List<Msg> msgs = new ArrayList<Msg>();
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, String> aliases = new HashMap<String, String>();
	private int seq;

	/** Next value of the one counter behind all generated ids and numbers. */
	int next() {
		return ++seq;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A 18-digit number: the current time plus 4 digits of the counter. */
	String number() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", next() % 10000);
	}

	static String money(double v) {
		return String.format(java.util.Locale.ROOT, "%.2f", v);
	}

	User user(String mobile) {
		for (User u : users) {
			if (u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	Station station(String id) {
		for (Station s : stations) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	Trade openTrade(User u) {
		for (Trade t : trades) {
			if (t.user == u && t.open()) {
				return t;
			}
		}
		return null;
	}

	/** Reads the seed: lines of fields split by '|'; '#' starts a comment line. */
	static State load() {
		State st = new State();
		InputStream in = State.class.getResourceAsStream("seed.txt");
		if (in == null) {
			throw new IllegalStateException("seed.txt not on the class path");
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					st.row(line.split("\\|", -1));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return st;
	}

	private void row(String[] f) {
		String kind = f[0];
		if ("price".equals(kind)) {
			price = Double.parseDouble(f[1]);
		} else if ("rate".equals(kind)) {
			rate = Double.parseDouble(f[1]);
		} else if ("version".equals(kind)) {
			versionCode = Integer.parseInt(f[1]);
			versionName = f[2];
			apkPath = f[3];
		} else if ("pay".equals(kind)) {
			partner = f[1];
			appid = f[2];
			mchid = f[3];
		} else if ("city".equals(kind)) {
			cities.put(f[1], f[2]);
		} else if ("user".equals(kind)) {
			User u = new User();
			u.id = f[1];
			u.mobile = f[2];
			u.pwd = f[3];
			u.name = f[4];
			u.balance = Double.parseDouble(f[5]);
			u.email = f[6];
			u.addr = f[7];
			u.certNo = f[8];
			u.qqNo = f[9];
			u.uri = f[10];
			users.add(u);
		} else if ("station".equals(kind)) {
			if (!cities.containsKey(f[2])) {
				throw new IllegalStateException("unknown city " + f[2]);
			}
			Station s = new Station();
			s.id = f[1];
			s.orgno = f[2];
			s.stano = f[3];
			s.name = f[4];
			s.addr = f[5];
			s.lat = f[6];
			s.lon = f[7];
			s.phone = f[8];
			s.otime = f[9];
			stations.add(s);
		} else if ("stake".equals(kind)) {
			Stake k = new Stake();
			k.station = station(f[1]);
			k.stakeno = f[2];
			if (k.stakeno.length() != 16) {
				throw new IllegalStateException("stake number not 16 characters: " + k.stakeno);
			}
			k.id = String.valueOf(next());
			k.name = f[3];
			k.type = f[4];
			k.isfree = f[5];
			k.order = f[6];
			k.praise = Integer.parseInt(f[7]);
			k.station.stakes.add(k);
			stakes.put(k.stakeno, k);
		} else if ("card".equals(kind)) {
			Card c = new Card();
			c.id = String.valueOf(next());
			c.user = user(f[1]);
			c.cardno = f[2];
			c.money = f[3];
			cards.add(c);
		} else if ("trade".equals(kind)) {
			Trade t = new Trade();
			t.id = String.valueOf(next());
			t.user = user(f[1]);
			t.stakeno = f[2];
			Stake k = stakes.get(t.stakeno);
			t.addr = k.station.name + k.name;
			t.cardno = f[3];
			t.starttime = f[4];
			t.endtime = f[5];
			t.tradeno = t.starttime.replaceAll("[^0-9]", "") + String.format("%04d", next());
			t.power = Double.parseDouble(f[6]);
			t.rcvamt = Math.round(t.power * price * 100) / 100.0;
			t.ispay = f[7];
			t.review = f[8];
			trades.add(t);
		} else if ("deposit".equals(kind)) {
			Deposit d = new Deposit();
			d.id = String.valueOf(next());
			d.user = user(f[1]);
			d.payno = f[2];
			d.rcvamt = Double.parseDouble(f[3]);
			d.realamt = Double.parseDouble(f[4]);
			d.createt = f[5];
			d.donet = f[6];
			d.paystatus = f[7];
			d.typecode = f[8];
			d.paytype = f[9];
			deposits.add(d);
		} else if ("msg".equals(kind)) {
			addMsg(user(f[1]), f[2], f[3]);
		} else if ("fav".equals(kind)) {
			user(f[1]).favs.add(f[2]);
		} else {
			throw new IllegalStateException("unknown seed line: " + kind);
		}
	}

	void addMsg(User u, String content, String time) {
		Msg m = new Msg();
		m.id = String.valueOf(next());
		m.user = u;
		m.content = content;
		m.createtime = time;
		msgs.add(m);
	}
}
