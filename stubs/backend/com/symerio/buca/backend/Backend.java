package com.symerio.buca.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Working stand-in for the app's JSON service at /jsonService/index.php, written from the app's
 * callers (every action, its parameters and the reply each caller parses). It answers every host
 * name of stubs/backend/hosts on 127.0.0.1: port 80 (http) and port 443 (https, key store from the
 * system property backend.keystore, password changeit). The "action" comes from the GET query, an
 * urlencoded POST body or a multipart part. State lives in memory for one JVM run and starts empty;
 * uploaded photos and cards are served back at the URLs the replies name (/uploads/...).
 * No payment is ever taken: purchase actions answer unpaid, no promotion code exists and ticker
 * credits start at none; only a test's own call (grantPurchase, grantTickerCredits) grants them.
 * JDK only, loaded outside Robolectric's sandbox so that all test classes share one instance.
 */
public final class Backend {

	/** Capacity (contacts per MyBUCA profile) of the free plan. */
	public static final int FREE_CAPACITY = 50;
	/** Radius of get_near_users, in kilometres. */
	public static final double NEAR_KM = 10;

	private static final String UPLOADS = "http://www.app.example/uploads/";
	private static final String NO_TAG_ID = "1";
	private static final String NO_TAG = "No Tags";
	private static final String[] CARD = { "name", "email", "phone", "mobile", "home", "fax", "company",
			"title", "summary", "skills", "connections", "address", "website", "link_linkedin",
			"link_facebook", "link_twitter", "link_youtube", "link_googleplus", "link_pinterest",
			"link_instagram", "notes", "front_card", "back_card" };
	private static final String[] PROFILE_FIELDS = { "name", "phone", "mobile", "home", "fax", "company",
			"title", "summary", "skills", "connections", "address", "website", "link_linkedin", "link_facebook",
			"link_twitter", "link_youtube", "link_googleplus", "link_pinterest", "link_instagram", "notes" };
	private static final String[] COPIED = { "name", "email", "phone", "mobile", "home", "fax", "company",
			"title", "summary", "skills", "connections", "address", "website", "link_linkedin",
			"link_facebook", "link_twitter", "link_youtube", "link_googleplus", "link_pinterest",
			"link_instagram", "front_card", "back_card", "buca_id", "registerType", "facebook", "linkedin" };
	private static final String[] LINKS = { "link_linkedin", "link_facebook", "link_twitter", "link_youtube",
			"link_googleplus", "link_pinterest", "link_instagram" };
	private static final String[] GENERIC = { "name", "title", "address", "company", "phone", "mobile", "fax",
			"website" };
	private static final String[] EDU = { "school_name", "degree", "start_date_edu", "year_of_study",
			"field_of_study", "description_edu" };
	private static final String[] EXP = { "company_name", "position", "start_date_exp", "end_date_exp",
			"is_current", "description_exp" };

	private static boolean started;
	private static int nextId = 2;
	private static final List<Account> accounts = new ArrayList<Account>();
	private static final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
	private static final List<Invitation> invitations = new ArrayList<Invitation>();
	private static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private static final Map<String, List<Map<String, String>>> pushes = new HashMap<String, List<Map<String, String>>>();
	/** Per action, whether its last request came over https. */
	private static final Map<String, Boolean> lastOverHttps = new HashMap<String, Boolean>();
	private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private Backend() {
	}

	private static final class Account {
		final String id = id();
		String email, password, username, registerType, facebook, linkedin;
		String image = "", latitude = "", longitude = "";
		int credits;
		boolean premium;
		final Map<String, Integer> grants = new HashMap<String, Integer>();
		final List<String> devices = new ArrayList<String>();
		final List<Profile> profiles = new ArrayList<Profile>();
		final List<Map<String, String>> tags = new ArrayList<Map<String, String>>();
		final List<Event> events = new ArrayList<Event>();
	}

	private static final class Profile {
		final String id = id();
		final Account owner;
		String name = "", bucaId = "", isPublic = "1", isPending = "1", isShare = "0";
		final Map<String, String> card = new HashMap<String, String>();
		Ticker ticker;
		final List<Map<String, String>> edu = new ArrayList<Map<String, String>>();
		final List<Map<String, String>> exp = new ArrayList<Map<String, String>>();

		Profile(Account owner) {
			this.owner = owner;
			owner.profiles.add(this);
		}
	}

	private static final class Contact {
		final String id = id();
		final int seq = Integer.parseInt(id);
		final Profile profile;
		boolean approved;
		int order;
		String tagId = NO_TAG_ID;
		Profile link;
		final Map<String, String> card = new HashMap<String, String>();
		final List<Map<String, String>> edu = new ArrayList<Map<String, String>>();
		final List<Map<String, String>> exp = new ArrayList<Map<String, String>>();

		Contact(Profile profile, boolean approved) {
			this.profile = profile;
			this.approved = approved;
			contacts.put(id, this);
		}
	}

	private static final class Ticker {
		final String id = id();
		String text;
		long created;
	}

	private static final class Event {
		final String id = id();
		Contact contact;
		String title, description, date;
	}

	private static final class Invitation {
		final String id = id();
		Account sender, receiver;
		Profile senderProfile;
		String note, receiverProfileId;
	}

	private static final class Part {
		final String filename;
		final byte[] data;

		Part(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
	}

	// ---------------------------------------------------------------- server

	/** Binds 127.0.0.1:80 and, when backend.keystore is set, 127.0.0.1:443; idempotent, daemon threads. */
	public static synchronized void start() {
		if (started)
			return;
		try {
			InetAddress loopback = InetAddress.getLoopbackAddress();
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			serve(http);
			String store = System.getProperty("backend.keystore");
			if (store != null) {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(store)) {
					ks.load(in, "changeit".toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, "changeit".toCharArray());
				HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(new SSLContext(new CurrentTls(kmf.getKeyManagers()), null, "TLS") {
				}));
				serve(https);
			}
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("backend could not start", e);
		}
	}

	/**
	 * TLS of the security provider that comes first when a connection opens. Robolectric puts its
	 * provider first for each test (or takes it out), and the JDK's own TLS fails once another
	 * provider answers its key exchange; so each connection uses the TLS of the provider in charge.
	 */
	private static final class CurrentTls extends SSLContextSpi {
		private final KeyManager[] keys;
		private final Map<Provider, SSLContext> contexts = new HashMap<Provider, SSLContext>();

		CurrentTls(KeyManager[] keys) {
			this.keys = keys;
		}

		private synchronized SSLContext current() {
			Provider first = Security.getProviders()[0];
			SSLContext c = contexts.get(first);
			if (c == null) {
				try {
					c = SSLContext.getInstance("TLS");
					c.init(keys, null, null);
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
				contexts.put(first, c);
			}
			return c;
		}

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return current().getSocketFactory();
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return current().getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return current().createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return current().createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return current().getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return current().getClientSessionContext();
		}
	}

	private static void serve(final HttpServer server) throws InterruptedException {
		server.createContext("/", Backend::exchange);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		// the dispatcher thread inherits the daemon flag of the thread that starts the server
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	private static void exchange(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/uploads/")) {
				synchronized (Backend.class) {
					out = uploads.get(path.substring(9));
				}
				if (out == null) {
					code = 404;
					out = failed("Not found").getBytes(StandardCharsets.UTF_8);
				} else {
					type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg";
				}
			} else if (path.startsWith("/jsonService/")) {
				Map<String, String> p = new HashMap<String, String>();
				Map<String, Part> files = new HashMap<String, Part>();
				query(ex.getRequestURI().getRawQuery(), p);
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
					multipart(body, ct, p, files);
				} else if (body.length > 0) {
					Charset cs = charset(ct);
					for (String pair : new String(body, cs).split("&")) {
						int eq = pair.indexOf('=');
						if (eq > 0)
							p.put(URLDecoder.decode(pair.substring(0, eq), cs), URLDecoder.decode(pair.substring(eq + 1), cs));
					}
				}
				synchronized (Backend.class) {
					lastOverHttps.put(p.get("action"), ex instanceof HttpsExchange);
				}
				out = dispatch(p, files).getBytes(StandardCharsets.UTF_8);
			} else {
				code = 404;
				out = failed("Not found").getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			out = failed(e.toString()).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** Query values are percent-decoded as UTF-8; '+' stays '+' (the app puts raw e-mails in URLs). */
	private static void query(String raw, Map<String, String> p) {
		if (raw == null)
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(percent(pair.substring(0, eq)), percent(pair.substring(eq + 1)));
		}
	}

	private static String percent(String s) {
		byte[] in = s.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[in.length];
		int n = 0;
		for (int k = 0; k < in.length; k++) {
			if (in[k] == '%' && k + 2 < in.length && Character.digit(in[k + 1], 16) >= 0
					&& Character.digit(in[k + 2], 16) >= 0) {
				out[n++] = (byte) (Character.digit(in[k + 1], 16) * 16 + Character.digit(in[k + 2], 16));
				k += 2;
			} else {
				out[n++] = in[k];
			}
		}
		return new String(out, 0, n, StandardCharsets.UTF_8);
	}

	private static Charset charset(String contentType) {
		Matcher m = Pattern.compile("(?i)charset=\"?([^\";\\s]+)").matcher(contentType == null ? "" : contentType);
		return m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1;
	}

	private static void multipart(byte[] body, String contentType, Map<String, String> p, Map<String, Part> files) {
		Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(contentType);
		if (!b.find())
			return;
		byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, blank, start);
			if (next < 0 || head < 0 || head > next)
				break;
			String headers = new String(body, start, head - start, StandardCharsets.ISO_8859_1);
			byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			Matcher name = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (file.find())
					files.put(name.group(1), new Part(file.group(1), data));
				else
					p.put(name.group(1), new String(data, charset(headers)));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int k = from; k <= a.length - b.length; k++) {
			for (int j = 0; j < b.length; j++)
				if (a[k + j] != b[j])
					continue outer;
			return k;
		}
		return -1;
	}

	// ---------------------------------------------------------------- tests' own calls

	/** Runs one action on the stored state, as a GET with this query ("action=...&email=..."), and returns the reply body. */
	public static synchronized String call(String query) {
		Map<String, String> p = new HashMap<String, String>();
		query(query, p);
		return dispatch(p, new HashMap<String, Part>());
	}

	/** Whether the last request with this action came over https (false: plain http, or none came). */
	public static synchronized boolean lastOverHttps(String action) {
		return Boolean.TRUE.equals(lastOverHttps.get(action));
	}

	/** Lets the account make one more call of a purchase action (add_bucaprofileplan, buy_and_update_bucaprofile, full_premium_pack). */
	public static synchronized void grantPurchase(String email, String action) {
		Account a = account(email);
		if (a != null)
			a.grants.merge(action, 1, Integer::sum);
	}

	/** Adds ticker credits to the account. */
	public static synchronized void grantTickerCredits(String email, int n) {
		Account a = account(email);
		if (a != null)
			a.credits += n;
	}

	/** Transcribes an uploaded (pending) card: sets the given USER fields (name, company, ...) and approves the contact. */
	public static synchronized boolean transcribe(String contactId, Map<String, String> fields) {
		Contact c = contacts.get(contactId);
		if (c == null || c.approved)
			return false;
		c.card.putAll(fields);
		c.approved = true;
		return true;
	}

	/** Registers a push device id for the account (the app has no request for it); remove_device_id forgets them. */
	public static synchronized void addDeviceId(String email, String deviceId) {
		Account a = account(email);
		if (a != null && !a.devices.contains(deviceId))
			a.devices.add(deviceId);
	}

	/** Push messages (keys note, name, user_id) queued for a device id since the last call. */
	public static synchronized List<Map<String, String>> takePushes(String deviceId) {
		List<Map<String, String>> l = pushes.remove(deviceId);
		return l == null ? new ArrayList<Map<String, String>>() : l;
	}

	// ---------------------------------------------------------------- actions

	private static synchronized String dispatch(Map<String, String> p, Map<String, Part> f) {
		String action = v(p, "action");
		switch (action) {
		case "register": return register(p, f);
		case "update_profile": return updateProfile(p, f);
		case "login": return login(p);
		case "create_bucaid": return createBucaId(p);
		case "delete_account": return deleteAccount(p);
		case "remove_device_id": return removeDeviceId(p);
		case "update_user_location": return updateLocation(p);
		case "get_near_users": return nearUsers(p);
		case "get_bucaprofileplan": return profilePlans(p);
		case "update_bucaprofileplan": return updateProfilePlan(p);
		case "share_user_profile": return shareProfile(p);
		case "add_bucaprofileplan":
		case "add_bacaprofileplan": return buyProfile(p);
		case "buy_and_update_bucaprofile": return buyAndUpdateProfile(p);
		case "full_premium_pack": return fullPremium(p);
		case "check_promotion_code": return failed("Invalid promotion code");
		case "update_about_profile":
		case "update_contact_profile":
		case "update_social_profile": return updateOwn(p);
		case "update_user_generic_profile": return updateOwnCard(p, f);
		case "remove_user_image": return removeUserImage(p);
		case "update_user_note": return updateOwnNote(p);
		case "get_usercontact_approved": return approved(p);
		case "get_usercontact_pending": return pending(p);
		case "add_usercontact": return addCard(p, f);
		case "add_usercontact_search": return addFromDirectory(p);
		case "sync_device_contact": return syncDevice(p);
		case "sync_contact_details": return syncContact(p);
		case "delete_usercontact": return deleteContact(p);
		case "change_usercontact_order": return changeOrder(p);
		case "update_contact_about":
		case "update_contact_contact":
		case "update_contact_social": return updateContact(p);
		case "update_contact_generic_profile": return updateContactCard(p, f);
		case "update_contact_card": return updateCardImages(p, f);
		case "remove_contact_image": return removeContactImage(p);
		case "update_contact_note": return updateContactNote(p);
		case "add_contact_notes": return addNotes(p);
		case "get_user_education": return rows(own(p), true);
		case "get_contact_education": return rows(contacts.get(v(p, "contact_id")), true);
		case "get_user_experience": return rows(own(p), false);
		case "get_contact_experience": return rows(contacts.get(v(p, "contact_id")), false);
		case "create_education":
		case "create_contact_education":
		case "create_experience":
		case "create_contact_experience": return createRow(p);
		case "update_education_profile":
		case "update_contact_education":
		case "update_experience_profile":
		case "update_contact_experience": return updateRow(p);
		case "create_exp_edu_new": return importRows(p);
		case "get_tags": return tags(p);
		case "add_tags": return addTag(p);
		case "assign_contact_tags": return assignTag(p);
		case "count_contact_tagwise": return tagCounts(account(v(p, "email")));
		case "remove_tags": return removeTag(p);
		case "get_contact_tagwise": return tagContacts(p);
		case "get_ticker_credit": return tickerCredit(p);
		case "add_user_ticker": return addTicker(p);
		case "update_user_ticker": return updateTicker(p);
		case "delete_user_ticker": return deleteTicker(p);
		case "get_user_ticker": return ticker(own(p));
		case "get_contact_ticker": return contactTicker(p);
		case "get_usercontact_ticker": return tickerBoard(p);
		case "create_event": return createEvent(p);
		case "get_user_event": return userEvents(p);
		case "get_single_contact_event": return contactEvents(p);
		case "default_global": return directory(p, null);
		case "search_global": return directory(p, v(p, "keyword").trim());
		case "share_user_details": return shareDetails(p);
		case "pending_user_invitation": return pendingInvitations(p);
		case "accept_user_invitation": return acceptInvitation(p);
		default: return failed("Unknown action");
		}
	}

	// account and session

	private static String register(Map<String, String> p, Map<String, Part> f) {
		String email = v(p, "email").trim();
		if (email.isEmpty())
			return failed("Email is required");
		String type = flag(v(p, "linkedin")) ? "L" : flag(v(p, "facebook")) ? "F" : "N";
		Account a = account(email);
		if (a != null) {
			Map<String, Object> m = obj("status", "failed", "error", "Email Already Registered", "registerType", a.registerType);
			// the same social sign-in again signs the user in
			if (a.registerType.equals(type) && !type.equals("N")) {
				m.put("user_id", a.id);
				m.put("profile_id", a.profiles.get(0).id);
				m.put("email", a.email);
				m.put("buca_id", a.profiles.get(0).bucaId);
			}
			return Json.write(m);
		}
		String username = v(p, "username").trim();
		if (!username.isEmpty() && byUsername(username) != null)
			return failed("Username already taken");
		if (type.equals("N") && v(p, "password").isEmpty())
			return failed("Password is required");
		a = new Account();
		a.email = email;
		a.password = v(p, "password");
		a.username = username;
		a.registerType = type;
		a.facebook = flag(v(p, "facebook")) ? "1" : "0";
		a.linkedin = flag(v(p, "linkedin")) ? "1" : "0";
		Profile pr = new Profile(a);
		put(pr.card, p, PROFILE_FIELDS);
		if (f.containsKey("user_image"))
			a.image = store(f.get("user_image"));
		if (f.containsKey("front_card"))
			pr.card.put("front_card", store(f.get("front_card")));
		if (f.containsKey("back_card"))
			pr.card.put("back_card", store(f.get("back_card")));
		accounts.add(a);
		return Json.write(obj("status", "success", "user_id", a.id, "profile_id", pr.id, "email", a.email, "buca_id", ""));
	}

	private static String updateProfile(Map<String, String> p, Map<String, Part> f) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		Profile pr = profile(a, v(p, "profile_id"));
		if (pr == null)
			return failed("Profile not found");
		put(pr.card, p, PROFILE_FIELDS);
		if (flag(v(p, "linkedin")))
			a.linkedin = "1";
		if (flag(v(p, "facebook")))
			a.facebook = "1";
		if (f.containsKey("user_image"))
			a.image = store(f.get("user_image"));
		return Json.write(obj("status", "update success"));
	}

	private static String login(Map<String, String> p) {
		String name = v(p, "username").trim();
		Account a = byUsername(name);
		if (a == null)
			a = account(name);
		if (a == null || a.password.isEmpty() || !a.password.equals(v(p, "password")))
			return failed("Invalid username or password.");
		return Json.write(obj("status", "success", "userid", a.id, "email", a.email, "is_premium", a.premium ? "1" : "0",
				"buca_id", a.profiles.get(0).bucaId));
	}

	private static String createBucaId(Map<String, String> p) {
		Account a = account(v(p, "email"));
		Profile pr = a == null ? null : profile(a, v(p, "profile_id"));
		if (pr == null)
			return failed("Profile not found");
		String bucaId = v(p, "buca_id").trim();
		String name = v(p, "profile_name").trim();
		if (bucaId.isEmpty() || bucaId.equals("@"))
			return failed("BUCA ID is required");
		if (name.isEmpty())
			return failed("Profile name is required");
		if (bucaIdTaken(bucaId, pr))
			return failed("BUCA ID already taken");
		pr.bucaId = bucaId;
		pr.name = name;
		return Json.write(obj("status", "success", "buca_id", pr.bucaId, "ticker", pr.ticker == null ? "0" : "1", "is_public",
				pr.isPublic));
	}

	private static String deleteAccount(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		accounts.remove(a);
		for (Iterator<Contact> it = contacts.values().iterator(); it.hasNext();) {
			Contact c = it.next();
			if (c.profile.owner == a)
				it.remove();
			else if (c.link != null && c.link.owner == a)
				c.link = null;
		}
		invitations.removeIf(i -> i.sender == a || i.receiver == a);
		return ok();
	}

	private static String removeDeviceId(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a != null)
			a.devices.clear();
		return ok();
	}

	private static String updateLocation(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		a.latitude = v(p, "latitude").trim();
		a.longitude = v(p, "longitude").trim();
		return ok();
	}

	/** Users whose shared profiles are within NEAR_KM of the given position, nearest first; one entry per shared profile. */
	private static String nearUsers(Map<String, String> p) {
		Account me = account(v(p, "email"));
		List<Object> out = new ArrayList<Object>();
		double[] here = position(v(p, "latitude"), v(p, "longitude"));
		if (here == null && me != null)
			here = position(me.latitude, me.longitude);
		if (me == null || here == null)
			return Json.write(out);
		final Map<Profile, Double> near = new LinkedHashMap<Profile, Double>();
		for (Account a : accounts) {
			double[] there = position(a.latitude, a.longitude);
			if (a == me || there == null)
				continue;
			double km = distance(here, there);
			if (km > NEAR_KM)
				continue;
			for (Profile pr : a.profiles)
				if (pr.isShare.equals("1") && !pr.isPending.equals("0"))
					near.put(pr, km);
		}
		List<Profile> list = new ArrayList<Profile>(near.keySet());
		list.sort(Comparator.comparing(near::get));
		for (Profile pr : list) {
			Map<String, Object> u = userJson(pr, me);
			boolean shared = isMyContact(me, pr);
			for (Invitation i : invitations)
				shared |= i.sender == me && i.receiver == pr.owner;
			u.put("is_shared", shared ? 1 : 0);
			out.add(u);
		}
		return Json.write(out);
	}

	// profiles and purchases

	private static String profilePlans(Map<String, String> p) {
		Account a = account(v(p, "email"));
		List<Object> out = new ArrayList<Object>();
		if (a != null)
			for (Profile pr : a.profiles)
				out.add(obj("profile_id", pr.id, "profile_name", pr.name, "length", String.valueOf(FREE_CAPACITY), "ticker",
						pr.ticker == null ? "0" : "1", "is_public", pr.isPublic, "is_pending", pr.isPending, "is_share", pr.isShare,
						"total_contact", String.valueOf(count(pr))));
		return Json.write(out);
	}

	private static String updateProfilePlan(Map<String, String> p) {
		Account a = account(v(p, "email"));
		Profile pr = a == null ? null : profile(a, v(p, "profile_id"));
		if (pr == null)
			return failed("Profile not found");
		pr.isPublic = v(p, "is_public").equals("1") ? "1" : "0";
		return ok();
	}

	private static String shareProfile(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		List<String> ids = Arrays.asList(v(p, "profile_id").split(","));
		boolean any = false;
		for (Profile pr : a.profiles)
			any |= ids.contains(pr.id);
		if (!any)
			return failed("Profile not found");
		for (Profile pr : a.profiles)
			pr.isShare = ids.contains(pr.id) ? "1" : "0";
		return ok();
	}

	private static String buyProfile(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		if (!granted(a, "add_bucaprofileplan"))
			return unpaid();
		String bucaId = v(p, "buca_id").trim();
		if (!bucaId.isEmpty() && bucaIdTaken(bucaId, null))
			return failed("BUCA ID already taken");
		use(a, "add_bucaprofileplan");
		Profile pr = newProfile(a, v(p, "profile_name").trim(), bucaId);
		return Json.write(obj("status", "success", "profile_id", pr.id, "buca_id", pr.bucaId));
	}

	private static String buyAndUpdateProfile(Map<String, String> p) {
		Account a = account(v(p, "email"));
		Profile pr = a == null ? null : profile(a, v(p, "profile_id"));
		if (pr == null)
			return failed("Profile not found");
		if (!granted(a, "buy_and_update_bucaprofile"))
			return unpaid();
		String bucaId = v(p, "buca_id").trim();
		if (!bucaId.isEmpty() && bucaIdTaken(bucaId, pr))
			return failed("BUCA ID already taken");
		use(a, "buy_and_update_bucaprofile");
		if (!v(p, "profile_name").trim().isEmpty())
			pr.name = v(p, "profile_name").trim();
		if (!bucaId.isEmpty())
			pr.bucaId = bucaId;
		return Json.write(obj("status", "success", "profile_id", pr.id, "buca_id", pr.bucaId));
	}

	private static String fullPremium(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		if (!granted(a, "full_premium_pack"))
			return unpaid();
		String[] names = v(p, "profile_name").split(",", -1);
		String[] bucaIds = v(p, "buca_id").split(",", -1);
		for (String b : bucaIds)
			if (!b.trim().isEmpty() && bucaIdTaken(b.trim(), null))
				return failed("BUCA ID already taken");
		use(a, "full_premium_pack");
		a.premium = true;
		for (int k = 0; k < names.length; k++)
			if (!names[k].trim().isEmpty())
				newProfile(a, names[k].trim(), k < bucaIds.length ? bucaIds[k].trim() : "");
		return ok();
	}

	// own data (email + profile_id)

	private static String updateOwn(Map<String, String> p) {
		Profile pr = own(p);
		if (pr == null)
			return failed("Profile not found");
		put(pr.card, p, PROFILE_FIELDS);
		return ok();
	}

	private static String updateOwnCard(Map<String, String> p, Map<String, Part> f) {
		Profile pr = own(p);
		if (pr == null)
			return failed("Profile not found");
		put(pr.card, p, GENERIC);
		if (f.containsKey("profile_image"))
			pr.owner.image = store(f.get("profile_image"));
		return Json.write(obj("status", "success", "profile_image", pr.owner.image));
	}

	private static String removeUserImage(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return Json.write(obj("status", "failed", "message", "Account not found"));
		a.image = "";
		return ok();
	}

	private static String updateOwnNote(Map<String, String> p) {
		Profile pr = own(p);
		if (pr == null)
			return Json.write(obj("status", "Profile not found"));
		pr.card.put("notes", v(p, "note"));
		return Json.write(obj("status", "Note updated successfully"));
	}

	// contacts

	private static String approved(Map<String, String> p) {
		Profile pr = own(p);
		if (pr == null)
			return failed("Profile not found");
		final Account a = pr.owner;
		List<Contact> list = contactsOf(pr, true);
		Comparator<Contact> byName = Comparator.comparing(c -> get(c.card, "name"), String.CASE_INSENSITIVE_ORDER);
		Comparator<Contact> bySeq = Comparator.comparingInt(c -> c.seq);
		switch (v(p, "sortOn")) {
		case "1":
			list.sort(v(p, "sortBy").equalsIgnoreCase("desc") ? bySeq.reversed() : bySeq);
			break;
		case "2":
			list.sort(Comparator.comparing((Contact c) -> tagName(a, c.tagId), String.CASE_INSENSITIVE_ORDER).thenComparing(byName));
			break;
		case "3":
			list.sort(Comparator.comparingInt((Contact c) -> c.order).thenComparing(bySeq));
			break;
		default:
			list.sort(byName);
		}
		List<Object> out = new ArrayList<Object>();
		for (Contact c : list)
			out.add(contactJson(c));
		List<Object> me = new ArrayList<Object>();
		me.add(userJson(pr, null));
		return Json.write(obj("user_profile", me, "contact_list", out));
	}

	private static String pending(Map<String, String> p) {
		Profile pr = own(p);
		List<Object> out = new ArrayList<Object>();
		if (pr != null)
			for (Contact c : contactsOf(pr, false))
				out.add(contactJson(c));
		return Json.write(out);
	}

	private static String addCard(Map<String, String> p, Map<String, Part> f) {
		Account a = account(v(p, "user_email"));
		Profile pr = a == null ? null : profile(a, v(p, "profile_id"));
		if (pr == null)
			return failed("Profile not found");
		if (!f.containsKey("front_card") && !f.containsKey("back_card"))
			return failed("No card image received");
		if (count(pr) >= FREE_CAPACITY)
			return failed("The profile is full");
		Contact c = new Contact(pr, false);
		c.card.put("front_card", f.containsKey("front_card") ? store(f.get("front_card")) : "");
		c.card.put("back_card", f.containsKey("back_card") ? store(f.get("back_card")) : "");
		return Json.write(obj("status", "success", "contact_id", c.id));
	}

	private static String addFromDirectory(Map<String, String> p) {
		Account a = account(v(p, "email"));
		Profile pr = a == null ? null : profile(a, v(p, "profile_id"));
		if (pr == null)
			return failed("Profile not found");
		Profile src = null;
		Contact from = null;
		if (p.containsKey("contact_id")) {
			from = contacts.get(v(p, "contact_id"));
			if (from == null)
				return failed("Contact not found");
			src = from.link;
		} else {
			Account other = byId(v(p, "search_user_id"));
			src = other == null ? null : profile(other, v(p, "search_profile_id"));
			if (src == null)
				return failed("User not found");
		}
		if (src != null && src.owner == a)
			return failed("This is your own profile");
		for (Contact c : contactsOf(pr, true))
			if (src != null && c.link == src)
				return failed("Already in your contacts");
		if (count(pr) >= FREE_CAPACITY)
			return failed("The profile is full");
		Contact c = new Contact(pr, true);
		if (src != null) {
			copy(c, src);
		} else {
			c.card.putAll(from.card);
			c.card.remove("notes");
		}
		return ok();
	}

	private static String syncDevice(Map<String, String> p) {
		Profile pr = own(p);
		if (pr == null)
			return failed("Profile not found");
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		try {
			for (Object o : list(v(p, "contact_array"))) {
				Map<String, String> m = strings(o);
				String name = first(m.get("name"), m.get("email"), m.get("mobile"), m.get("work"), m.get("home"));
				if (name.isEmpty())
					continue;
				m.put("name", name);
				if (m.containsKey("work"))
					m.put("phone", m.remove("work"));
				items.add(m);
			}
		} catch (RuntimeException e) {
			return failed("Invalid contact_array");
		}
		if (count(pr) + items.size() > FREE_CAPACITY)
			return failed("The profile can hold " + FREE_CAPACITY + " contacts");
		for (Map<String, String> m : items) {
			Contact c = new Contact(pr, true);
			put(c.card, m, new String[] { "name", "email", "phone", "mobile", "home", "fax", "notes", "address", "company", "title" });
		}
		return Json.write(obj("status", "success", "total_contact", count(pr)));
	}

	private static String syncContact(Map<String, String> p) {
		Contact c = contacts.get(v(p, "contact_id"));
		if (c == null)
			return failed("Contact not found");
		if (c.link != null)
			copy(c, c.link);
		return Json.write(obj("contact_list", contactJson(c)));
	}

	private static String deleteContact(Map<String, String> p) {
		Contact c = contacts.remove(v(p, "contact_id"));
		if (c == null)
			return Json.write(obj("status", "failed", "message", "Contact not found"));
		c.profile.owner.events.removeIf(e -> e.contact == c);
		return ok();
	}

	private static String changeOrder(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		int order = 0;
		for (String id : v(p, "contact_list").split(",")) {
			Contact c = contacts.get(id.trim());
			if (c != null && c.profile.owner == a)
				c.order = order++;
		}
		return ok();
	}

	private static String updateContact(Map<String, String> p) {
		Contact c = contacts.get(v(p, "contact_id"));
		if (c == null)
			return failed("Contact not found");
		switch (v(p, "action")) {
		case "update_contact_about":
			put(c.card, p, new String[] { "buca_id", "summary", "skills", "connections" });
			break;
		case "update_contact_contact":
			put(c.card, p, new String[] { "email", "phone", "mobile", "home", "fax", "address", "website" });
			break;
		default:
			put(c.card, p, LINKS);
			put(c.card, p, new String[] { "notes" });
			String tagId = v(p, "tag_id");
			if (tagId.equals(NO_TAG_ID) || tag(c.profile.owner, tagId) != null)
				c.tagId = tagId;
		}
		return ok();
	}

	private static String updateContactCard(Map<String, String> p, Map<String, Part> f) {
		Contact c = contacts.get(v(p, "contact_id"));
		if (c == null)
			return failed("Contact not found");
		put(c.card, p, GENERIC);
		put(c.card, p, new String[] { "email" });
		if (f.containsKey("contact_image"))
			c.card.put("contact_image", store(f.get("contact_image")));
		return Json.write(obj("status", "success", "contact_image", get(c.card, "contact_image")));
	}

	private static String updateCardImages(Map<String, String> p, Map<String, Part> f) {
		Contact c = contacts.get(v(p, "contact_id"));
		if (c == null)
			return failed("Contact not found");
		if (f.containsKey("front_card"))
			c.card.put("front_card", store(f.get("front_card")));
		if (f.containsKey("back_card"))
			c.card.put("back_card", store(f.get("back_card")));
		return Json.write(obj("status", "success", "front_card", get(c.card, "front_card"), "back_card", get(c.card, "back_card")));
	}

	private static String removeContactImage(Map<String, String> p) {
		Contact c = contacts.get(v(p, "contact_id"));
		if (c == null)
			return Json.write(obj("status", "failed", "message", "Contact not found"));
		c.card.put("contact_image", "");
		return ok();
	}

	private static String updateContactNote(Map<String, String> p) {
		Contact c = contacts.get(v(p, "contact_id"));
		if (c == null)
			return Json.write(obj("status", "Contact not found"));
		c.card.put("notes", v(p, "note"));
		return Json.write(obj("status", "Note updated successfully"));
	}

	private static String addNotes(Map<String, String> p) {
		List<Contact> list = contactList(v(p, "contact_id"));
		if (list.isEmpty())
			return failed("Contact not found");
		for (Contact c : list) {
			String notes = get(c.card, "notes");
			c.card.put("notes", notes.isEmpty() ? v(p, "notes") : notes + "\n" + v(p, "notes"));
		}
		return ok();
	}

	// education and experience

	private static String rows(Object owner, boolean edu) {
		List<Object> out = new ArrayList<Object>();
		List<Map<String, String>> rows = rowsOf(owner, edu);
		if (rows != null)
			out.addAll(rows);
		return Json.write(out);
	}

	private static List<Map<String, String>> rowsOf(Object owner, boolean edu) {
		if (owner instanceof Profile)
			return edu ? ((Profile) owner).edu : ((Profile) owner).exp;
		if (owner instanceof Contact)
			return edu ? ((Contact) owner).edu : ((Contact) owner).exp;
		return null;
	}

	private static String createRow(Map<String, String> p) {
		String action = v(p, "action");
		boolean edu = action.contains("education");
		Object owner = action.contains("contact") ? contacts.get(v(p, "contact_id")) : own(p);
		List<Map<String, String>> rows = rowsOf(owner, edu);
		if (rows == null)
			return failed(owner == null && action.contains("contact") ? "Contact not found" : "Profile not found");
		Map<String, String> row = row(edu, p);
		rows.add(row);
		return Json.write(obj("status", "success", edu ? "education_id" : "experience_id", row.get(edu ? "education_id" : "experience_id")));
	}

	private static String updateRow(Map<String, String> p) {
		String action = v(p, "action");
		boolean edu = action.contains("education");
		String key = edu ? "education_id" : "experience_id";
		List<List<Map<String, String>>> lists = new ArrayList<List<Map<String, String>>>();
		if (action.contains("contact")) {
			Contact c = contacts.get(v(p, "contact_id"));
			if (c != null)
				lists.add(rowsOf(c, edu));
		} else {
			Account a = account(v(p, "email"));
			if (a != null)
				for (Profile pr : a.profiles)
					lists.add(rowsOf(pr, edu));
		}
		for (List<Map<String, String>> rows : lists)
			for (int k = 0; k < rows.size(); k++)
				if (rows.get(k).get(key).equals(v(p, key))) {
					Map<String, String> row = row(edu, p);
					row.put(key, v(p, key));
					rows.set(k, row);
					return ok();
				}
		String error = (edu ? "Education" : "Experience") + " not found";
		return Json.write(obj("status", error, "error", error));
	}

	private static String importRows(Map<String, String> p) {
		Profile pr = own(p);
		if (pr == null)
			return failed("Profile not found");
		List<Map<String, String>> edu = new ArrayList<Map<String, String>>();
		List<Map<String, String>> exp = new ArrayList<Map<String, String>>();
		try {
			for (Object o : list(v(p, "education_array")))
				edu.add(row(true, strings(o)));
			for (Object o : list(v(p, "experience_array")))
				exp.add(row(false, strings(o)));
		} catch (RuntimeException e) {
			return failed("Invalid education or experience data");
		}
		pr.edu.addAll(edu);
		pr.exp.addAll(exp);
		return Json.write(obj("status", "create success"));
	}

	private static Map<String, String> row(boolean edu, Map<String, String> p) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put(edu ? "education_id" : "experience_id", id());
		for (String k : edu ? EDU : EXP)
			row.put(k, v(p, k));
		if (!edu) {
			String cur = v(p, "is_current").trim().toLowerCase(Locale.ROOT);
			row.put("is_current", cur.equals("true") || cur.equals("1") || cur.equals("yes") ? "true" : "false");
		}
		return row;
	}

	// tags

	private static String tags(Map<String, String> p) {
		Account a = account(v(p, "email"));
		List<Object> out = new ArrayList<Object>();
		out.add(obj("tag_id", NO_TAG_ID, "tag_name", NO_TAG));
		if (a != null)
			out.addAll(a.tags);
		return Json.write(out);
	}

	private static String addTag(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		String name = v(p, "tag_name").trim();
		if (name.isEmpty())
			return failed("Tag name is required");
		if (name.equalsIgnoreCase(NO_TAG))
			return failed("Tag exists");
		for (Map<String, String> t : a.tags)
			if (t.get("tag_name").equalsIgnoreCase(name))
				return failed("Tag exists");
		Map<String, String> t = new LinkedHashMap<String, String>();
		t.put("tag_id", id());
		t.put("tag_name", name);
		a.tags.add(t);
		return Json.write(obj("status", "success", "tag_id", t.get("tag_id")));
	}

	private static String assignTag(Map<String, String> p) {
		String tagId = v(p, "tag_id");
		List<Contact> list = contactList(v(p, "contact_id"));
		if (list.isEmpty())
			return Json.write(obj("status", "Contact not found"));
		for (Contact c : list)
			if (!tagId.equals(NO_TAG_ID) && tag(c.profile.owner, tagId) == null)
				return Json.write(obj("status", "Tag not found"));
		for (Contact c : list)
			c.tagId = tagId;
		return Json.write(obj("status", "Tag assigned successfully."));
	}

	private static String tagCounts(Account a) {
		List<Object> out = new ArrayList<Object>();
		List<Map<String, String>> all = new ArrayList<Map<String, String>>();
		Map<String, String> none = new LinkedHashMap<String, String>();
		none.put("tag_id", NO_TAG_ID);
		none.put("tag_name", NO_TAG);
		all.add(none);
		if (a != null)
			all.addAll(a.tags);
		for (Map<String, String> t : all) {
			int total = 0;
			if (a != null)
				for (Contact c : contacts.values())
					if (c.profile.owner == a && c.approved && c.tagId.equals(t.get("tag_id")))
						total++;
			out.add(obj("tag_id", t.get("tag_id"), "tag_name", t.get("tag_name"), "total", total));
		}
		return Json.write(out);
	}

	private static String removeTag(Map<String, String> p) {
		Account a = account(v(p, "email"));
		Map<String, String> t = a == null ? null : tag(a, v(p, "tag_id"));
		if (t != null) {
			a.tags.remove(t);
			for (Contact c : contacts.values())
				if (c.profile.owner == a && c.tagId.equals(t.get("tag_id")))
					c.tagId = NO_TAG_ID;
		}
		return tagCounts(a);
	}

	private static String tagContacts(Map<String, String> p) {
		Account a = account(v(p, "email"));
		List<Contact> list = new ArrayList<Contact>();
		if (a != null)
			for (Contact c : contacts.values())
				if (c.profile.owner == a && c.approved && c.tagId.equals(v(p, "tag_id")))
					list.add(c);
		list.sort(Comparator.comparing(c -> get(c.card, "name"), String.CASE_INSENSITIVE_ORDER));
		List<Object> out = new ArrayList<Object>();
		for (Contact c : list)
			out.add(contactJson(c));
		return Json.write(out);
	}

	// tickers

	private static String tickerCredit(Map<String, String> p) {
		Account a = account(v(p, "email"));
		return Json.write(obj("ticker_credit", String.valueOf(a == null ? 0 : a.credits)));
	}

	private static String addTicker(Map<String, String> p) {
		Profile pr = own(p);
		if (pr == null)
			return failed("Profile not found");
		if (v(p, "ticker").trim().isEmpty())
			return failed("Ticker text is required");
		if (pr.owner.credits <= 0)
			return failed("No ticker credit left");
		pr.owner.credits--;
		pr.ticker = new Ticker();
		pr.ticker.text = v(p, "ticker");
		pr.ticker.created = System.currentTimeMillis();
		return Json.write(obj("status", "success", "ticker_id", pr.ticker.id, "ticker_credit", pr.owner.credits));
	}

	private static String updateTicker(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		for (Profile pr : a.profiles)
			if (pr.ticker != null && pr.ticker.id.equals(v(p, "ticker_id"))) {
				if (a.credits <= 0)
					return failed("No ticker credit left");
				if (v(p, "ticker").trim().isEmpty())
					return failed("Ticker text is required");
				a.credits--;
				pr.ticker.text = v(p, "ticker");
				pr.ticker.created = System.currentTimeMillis();
				return Json.write(obj("status", "success", "ticker_credit", a.credits));
			}
		return failed("Ticker not found");
	}

	private static String deleteTicker(Map<String, String> p) {
		Profile pr = own(p);
		if (pr == null || pr.ticker == null)
			return failed("Ticker not found");
		pr.ticker = null;
		return Json.write(obj("status", "delete success"));
	}

	private static String ticker(Profile pr) {
		if (pr == null || pr.ticker == null)
			return "[]";
		return Json.write(obj("ticker_id", pr.ticker.id, "ticker", pr.ticker.text, "created_date", date(pr.ticker.created),
				"server_time", date(System.currentTimeMillis()), "buca_id", pr.bucaId));
	}

	private static String contactTicker(Map<String, String> p) {
		Contact c = contacts.get(v(p, "contact_id"));
		return ticker(c == null ? null : c.link);
	}

	private static String tickerBoard(Map<String, String> p) {
		Account a = account(v(p, "email"));
		List<Profile> list = new ArrayList<Profile>();
		if (a != null)
			for (Contact c : contacts.values())
				if (c.profile.owner == a && c.approved && c.link != null && c.link.ticker != null && !list.contains(c.link))
					list.add(c.link);
		list.sort(Comparator.comparingLong((Profile pr) -> pr.ticker.created).thenComparingInt(pr -> Integer.parseInt(pr.ticker.id))
				.reversed());
		List<Object> out = new ArrayList<Object>();
		for (Profile pr : list)
			out.add(obj("buca_id", pr.bucaId, "ticker", pr.ticker.text, "created_date", date(pr.ticker.created), "server_time",
					date(System.currentTimeMillis())));
		return Json.write(out);
	}

	// events

	private static String createEvent(Map<String, String> p) {
		Account a = account(v(p, "email"));
		List<Contact> list = contactList(v(p, "contact_id"));
		if (a == null || list.isEmpty() || v(p, "title").trim().isEmpty())
			return Json.write(obj("status", "failed"));
		for (Contact c : list) {
			if (c.profile.owner != a)
				return Json.write(obj("status", "failed"));
		}
		for (Contact c : list) {
			Event e = new Event();
			e.contact = c;
			e.title = v(p, "title");
			e.description = v(p, "description");
			e.date = v(p, "event_date");
			a.events.add(e);
		}
		return ok();
	}

	private static String userEvents(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		return events(a, null);
	}

	private static String contactEvents(Map<String, String> p) {
		Contact c = contacts.get(v(p, "contact_id"));
		if (c == null)
			return failed("Contact not found");
		return events(c.profile.owner, c);
	}

	private static String events(Account a, Contact only) {
		List<Event> list = new ArrayList<Event>();
		for (Event e : a.events)
			if (only == null || e.contact == only)
				list.add(e);
		list.sort(Comparator.comparing((Event e) -> e.date));
		List<Object> out = new ArrayList<Object>();
		for (Event e : list)
			out.add(obj("contact_event_id", e.id, "title", e.title, "description", e.description, "event_date", e.date,
					"contact_name", get(e.contact.card, "name")));
		return Json.write(out);
	}

	// directory

	/** Public, named profiles of other users; with a keyword only those whose name, BUCA id, company or title contain it. */
	private static String directory(Map<String, String> p, String keyword) {
		Account me = account(v(p, "email"));
		if (me == null)
			return failed("Account not found");
		if (keyword != null && keyword.isEmpty())
			return failed("Enter a search keyword");
		List<Profile> list = new ArrayList<Profile>();
		for (Account a : accounts)
			for (Profile pr : a.profiles) {
				if (a == me || !pr.isPublic.equals("1") || pr.isPending.equals("0") || pr.bucaId.isEmpty())
					continue;
				String text = (get(pr.card, "name") + "\n" + pr.bucaId + "\n" + get(pr.card, "company") + "\n"
						+ get(pr.card, "title")).toLowerCase(Locale.ROOT);
				if (keyword == null || text.contains(keyword.toLowerCase(Locale.ROOT)))
					list.add(pr);
			}
		if (keyword != null && list.isEmpty())
			return failed("No results found");
		list.sort(Comparator.comparing((Profile pr) -> get(pr.card, "name"), String.CASE_INSENSITIVE_ORDER));
		List<Object> out = new ArrayList<Object>();
		for (Profile pr : list)
			out.add(userJson(pr, me));
		return Json.write(out);
	}

	// invitations

	private static String shareDetails(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		Profile from = profile(a, v(p, "sender_profile_id"));
		if (from == null)
			return failed("Profile not found");
		List<Account> to = new ArrayList<Account>();
		for (String id : v(p, "user_id").split(",")) {
			Account r = byId(id.trim());
			if (r != null && r != a && !to.contains(r))
				to.add(r);
		}
		if (to.isEmpty())
			return failed("User not found");
		for (Account r : to) {
			invitations.removeIf(i -> i.sender == a && i.senderProfile == from && i.receiver == r);
			Invitation i = new Invitation();
			i.sender = a;
			i.senderProfile = from;
			i.receiver = r;
			i.note = v(p, "note");
			i.receiverProfileId = v(p, "receiver_profile_id");
			invitations.add(i);
			push(r, i.note, get(from.card, "name"), a.id);
		}
		return ok();
	}

	private static String pendingInvitations(Map<String, String> p) {
		Account a = account(v(p, "email"));
		List<Object> out = new ArrayList<Object>();
		for (Invitation i : invitations)
			if (i.receiver == a)
				out.add(obj("invitation_id", i.id, "sender_user_id", i.sender.id, "sender_profile_id", i.senderProfile.id,
						"sender_buca_id", i.senderProfile.bucaId, "sender_email", i.sender.email, "sender_name",
						get(i.senderProfile.card, "name"), "sender_note", i.note, "receiver_user_id", a.id));
		// the caller shows "No pending invitations" for the body null only
		return out.isEmpty() ? "null" : Json.write(out);
	}

	private static String acceptInvitation(Map<String, String> p) {
		Account a = account(v(p, "email"));
		if (a == null)
			return failed("Account not found");
		String senderId = v(p, "sender_user_id");
		String senderProfile = v(p, "sender_profile_id");
		List<Invitation> list = new ArrayList<Invitation>();
		for (Invitation i : invitations)
			if (i.receiver == a && (senderId.isEmpty() || i.sender.id.equals(senderId))
					&& (senderProfile.isEmpty() || i.senderProfile.id.equals(senderProfile)))
				list.add(i);
		if (list.isEmpty())
			return failed("No pending invitation");
		boolean accept = v(p, "is_accept").equals("1");
		Profile mine = profile(a, v(p, "receiver_profile_id"));
		if (accept) {
			if (mine == null)
				return failed("Choose one of your profiles");
			int adding = 0;
			for (Invitation i : list)
				if (linked(mine, i.senderProfile) == null)
					adding++;
			if (count(mine) + adding > FREE_CAPACITY)
				return failed("The profile is full");
		}
		for (Invitation i : list) {
			invitations.remove(i);
			if (accept) {
				if (linked(mine, i.senderProfile) == null)
					copy(new Contact(mine, true), i.senderProfile);
				if (linked(i.senderProfile, mine) == null && count(i.senderProfile) < FREE_CAPACITY)
					copy(new Contact(i.senderProfile, true), mine);
			}
			push(i.sender, accept ? "Invitation accepted" : "Invitation decline", get((mine != null ? mine : a.profiles.get(0)).card, "name"), a.id);
		}
		return ok();
	}

	// ---------------------------------------------------------------- helpers

	private static synchronized String id() {
		return String.valueOf(nextId++);
	}

	private static String v(Map<String, String> p, String k) {
		String s = p.get(k);
		return s == null ? "" : s;
	}

	private static String get(Map<String, String> m, String k) {
		String s = m.get(k);
		return s == null ? "" : s;
	}

	private static void put(Map<String, String> card, Map<String, String> p, String[] keys) {
		for (String k : keys)
			if (p.containsKey(k))
				card.put(k, p.get(k));
	}

	private static boolean flag(String s) {
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	private static String first(String... values) {
		for (String s : values)
			if (s != null && !s.trim().isEmpty())
				return s.trim();
		return "";
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	private static String ok() {
		return Json.write(obj("status", "success"));
	}

	private static String failed(String error) {
		return Json.write(obj("status", "failed", "error", error));
	}

	private static String unpaid() {
		return failed("Payment required: no payment was made");
	}

	private static String date(long millis) {
		return DATE.format(new Date(millis));
	}

	private static Account account(String email) {
		String e = email == null ? "" : email.trim();
		for (Account a : accounts)
			if (a.email.equalsIgnoreCase(e))
				return a;
		return null;
	}

	private static Account byUsername(String username) {
		for (Account a : accounts)
			if (!a.username.isEmpty() && a.username.equalsIgnoreCase(username))
				return a;
		return null;
	}

	private static Account byId(String id) {
		for (Account a : accounts)
			if (a.id.equals(id))
				return a;
		return null;
	}

	private static Profile profile(Account a, String id) {
		for (Profile pr : a.profiles)
			if (pr.id.equals(id.trim()))
				return pr;
		return null;
	}

	/** The profile that email + profile_id name, or null. */
	private static Profile own(Map<String, String> p) {
		Account a = account(v(p, "email"));
		return a == null ? null : profile(a, v(p, "profile_id"));
	}

	private static Profile newProfile(Account a, String name, String bucaId) {
		Profile pr = new Profile(a);
		pr.card.putAll(a.profiles.get(0).card);
		pr.card.remove("notes");
		pr.name = name;
		pr.bucaId = bucaId;
		return pr;
	}

	private static boolean bucaIdTaken(String bucaId, Profile except) {
		for (Account a : accounts)
			for (Profile pr : a.profiles)
				if (pr != except && pr.bucaId.equalsIgnoreCase(bucaId))
					return true;
		return false;
	}

	private static boolean granted(Account a, String action) {
		Integer n = a.grants.get(action);
		return n != null && n > 0;
	}

	private static void use(Account a, String action) {
		a.grants.merge(action, -1, Integer::sum);
	}

	private static int count(Profile pr) {
		int n = 0;
		for (Contact c : contacts.values())
			if (c.profile == pr)
				n++;
		return n;
	}

	private static List<Contact> contactsOf(Profile pr, boolean approved) {
		List<Contact> l = new ArrayList<Contact>();
		for (Contact c : contacts.values())
			if (c.profile == pr && c.approved == approved)
				l.add(c);
		return l;
	}

	private static List<Contact> contactList(String ids) {
		List<Contact> l = new ArrayList<Contact>();
		for (String id : ids.split(",")) {
			Contact c = contacts.get(id.trim());
			if (c != null && !l.contains(c))
				l.add(c);
		}
		return l;
	}

	private static Contact linked(Profile in, Profile to) {
		for (Contact c : contacts.values())
			if (c.profile == in && c.link == to)
				return c;
		return null;
	}

	private static boolean isMyContact(Account me, Profile pr) {
		for (Contact c : contacts.values())
			if (c.profile.owner == me && c.link == pr)
				return true;
		return false;
	}

	private static Map<String, String> tag(Account a, String tagId) {
		for (Map<String, String> t : a.tags)
			if (t.get("tag_id").equals(tagId))
				return t;
		return null;
	}

	private static String tagName(Account a, String tagId) {
		Map<String, String> t = tag(a, tagId);
		return t == null ? NO_TAG : t.get("tag_name");
	}

	/** Copies a user's profile (card, photo, education, experience) into a contact that stays linked to it. */
	private static void copy(Contact c, Profile src) {
		Map<String, Object> u = userJson(src, null);
		for (String k : COPIED)
			c.card.put(k, String.valueOf(u.get(k)));
		c.card.put("contact_image", src.owner.image);
		c.link = src;
		c.edu.clear();
		for (Map<String, String> r : src.edu)
			c.edu.add(row(true, r));
		c.exp.clear();
		for (Map<String, String> r : src.exp)
			c.exp.add(row(false, r));
	}

	/** USER record of a profile (the own record, a directory hit or a user near by). */
	private static Map<String, Object> userJson(Profile pr, Account viewer) {
		Account a = pr.owner;
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("user_id", a.id);
		m.put("profile_id", pr.id);
		m.put("buca_id", pr.bucaId);
		for (String k : CARD)
			m.put(k, get(pr.card, k));
		m.put("email", a.email);
		m.put("user_image", a.image);
		m.put("profile_image", a.image);
		m.put("registerType", a.registerType);
		m.put("facebook", a.facebook);
		m.put("linkedin", a.linkedin);
		if (!a.latitude.isEmpty() && !a.longitude.isEmpty()) {
			m.put("latitude", a.latitude);
			m.put("longitude", a.longitude);
		}
		m.put("tag_id", NO_TAG_ID);
		m.put("tag_name", NO_TAG);
		m.put("contact_order", 0);
		m.put("is_shared", 0);
		m.put("my_contact", viewer != null && isMyContact(viewer, pr) ? 1 : 0);
		m.put("experience", new ArrayList<Object>(pr.exp));
		m.put("education", new ArrayList<Object>(pr.edu));
		return m;
	}

	private static Map<String, Object> contactJson(Contact c) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("contact_id", c.id);
		m.put("profile_id", c.profile.id);
		m.put("buca_id", get(c.card, "buca_id"));
		for (String k : CARD)
			m.put(k, get(c.card, k));
		m.put("contact_image", get(c.card, "contact_image"));
		m.put("registerType", get(c.card, "registerType"));
		m.put("facebook", c.card.containsKey("facebook") ? c.card.get("facebook") : "0");
		m.put("linkedin", c.card.containsKey("linkedin") ? c.card.get("linkedin") : "0");
		m.put("tag_id", c.tagId);
		m.put("tag_name", tagName(c.profile.owner, c.tagId));
		m.put("contact_order", c.order);
		m.put("experience", new ArrayList<Object>(c.exp));
		m.put("education", new ArrayList<Object>(c.edu));
		return m;
	}

	private static String store(Part part) {
		String ext = "jpg";
		int dot = part.filename.lastIndexOf('.');
		if (dot >= 0 && part.filename.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
			ext = part.filename.substring(dot + 1).toLowerCase(Locale.ROOT);
		String name = id() + "." + ext;
		uploads.put(name, part.data);
		return UPLOADS + name;
	}

	private static List<?> list(String json) {
		if (json.trim().isEmpty())
			return new ArrayList<Object>();
		Object o = Json.parse(json);
		if (!(o instanceof List))
			throw new IllegalArgumentException("not an array");
		return (List<?>) o;
	}

	private static Map<String, String> strings(Object o) {
		if (!(o instanceof Map))
			throw new IllegalArgumentException("not an object");
		Map<String, String> m = new HashMap<String, String>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
			Object v = e.getValue();
			if (v != null)
				m.put(String.valueOf(e.getKey()), v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
		}
		return m;
	}

	private static double[] position(String lat, String lng) {
		try {
			return new double[] { Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static double distance(double[] x, double[] y) {
		double dLat = Math.toRadians(y[0] - x[0]);
		double dLng = Math.toRadians(y[1] - x[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(x[0])) * Math.cos(Math.toRadians(y[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static void push(Account to, String note, String name, String userId) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("note", note);
		m.put("name", name);
		m.put("user_id", userId);
		for (String device : to.devices)
			pushes.computeIfAbsent(device, k -> new ArrayList<Map<String, String>>()).add(new LinkedHashMap<String, String>(m));
	}
}
