/*
 * Stand-in for the rccRed app's servers, for running and testing here (the real ones can't be had):
 * the message, directory and registration service (port 20001: /rccRest/..., /fileservice/...),
 * staff photos (port 80: /staffphoto/110/<id>.jpeg) and the four RSS feeds (https, port 443).
 * Every reply is worked out from the request, the state kept here and the small data file
 * stubs/data.txt (staff directory, corporate groups, company news, feed items).
 * Users, groups and messages live in memory (each start begins again from the data file); uploaded
 * images and their thumbnails are files under <state>/ImageStore and <state>/thumbnails.
 * An activation SMS, which the real server sends to a phone, is printed to stdout and kept for callers.
 * The https certificate for the feed host is made with keytool next to the trust store that the
 * app's JVM is given (-Djavax.net.ssl.trustStore, default target/stub/truststore.jks, password changeit).
 *
 * Run:   java stubs/src/rccstub/StubServer.java [--state DIR] [--data FILE] [--key KEY]
 *        (defaults target/stub, stubs/data.txt, KEY_CHANGEME_END; the last two also as -Dstub.data, -Dstub.key)
 * Tests: StubServer server = StubServer.start(stateDir); server.activationCode(userId); server.stop();
 */
package rccstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
	public static final String SMS_PREFIX = "rccRed activation code: ";
	static final String RSS_HOST = "hk.news.yahoo.com";
	static final String SAVE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss", RSS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	static final String STAFF_ID = "^[a-zA-Z]+[A-Za-z0-9-_.]*$", STAFF_ID_PREFIX = "cfs.";
	static final int MAX_DEVICES = 3; // device bindings an account may have had; reregdevice answers 4 beyond
	static final char[] PASS = "changeit".toCharArray();

	static class User {
		String id, pw, name = "", surname = "", chiname = "", desc = "", phone = "", email = "", staffNo = "", sup = "";
		boolean staff;
		String status = "none"; // none, pending, active or blocked
		String udid, newUdid, code, ver; // bound device, device waiting for activation, its code
		int devices;
	}

	static class Group {
		String id, name, nature, owner;
		boolean pub, corp;
		Map<String, Boolean> members = new LinkedHashMap<>(); // member -> notification on
	}

	static class Msg {
		String id, sender, receiver, content;
		int type; // 1 group, 2 private
		long time;
	}

	static class Delivery {
		String id, to;
		Msg msg;
		boolean done;
	}

	static class HttpStatus extends RuntimeException {
		final int code;
		HttpStatus(int code) { super(null, null, false, false); this.code = code; }
	}

	interface Route { void run(HttpExchange ex) throws Exception; }

	private static StubServer running;

	private final Path images, thumbs;
	private final byte[] key;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Map<String, Msg> msgs = new HashMap<>();
	private final Map<String, Delivery> deliveries = new LinkedHashMap<>();
	private final Map<String, String> sms = new HashMap<>();
	private final List<String[]> news = new ArrayList<>(), feeds = new ArrayList<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		String state = "target/stub";
		for (int i = 0; i < args.length; i += 2) {
			String value = i + 1 < args.length ? args[i + 1] : null;
			if (args[i].equals("--state") && value != null) state = value;
			else if (args[i].equals("--data") && value != null) System.setProperty("stub.data", value);
			else if (args[i].equals("--key") && value != null) System.setProperty("stub.key", value);
			else {
				System.err.println("usage: java stubs/src/rccstub/StubServer.java [--state DIR] [--data FILE] [--key KEY]");
				System.exit(2);
			}
		}
		start(Path.of(state));
	}

	/** Starts the servers (stopping one already running in this JVM) with a fresh state from the data file. */
	public static synchronized StubServer start(Path stateDir) throws Exception {
		if (running != null) running.stop();
		running = new StubServer(stateDir);
		return running;
	}

	public void stop() {
		for (HttpServer s : servers) s.stop(0);
		pool.shutdownNow();
		synchronized (StubServer.class) {
			if (running == this) running = null;
		}
	}

	/** The last activation code sent by "SMS" to this user, as the phone would show it after the prefix. */
	public synchronized String activationCode(String userId) {
		return sms.get(userId.toLowerCase(Locale.ROOT));
	}

	private StubServer(Path stateDir) throws Exception {
		images = Files.createDirectories(stateDir.resolve("ImageStore"));
		thumbs = Files.createDirectories(stateDir.resolve("thumbnails"));
		key = System.getProperty("stub.key", "KEY_CHANGEME_END").getBytes(UTF_8);
		System.setProperty("java.awt.headless", "true");
		load(Path.of(System.getProperty("stub.data", "stubs/data.txt")));
		InetAddress local = InetAddress.getLoopbackAddress();
		HttpServer api = HttpServer.create(new InetSocketAddress(local, 20001), 0);
		api.createContext("/rccRest/", guard(this::rccRest));
		api.createContext("/fileservice/", guard(this::files));
		HttpServer photos = HttpServer.create(new InetSocketAddress(local, 80), 0);
		photos.createContext("/staffphoto/", guard(this::photo));
		HttpsServer rss = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		rss.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		rss.createContext("/rss/", guard(this::rss));
		for (HttpServer s : List.of(api, photos, rss)) {
			s.setExecutor(pool);
			s.start();
			servers.add(s);
		}
		System.out.println("rccRed stand-in server on 127.0.0.1 ports 20001, 80, 443 (https); state " + stateDir.toAbsolutePath());
	}

	private void load(Path data) throws IOException {
		for (String line : Files.readAllLines(data, UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] r = line.split("\\|", -1);
			switch (r[0]) {
				case "staff": {
					User u = new User();
					u.staff = true;
					u.id = r[1].toLowerCase(Locale.ROOT);
					u.pw = r[2]; u.name = r[3]; u.surname = r[4]; u.chiname = r[5]; u.desc = r[6];
					u.phone = r[7]; u.email = r[8]; u.staffNo = r[9]; u.sup = r[10].toLowerCase(Locale.ROOT);
					users.put(u.id, u);
					break;
				}
				case "group": {
					Group g = new Group();
					g.id = r[1].toLowerCase(Locale.ROOT); g.name = r[2]; g.nature = r[3]; g.owner = r[4]; g.corp = true;
					for (String m : r[5].split(",")) g.members.put(m.trim().toLowerCase(Locale.ROOT), true);
					groups.put(g.id, g);
					break;
				}
				case "account": { // a staff account already registered and active on a device
					User u = users.get(r[1].toLowerCase(Locale.ROOT));
					u.status = "active"; u.udid = r[2]; u.devices = 1;
					break;
				}
				case "news": news.add(r); break;
				case "rss": feeds.add(r); break;
				default: throw new IOException("unknown record in " + data + ": " + line);
			}
		}
	}

	private HttpHandler guard(Route route) {
		return ex -> {
			try {
				synchronized (this) {
					route.run(ex);
				}
			} catch (HttpStatus e) {
				status(ex, e.code);
			} catch (Exception e) {
				e.printStackTrace();
				status(ex, 500);
			} finally {
				ex.close();
			}
		};
	}

	// ---- /rccRest: every call but timeStamp and updateStatus carries data=Base64(AES(fields)) in the raw query

	private void rccRest(HttpExchange ex) throws Exception {
		String op = ex.getRequestURI().getPath().substring("/rccRest/".length());
		String query = ex.getRequestURI().getRawQuery();
		String data = query != null && query.startsWith("data=") ? query.substring(5) : "";
		if (op.equals("timeStamp")) {
			xml(ex, el("long", now()));
			return;
		}
		if (op.equals("updateStatus")) { // plain "id;id;...;"
			for (String id : data.split(";")) {
				Delivery d = deliveries.get(id.trim().toLowerCase(Locale.ROOT));
				if (d != null) d.done = true;
			}
			xml(ex, el("boolean", true));
			return;
		}
		String plain = decrypt(data, key);
		if (plain == null) throw new HttpStatus(400);
		String out;
		switch (op) {
			case "userlogin": out = login(fields(plain, "*un", "pw", "device")); break;
			case "reregdevice": out = reregister(fields(plain, "id", "deviceid", "token")); break;
			case "register": out = register(fields(plain, "isStaff", "pw", "*name", "*surname", "tel", "*email", "devicetoken", "udid")); break;
			case "registerstaff": out = registerStaff(fields(plain, "isStaff", "un", "*pw", "devicetoken", "udid")); break;
			case "activate": out = activate(fields(plain, "*code", "userid")); break;
			case "version": out = version(fields(plain, "ver", "id")); break;
			case "Message": out = message(fields(plain, "id", "*content", "receiver", "sender", "type")); break;
			case "mymessage": {
				String[] f = fields(plain, "id", "udid", "timestamp", "lastretrival");
				out = messages(f[0], f[1], null);
				break;
			}
			case "mymessageByGroup": {
				String[] f = fields(plain, "id", "udid", "timestamp", "groupID");
				out = messages(f[0], f[1], f[3].toLowerCase(Locale.ROOT));
				break;
			}
			case "addresslist": {
				String[] f = fields(plain, "*name", "username");
				out = search(f[0], f[1], null);
				break;
			}
			case "contactlist": {
				String[] f = fields(plain, "*name", "username", "group");
				out = search(f[0], f[1], group(f[2]));
				break;
			}
			case "shortInfo": out = list("ArrayOfsearchResultObj", result(known(user(fields(plain, "id")[0])))); break;
			case "groupmember": out = groupMembers(group(fields(plain, "id")[0])); break;
			case "newinfo": out = newInfo(fields(plain, "id", "supid")); break;
			case "alldefault": out = allDefault(known(user(fields(plain, "id")[0]))); break;
			case "defaultGroup": out = defaultGroups(known(user(fields(plain, "id")[0]))); break;
			case "groupdetails": out = groupDetails(fields(plain, "id", "myid")); break;
			case "creategroup": out = createGroup(fields(plain, "id", "*groupname", "*groupnature", "groupadmin", "public")); break;
			case "addmember": out = addMember(fields(plain, "id", "groupid")); break;
			case "delmember": out = delMember(fields(plain, "id", "groupid")); break;
			case "updateGroupPref": out = groupPref(fields(plain, "id", "un", "notify")); break;
			case "blockuser": out = administer(fields(plain, "id", "supid"), true); break;
			case "resetuser": out = administer(fields(plain, "id", "supid"), false); break;
			case "getNews": out = news(known(user(fields(plain, "id")[0]))); break;
			default: throw new HttpStatus(404);
		}
		xml(ex, out);
	}

	/** Splits "k1=v1&k2=v2..." by the known key order; a key marked * is free text that may hold & and =. */
	static String[] fields(String plain, String... keys) {
		StringBuilder re = new StringBuilder("^");
		for (int i = 0; i < keys.length; i++) {
			boolean free = keys[i].startsWith("*");
			re.append(i == 0 ? "" : "&").append(Pattern.quote(keys[i].replace("*", ""))).append('=').append(free ? "(.*)" : "([^&]*)");
		}
		Matcher m = Pattern.compile(re.append('$').toString(), Pattern.DOTALL).matcher(plain);
		if (!m.matches()) throw new HttpStatus(400);
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) values[i] = m.group(i + 1);
		return values;
	}

	// ---- registration, activation, login

	private String login(String[] f) {
		User u = user(f[0]);
		int r;
		if (u == null) r = f[0].matches(STAFF_ID) ? 3 : 1;
		else if (!u.status.equals("active") || !u.pw.equals(decrypt(f[1], key))) r = 1;
		else r = u.udid.equals(f[2]) ? 0 : 2;
		return el("int", r);
	}

	private String reregister(String[] f) {
		User u = user(f[0]);
		if (u == null || !u.status.equals("active")) return el("int", 1);
		if (u.devices >= MAX_DEVICES) return el("int", 4);
		u.newUdid = f[1];
		sendCode(u);
		return el("int", 0);
	}

	private String register(String[] f) {
		String tel = f[4], pw = decrypt(f[1], key);
		if (!tel.matches("[0-9]{8,11}") || pw == null) return el("int", 3);
		User u = user(tel);
		if (u != null && !u.status.equals("none") && !u.status.equals("pending")) return el("int", 2);
		if (boundElsewhere(f[7], tel)) return el("int", 1);
		if (u != null && u.devices >= MAX_DEVICES) return el("int", 4);
		if (u == null) {
			u = new User();
			u.id = tel;
			users.put(tel, u);
		}
		u.pw = pw; u.name = f[2]; u.surname = f[3]; u.phone = tel; u.email = f[5];
		u.status = "pending";
		u.newUdid = f[7];
		sendCode(u);
		return el("int", 0);
	}

	private String registerStaff(String[] f) {
		User u = user(f[1]);
		if (u == null || !u.staff || !u.pw.equals(f[2]) || u.status.equals("blocked")) return el("int", 3);
		if (u.status.equals("active")) return el("int", 2);
		if (boundElsewhere(f[4], u.id)) return el("int", 1);
		if (u.devices >= MAX_DEVICES) return el("int", 4);
		u.status = "pending";
		u.newUdid = f[4];
		sendCode(u);
		return el("int", 0);
	}

	private boolean boundElsewhere(String udid, String id) {
		return users.values().stream().anyMatch(o -> !o.id.equals(id) && o.status.equals("active") && udid.equals(o.udid));
	}

	private void sendCode(User u) {
		u.code = String.format("%04d", random.nextInt(10000));
		sms.put(u.id, u.code);
		System.out.println("SMS to " + u.phone + ": " + SMS_PREFIX + u.code);
	}

	private String activate(String[] f) {
		User u = user(f[1]);
		boolean ok = u != null && u.code != null && u.code.equals(f[0]) && u.newUdid != null && !u.status.equals("blocked");
		if (ok) {
			u.udid = u.newUdid;
			u.newUdid = null;
			u.code = null;
			u.status = "active";
			u.devices++;
		}
		return el("boolean", ok);
	}

	private String version(String[] f) {
		User u = user(f[1]);
		if (u != null) u.ver = f[0];
		return el("boolean", u != null);
	}

	private String administer(String[] f, boolean block) {
		User u = user(f[0]);
		boolean ok = u != null && supervises(f[1], u);
		if (ok && block) u.status = "blocked";
		if (ok && !block) { // registration and device binding dropped: the user registers and activates again
			u.status = "none";
			u.udid = u.newUdid = u.code = null;
		}
		return el("boolean", ok);
	}

	/** True if supId is the user's supervisor or above in the supervisor chain. */
	private boolean supervises(String supId, User u) {
		for (int i = 0; u != null && !u.sup.isEmpty() && i < 50; i++, u = user(u.sup))
			if (u.sup.equals(supId)) return true;
		return false;
	}

	// ---- messages

	private String message(String[] f) {
		Msg m = msgs.get(f[0]);
		if (m == null) { // a retry with the same client id gets the first answer
			User sender = user(f[3]);
			String receiver = f[2].toLowerCase(Locale.ROOT);
			int type = f[4].matches("[12]") ? Integer.parseInt(f[4]) : 0;
			List<String> to = new ArrayList<>();
			Group g = groups.get(receiver);
			if (sender == null || !sender.status.equals("active") || receiver.contains("broadcast")) return el("long", -1);
			if (type == 1 && g != null && g.members.containsKey(sender.id)) {
				for (String member : g.members.keySet()) if (!member.equals(sender.id)) to.add(member);
			} else if (type == 2 && users.containsKey(receiver)) to.add(receiver);
			else return el("long", -1);
			m = new Msg();
			m.id = f[0]; m.sender = sender.id; m.receiver = receiver; m.content = f[1]; m.type = type; m.time = now();
			msgs.put(m.id, m);
			for (String member : to) {
				Delivery d = new Delivery();
				d.id = UUID.randomUUID().toString();
				d.to = member;
				d.msg = m;
				deliveries.put(d.id, d);
			}
		}
		return el("long", m.time);
	}

	/** Unacknowledged deliveries to the user, oldest first, each body encrypted with the device's key. chat==null: all but muted groups. */
	private String messages(String id, String udid, String chat) throws GeneralSecurityException {
		User u = user(id);
		if (u == null || udid.length() < 15 || !udid.equals(u.udid)) return el("boolean", false);
		byte[] deviceKey = (udid.substring(udid.length() - 15) + "0").getBytes(UTF_8);
		StringBuilder sb = new StringBuilder();
		for (Delivery d : deliveries.values()) {
			Msg m = d.msg;
			if (d.done || !d.to.equals(u.id)) continue;
			Group g = m.type == 1 ? groups.get(m.receiver) : null;
			if (chat == null ? g != null && !g.members.getOrDefault(u.id, true) : !chat.equals(m.type == 1 ? m.receiver : m.sender)) continue;
			sb.append("<MessageObj>").append(el("MessageID", d.id)).append(el("SenderID", m.sender)).append(el("ReceiverID", m.receiver))
				.append(el("MessageContent", encrypt(m.content, deviceKey))).append(el("ReceivingTime", format(m.time, SAVE_FORMAT)))
				.append(el("MessageStatus", "undelivered")).append(el("SenderRefName", displayName(user(m.sender)))).append("</MessageObj>");
		}
		return list("ArrayOfMessageObj", sb);
	}

	// ---- directory and contacts

	private String search(String key, String me, Group notIn) {
		String k = key.trim().toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder();
		for (User u : users.values())
			if ((u.staff || u.status.equals("active")) && !u.id.equals(me) && (notIn == null || !notIn.members.containsKey(u.id))
					&& matches(k, u.id, u.name, u.surname, u.chiname, u.desc))
				sb.append(result(u));
		if (notIn == null)
			for (Group g : groups.values())
				if ((g.pub || g.members.containsKey(me)) && matches(k, g.name, g.nature)) sb.append(result(g));
		return list("ArrayOfsearchResultObj", sb);
	}

	private static boolean matches(String key, String... texts) {
		for (String t : texts) if (t != null && t.toLowerCase(Locale.ROOT).contains(key)) return true;
		return false;
	}

	private static String result(User u) {
		return "<searchResultObj>" + el("ID", u.id) + el("name", u.name) + el("lastname", u.surname) + el("chiname", u.chiname)
			+ el("description", u.desc) + el("type", u.staff ? "contact" : "customer") + "</searchResultObj>";
	}

	private static String result(Group g) {
		return "<searchResultObj>" + el("ID", g.id) + el("name", g.name) + el("lastname", "") + el("chiname", "")
			+ el("description", g.nature) + el("type", "group") + "</searchResultObj>";
	}

	private String groupMembers(Group g) {
		StringBuilder sb = new StringBuilder();
		for (String id : g.members.keySet()) if (users.containsKey(id)) sb.append(result(users.get(id)));
		return list("ArrayOfsearchResultObj", sb);
	}

	private String contact(User u, String viewer) {
		return "<DefaultContact>" + el("rcContactUsername", u.id) + el("rcContactName", u.name) + el("rcContactSurname", u.surname)
			+ el("rcContactChiName", u.chiname) + el("rcContactDescription", u.desc) + el("rcContactID", u.staffNo)
			+ el("rcContactPhone", u.phone) + el("rcContactEmail", u.email) + el("isRegistered", u.status.equals("active"))
			+ el("isBlockable", supervises(viewer, u)) + "</DefaultContact>";
	}

	private String newInfo(String[] f) {
		User u = user(f[0]); // an empty list tells the app there is no such account
		return list("ArrayOfDefaultContact", u == null ? "" : contact(u, f[1]));
	}

	/** The default contacts: the staff directory. */
	private String allDefault(User me) {
		StringBuilder sb = new StringBuilder();
		for (User u : users.values()) if (u.staff && u != me) sb.append(contact(u, me.id));
		return list("ArrayOfDefaultContact", sb);
	}

	// ---- groups

	private String groupXml(Group g, String me) {
		boolean member = g.members.containsKey(me);
		return "<DefaultGroup>" + el("GroupID", g.id) + el("GroupName", g.name) + el("GroupNature", g.nature) + el("GroupOwner", g.owner)
			+ el("GroupOpenToPublic", g.pub) + el("isCorpGroup", g.corp) + el("numOfMember", g.members.size())
			+ el("allowAdmin", g.owner.equals(me)) + el("allowRead", member) + el("allowWrite", member && !g.id.contains("broadcast"))
			+ el("allowCopy", member) + el("notificationIsOn", g.members.getOrDefault(me, true)) + "</DefaultGroup>";
	}

	private String defaultGroups(User me) {
		StringBuilder sb = new StringBuilder();
		for (Group g : groups.values()) if (g.members.containsKey(me.id)) sb.append(groupXml(g, me.id));
		return list("ArrayOfDefaultGroup", sb);
	}

	private String groupDetails(String[] f) {
		Group g = group(f[0]);
		String me = f[1].toLowerCase(Locale.ROOT);
		if (!g.pub && !g.members.containsKey(me)) throw new HttpStatus(404);
		return list("ArrayOfDefaultGroup", groupXml(g, me));
	}

	private String createGroup(String[] f) {
		String id = f[0].toLowerCase(Locale.ROOT);
		User admin = user(f[3]);
		Group g = groups.get(id);
		if (g != null) return el("boolean", admin != null && g.owner.equals(admin.id)); // the same request again
		boolean uuid;
		try {
			uuid = UUID.fromString(id).toString().equals(id);
		} catch (IllegalArgumentException e) {
			uuid = false;
		}
		if (!uuid || admin == null || !admin.status.equals("active") || f[1].isBlank()) return el("boolean", false);
		g = new Group();
		g.id = id; g.name = f[1]; g.nature = f[2]; g.owner = admin.id; g.pub = Boolean.parseBoolean(f[4]);
		groups.put(id, g);
		return el("boolean", true);
	}

	private String addMember(String[] f) {
		User u = user(f[0]);
		Group g = groups.get(f[1].toLowerCase(Locale.ROOT));
		if (u == null || g == null) return el("boolean", false);
		g.members.putIfAbsent(u.id, true);
		return el("boolean", true);
	}

	private String delMember(String[] f) {
		Group g = groups.get(f[1].toLowerCase(Locale.ROOT));
		if (g == null || g.corp) return el("boolean", false); // corporate groups keep their members
		g.members.remove(f[0].toLowerCase(Locale.ROOT));
		return el("boolean", true);
	}

	private String groupPref(String[] f) {
		Group g = groups.get(f[0].toLowerCase(Locale.ROOT));
		String member = f[1].toLowerCase(Locale.ROOT);
		if (g == null || !g.members.containsKey(member)) return el("boolean", false);
		g.members.put(member, Boolean.parseBoolean(f[2]));
		return el("boolean", true);
	}

	// ---- news

	private String news(User me) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String[] n : news)
			if (n[7].equals("all") || me.staff)
				sb.append("<NewsObj>").append(el("ID", n[1])).append(el("parentLevel", n[2])).append(el("childLevel", n[3]))
					.append(el("title", n[4])).append(el("author", n[5])).append(el("createDate", format(dataTime(n[6]), SAVE_FORMAT)))
					.append(el("content", n[8])).append("</NewsObj>");
		return list("ArrayOfNewsObj", sb);
	}

	private void rss(HttpExchange ex) throws Exception {
		String feed = ex.getRequestURI().getPath().substring("/rss/".length());
		List<String[]> items = new ArrayList<>();
		for (String[] r : feeds) if (r[1].equals(feed)) items.add(r);
		if (items.isEmpty()) throw new HttpStatus(404);
		items.sort((a, b) -> b[6].compareTo(a[6]));
		String link = "https://" + RSS_HOST + "/rss/" + feed;
		StringBuilder sb = new StringBuilder("<rss version=\"2.0\"><channel>").append(el("title", feed)).append(el("link", link))
			.append(el("description", feed + " news"));
		for (String[] r : items)
			sb.append("<item>").append(el("title", r[2])).append(el("description", r[3])).append(el("link", r[4]))
				.append("<source url=\"").append(esc(link)).append("\">").append(esc(r[5])).append("</source>")
				.append(el("pubDate", format(dataTime(r[6]), RSS_FORMAT))).append("</item>");
		xml(ex, sb.append("</channel></rss>").toString());
	}

	// ---- files: upload, images, thumbnails, staff photos

	private void files(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/"); // thumbnails//x is thumbnails/x
		if (path.equals("/fileservice/fileservice.aspx") && ex.getRequestMethod().equals("POST")) {
			upload(ex);
			return;
		}
		Matcher m = Pattern.compile("/fileservice/(ImageStore|thumbnails)/([^/]+)").matcher(path);
		if (!m.matches() || !ex.getRequestMethod().equals("GET")) throw new HttpStatus(404);
		Path file = (m.group(1).equals("ImageStore") ? images : thumbs).resolve(safeName(m.group(2)));
		if (!Files.isRegularFile(file)) throw new HttpStatus(404);
		send(ex, 200, "image/jpeg", Files.readAllBytes(file));
	}

	/** multipart/form-data with the image in field userfile: kept under ImageStore/, with a ~100px JPEG under thumbnails/. */
	private void upload(HttpExchange ex) throws Exception {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!b.find()) throw new HttpStatus(400);
		byte[] body = ex.getRequestBody().readAllBytes(), delim = ("--" + b.group(1)).getBytes(UTF_8);
		byte[] end = ("\r\n--" + b.group(1)).getBytes(UTF_8);
		for (int at = indexOf(body, delim, 0); at >= 0; ) {
			int head = at + delim.length, start = indexOf(body, "\r\n\r\n".getBytes(UTF_8), head) + 4, stop = start < 4 ? -1 : indexOf(body, end, start);
			if (stop < 0) break;
			String headers = new String(body, head, start - head, UTF_8);
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (headers.contains("name=\"userfile\"") && name.find()) {
				String file = safeName(name.group(1).replaceAll(".*[/\\\\]", ""));
				byte[] bytes = java.util.Arrays.copyOfRange(body, start, stop);
				BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
				if (src == null) throw new HttpStatus(415);
				Files.write(images.resolve(file), bytes);
				double scale = Math.min(1.0, 100.0 / Math.max(src.getWidth(), src.getHeight()));
				int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
				BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = thumb.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(src, 0, 0, w, h, null);
				g.dispose();
				ImageIO.write(thumb, "jpg", thumbs.resolve(file).toFile());
				send(ex, 200, "text/plain; charset=utf-8", file.getBytes(UTF_8));
				return;
			}
			at = stop + 2;
		}
		throw new HttpStatus(400);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static String safeName(String name) {
		if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) throw new HttpStatus(400);
		return name;
	}

	/** A plain head-and-shoulders placeholder in a colour of the staff member's own, size x size. */
	private void photo(HttpExchange ex) throws Exception {
		Matcher m = Pattern.compile("/staffphoto/(\\d{1,3})/([^/]+)\\.jpeg").matcher(ex.getRequestURI().getPath());
		User u = m.matches() ? user(m.group(2).startsWith(STAFF_ID_PREFIX) ? m.group(2) : STAFF_ID_PREFIX + m.group(2)) : null;
		if (u == null || !u.staff) throw new HttpStatus(404);
		int size = Math.max(16, Integer.parseInt(m.group(1)));
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((u.id.hashCode() & 0xff) / 255f, 0.3f, 0.9f));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.getHSBColor((u.id.hashCode() & 0xff) / 255f, 0.6f, 0.5f));
		g.fillOval(size * 3 / 10, size / 8, size * 2 / 5, size * 2 / 5);
		g.fillOval(size / 8, size * 3 / 5, size * 3 / 4, size * 3 / 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	// ---- helpers

	private User user(String id) {
		return id == null ? null : users.get(id.toLowerCase(Locale.ROOT));
	}

	private static <T> T known(T found) {
		if (found == null) throw new HttpStatus(404);
		return found;
	}

	private Group group(String id) {
		return known(groups.get(id.toLowerCase(Locale.ROOT)));
	}

	private static String displayName(User u) {
		return u == null ? "" : !u.chiname.isEmpty() ? u.chiname : (u.name + " " + u.surname).trim();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Local time in the JVM's default zone, as the devices read it; UTC for a pattern ending in the zone designator Z. */
	private static String format(long seconds, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		if (pattern.endsWith("'Z'")) f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(seconds * 1000));
	}

	private static long dataTime(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text).getTime() / 1000;
	}

	static String el(String tag, Object value) {
		String s = value == null ? "" : esc(value.toString());
		return s.isEmpty() ? "<" + tag + "/>" : "<" + tag + ">" + s + "</" + tag + ">";
	}

	static String esc(String s) {
		return s.replaceAll("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f]", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String list(String root, CharSequence items) {
		return "<" + root + ">" + items + "</" + root + ">";
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + indent(body)).getBytes(UTF_8));
	}

	/** One element a line, indented by its depth, as a real server may write it: whitespace text lies between the elements. */
	static String indent(String body) {
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		for (String tag : body.split("(?<=>)(?=<)")) { // text is escaped, so >< only joins two tags
			if (tag.startsWith("</")) depth--;
			sb.append("  ".repeat(depth)).append(tag).append('\n');
			if (!tag.startsWith("</") && !tag.endsWith("/>") && !tag.contains("</")) depth++;
		}
		return sb.toString();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void status(HttpExchange ex, int code) {
		try {
			ex.sendResponseHeaders(code, -1);
		} catch (IOException ignored) {
			// headers already sent
		}
	}

	static String encrypt(String text, byte[] k) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, k).doFinal(text.getBytes(UTF_8)));
	}

	static String decrypt(String base64, byte[] k) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, k).doFinal(Base64.getDecoder().decode(base64)), UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The app's scheme: AES/CBC with PKCS#7 (= PKCS5Padding for 16-byte blocks) and a zero IV. */
	private static Cipher cipher(int mode, byte[] k) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
		return c;
	}

	/** Server key for the feed host, made once with keytool; its certificate goes into the trust store the app's JVM reads. */
	private static SSLContext sslContext() throws Exception {
		Path trust = Path.of(System.getProperty("javax.net.ssl.trustStore", "target/stub/truststore.jks")).toAbsolutePath();
		Path keys = trust.resolveSibling("rss-keystore.p12"), cert = trust.resolveSibling("rss.cer");
		if (!Files.exists(trust) || !Files.exists(keys)) {
			Files.createDirectories(trust.getParent());
			Files.deleteIfExists(trust);
			Files.deleteIfExists(keys);
			keytool("-genkeypair", "-alias", "rss", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + RSS_HOST,
				"-ext", "SAN=dns:" + RSS_HOST, "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "changeit");
			keytool("-exportcert", "-alias", "rss", "-keystore", keys.toString(), "-storepass", "changeit", "-file", cert.toString());
			keytool("-importcert", "-noprompt", "-alias", "rss", "-file", cert.toString(), "-keystore", trust.toString(), "-storepass", "changeit");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys)) {
			ks.load(in, PASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
	}
}
