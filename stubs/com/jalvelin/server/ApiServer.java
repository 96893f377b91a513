// A stand-in of the app's API server, for tests and local runs. It answers the calls of
// com.jalvelin.Client.Api and the sign-in pages from a small in-memory social graph that its
// starter fills through plain methods; every reply is computed from that graph.
package com.jalvelin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvelin.models.Account;
import com.jalvelin.models.Extended;
import com.jalvelin.models.History;
import com.jalvelin.models.Status;
import com.jalvelin.models.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
	/** Name of the plan that unlocks the history endpoints. */
	public static final String HISTORY_PLAN = "History";
	public static final String[] RELATIONSHIPS = {"slackers", "buddies", "fans"};
	/** Page size of the users/{id}/tweets|followers|friends endpoints, and the default count. */
	public static final int PAGE_SIZE = 20;

	private final String baseUrl;
	private final URI base;
	private final Gson gson = new Gson();
	private HttpServer server;
	private ExecutorService executor;

	// The graph
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<Long, Set<Long>> friends = new HashMap<>();   // whom a user follows, oldest first
	private final Map<Long, Set<Long>> followers = new HashMap<>(); // who follows a user, oldest first
	private final Map<Long, List<Status>> statuses = new HashMap<>(); // newest first, without user
	private final Map<Long, List<long[]>> history = new HashMap<>(); // {userId, created}, newest first
	private final Map<Long, Long> edgesChanged = new HashMap<>();
	private long nextStatusId = 1000;

	// Per account state
	private final Map<Long, Map<String, List<Long>>> orders = new HashMap<>();
	private final Map<Long, Map<String, Set<Long>>> fetched = new HashMap<>();
	private final Map<Long, Boolean> notifications = new HashMap<>();

	// Devices
	private final Map<String, String> deviceTokens = new HashMap<>();
	private final Map<String, Set<Long>> tokenAccounts = new HashMap<>();
	private final Map<String, String> plans = new HashMap<>();
	private final Map<String, Set<String>> upgraded = new HashMap<>();
	private final Map<String, String> registrations = new HashMap<>();

	public ApiServer(String baseUrl) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		this.base = URI.create(this.baseUrl);
	}

	public void start() throws IOException {
		int port = base.getPort() == -1 ? 80 : base.getPort();
		server = HttpServer.create(new InetSocketAddress(base.getHost(), port), 0);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public String baseUrl() { return baseUrl; }

	// ---- Setup for the starter ----

	public synchronized void addPlan(String productId, String planName) { plans.put(productId, planName); }

	/** Adds a user; the returned record is kept, so location, description etc. may be set on it. */
	public synchronized User addUser(long id, String screenName, String name) {
		User u = new User();
		u.id = id;
		u.screen_name = screenName;
		u.name = name;
		u.created_at = twitterDate(System.currentTimeMillis());
		u.lang = "en";
		users.put(id, u);
		friends.put(id, new LinkedHashSet<Long>());
		followers.put(id, new LinkedHashSet<Long>());
		statuses.put(id, new ArrayList<Status>());
		history.put(id, new ArrayList<long[]>());
		edgesChanged.put(id, now());
		return u;
	}

	public synchronized User user(long id) { return users.get(id); }

	public synchronized void follow(long followerId, long followedId) {
		if (friends.get(followerId).add(followedId)) {
			followers.get(followedId).add(followerId);
			edgesChanged.put(followerId, now());
			edgesChanged.put(followedId, now());
		}
	}

	/** Removes the edge and records an unfollow entry in the followed user's history. */
	public synchronized void unfollow(long followerId, long followedId) {
		if (friends.get(followerId).remove(followedId)) {
			followers.get(followedId).remove(followerId);
			history.get(followedId).add(0, new long[] {followerId, now()});
			edgesChanged.put(followerId, now());
			edgesChanged.put(followedId, now());
		}
	}

	public synchronized Status addStatus(long userId, String text) {
		Status s = new Status();
		s.id = nextStatusId++;
		s.id_str = String.valueOf(s.id);
		s.text = text;
		s.source = "web";
		s.created_at = twitterDate(System.currentTimeMillis());
		statuses.get(userId).add(0, s);
		return s;
	}

	// ---- Getters and shortcuts for tests ----

	/** Same as submitting the sign-in form: returns the device's token, or null for an unknown name. */
	public synchronized String signIn(String deviceId, String screenName) {
		User u = findByScreenName(screenName);
		return u == null ? null : signIn(deviceId, u.id);
	}

	public synchronized void upgrade(String deviceId, String planName) { plans(deviceId).add(planName); }
	public synchronized boolean hasPlan(String deviceId, String planName) { return plans(deviceId).contains(planName); }
	public synchronized String registrationId(String deviceId) { return registrations.get(deviceId); }
	public synchronized boolean notifications(long accountId) { return Boolean.TRUE.equals(notifications.get(accountId)); }
	/** The account JSON as GET /accounts/{id} would answer it, without marking it fetched. */
	public synchronized Account account(long accountId) { return account(accountId, false); }

	// ---- Graph computations ----

	private static long now() { return System.currentTimeMillis() / 1000; }

	private static String twitterDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private User findByScreenName(String screenName) {
		String name = screenName == null ? "" : screenName.trim().replaceFirst("^@", "");
		for (User u : users.values()) {
			if (u.screen_name != null && u.screen_name.equalsIgnoreCase(name)) return u;
		}
		return null;
	}

	private String signIn(String deviceId, long accountId) {
		String token = deviceTokens.get(deviceId);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			deviceTokens.put(deviceId, token);
			tokenAccounts.put(token, new HashSet<Long>());
		}
		tokenAccounts.get(token).add(accountId);
		return token;
	}

	private Set<String> plans(String deviceId) {
		if (!upgraded.containsKey(deviceId)) upgraded.put(deviceId, new HashSet<String>());
		return upgraded.get(deviceId);
	}

	private Set<Long> relation(long account, String relationship) {
		Set<Long> result = new LinkedHashSet<>();
		Set<Long> mine = relationship.equals("fans") ? followers.get(account) : friends.get(account);
		Set<Long> theirs = relationship.equals("fans") ? friends.get(account) : followers.get(account);
		for (Long id : mine) {
			if (theirs.contains(id) == relationship.equals("buddies")) result.add(id);
		}
		return result;
	}

	/** The stored order of a list: gone entries dropped, new entries appended at the end. */
	private List<Long> order(long account, String relationship) {
		if (!orders.containsKey(account)) orders.put(account, new HashMap<String, List<Long>>());
		Map<String, List<Long>> lists = orders.get(account);
		if (!lists.containsKey(relationship)) lists.put(relationship, new ArrayList<Long>());
		List<Long> list = lists.get(relationship);
		Set<Long> current = relation(account, relationship);
		list.retainAll(current);
		for (Long id : current) {
			if (!list.contains(id)) list.add(id);
		}
		return list;
	}

	/** A user's fields as seen by the account: computed counts, following and latest status. */
	private User view(long userId, long account, boolean withStatus) {
		User u = gson.fromJson(gson.toJson(users.get(userId)), User.class);
		u.followers_count = followers.get(userId).size();
		u.friends_count = friends.get(userId).size();
		u.statuses_count = statuses.get(userId).size();
		u.following = friends.get(account).contains(userId);
		List<Status> list = statuses.get(userId);
		u.status = withStatus && !list.isEmpty() ? gson.fromJson(gson.toJson(list.get(0)), Status.class) : null;
		return u;
	}

	/** The account with its extended data; fetch marks this as the last fetch for the new/removed counts. */
	private Account account(long accountId, boolean fetch) {
		Account a = gson.fromJson(gson.toJson(view(accountId, accountId, false)), Account.class);
		a.notifications = notifications(accountId);
		if (!fetched.containsKey(accountId)) fetched.put(accountId, new HashMap<String, Set<Long>>());
		Map<String, Set<Long>> last = fetched.get(accountId);
		JsonObject ext = new JsonObject();
		ext.addProperty("id", accountId);
		for (String rel : RELATIONSHIPS) {
			order(accountId, rel);
			Set<Long> current = relation(accountId, rel);
			Set<Long> before = last.containsKey(rel) ? last.get(rel) : current;
			int added = 0, removed = 0;
			for (Long id : current) if (!before.contains(id)) added++;
			for (Long id : before) if (!current.contains(id)) removed++;
			int base = rel.equals("fans") ? a.followers_count : a.friends_count;
			ext.addProperty(rel + "_count", current.size());
			ext.addProperty(rel + "_percent", base == 0 ? 0 : current.size() * 100 / base);
			ext.addProperty(rel + "_new_index", added);
			ext.addProperty(rel + "_num_removed", removed);
			if (fetch) last.put(rel, current);
		}
		ext.addProperty("relationships_updated", edgesChanged.get(accountId));
		ext.addProperty("account_refreshed", now());
		a.extended = gson.fromJson(ext, Extended.class);
		return a;
	}

	private JsonObject page(List<?> items, long offset, int count) {
		int size = items.size();
		int start = (int) Math.max(0, Math.min(offset, size));
		int end = Math.min(size, start + (count <= 0 ? PAGE_SIZE : count));
		JsonObject reply = new JsonObject();
		reply.addProperty("cursor", end < size ? end : 0);
		reply.add("items", gson.toJsonTree(items.subList(start, end)));
		return reply;
	}

	// ---- HTTP ----

	private static class Reply {
		int status;
		String type = "application/json";
		String body;
		String location;

		Reply(int status, String body) { this.status = status; this.body = body; }
	}

	private static class Request {
		String method;
		String[] path;
		Map<String, String> query;
		Map<String, String> form;
		HttpExchange exchange;

		String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
		long queryLong(String name, long dflt) { return query.containsKey(name) ? Long.parseLong(query.get(name)) : dflt; }
		long formLong(String name) { return Long.parseLong(form.get(name)); }
	}

	private static Reply json(int status, JsonElement body) { return new Reply(status, body.toString()); }

	private static Reply error(int status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("message", message);
		return json(status, o);
	}

	private static Reply html(int status, String body) {
		Reply r = new Reply(status, "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>Sign in</title></head><body>" + body + "</body></html>");
		r.type = "text/html; charset=utf-8";
		return r;
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request req = new Request();
			req.exchange = exchange;
			req.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			String path = exchange.getRequestURI().getRawPath();
			String[] raw = path.replaceAll("^/+|/+$", "").split("/");
			req.path = new String[raw.length];
			for (int i = 0; i < raw.length; i++) req.path[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
			req.query = params(exchange.getRequestURI().getRawQuery());
			req.form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			synchronized (this) {
				reply = route(req);
			}
		} catch (NumberFormatException e) {
			reply = error(400, "Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			reply = error(500, "Server error: " + e);
		}
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
		exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Reply route(Request req) {
		String[] p = req.path;
		String m = req.method;
		if (p.length == 3 && p[0].equals("auth") && p[1].equals("signin")) {
			return m.equals("POST") ? signInPost(p[2], req.form.get("screen_name")) : signInPage(req);
		}
		if (p.length == 2 && p[0].equals("auth") && p[1].equals("success") && m.equals("GET")) {
			return html(200, "<p>Signed in.</p>");
		}
		if (p.length == 1 && p[0].equals("device") && (m.equals("POST") || m.equals("DELETE"))) {
			String device = req.header("X-Device-Id");
			if (device == null) return error(400, "Missing X-Device-Id");
			if (m.equals("POST")) registrations.put(device, req.form.get("registration_id"));
			else registrations.remove(device);
			return json(200, new JsonObject());
		}
		if (p.length == 1 && p[0].equals("subscriptions") && m.equals("POST")) {
			return subscribe(req);
		}
		if (p.length >= 2 && p[0].equals("accounts")) {
			return accounts(req, Long.parseLong(p[1]));
		}
		return error(404, "Not found");
	}

	private Reply signInPage(Request req) {
		return html(200, "<h1>Sign in</h1><form method=\"post\" action=\""
				+ escape(req.exchange.getRequestURI().getRawPath()) + "\">"
				+ "<label>Screen name <input type=\"text\" name=\"screen_name\" autofocus></label>"
				+ "<input type=\"submit\" value=\"Sign in\"></form>");
	}

	private Reply signInPost(String deviceId, String screenName) {
		User u = findByScreenName(screenName);
		if (u == null) return html(404, "<h1>Not found</h1><p>No user with that screen name.</p>");
		String token = signIn(deviceId, u.id);
		Reply r = new Reply(302, "");
		r.type = "text/html; charset=utf-8";
		r.location = baseUrl + "/auth/success?auth_token=" + enc(token)
				+ "&account=" + enc(gson.toJson(account(u.id, true)));
		return r;
	}

	private Reply subscribe(Request req) {
		String device = req.header("X-Device-Id");
		if (device == null) return error(400, "Missing X-Device-Id");
		String productId;
		try {
			productId = gson.fromJson(req.form.get("purchase_data"), JsonObject.class).get("productId").getAsString();
		} catch (RuntimeException e) {
			return error(400, "Invalid purchase data");
		}
		String plan = plans.get(productId);
		if (plan == null) return error(400, "Unknown product: " + productId);
		plans(device).add(plan);
		JsonObject o = new JsonObject();
		o.addProperty("plan", plan);
		return json(200, o);
	}

	private Reply accounts(Request req, long id) {
		if (!users.containsKey(id)) return error(404, "Account not found");
		Set<Long> held = tokenAccounts.get(req.header("X-Auth-Token"));
		if (held == null || !held.contains(id)) return error(401, "Not signed in to this account");
		String[] p = req.path;
		String m = req.method;
		String sub = p.length > 2 ? p[2] : "";
		String action = p.length > 3 ? p[3] : "";
		if (p.length == 2 && m.equals("GET")) return json(200, gson.toJsonTree(account(id, true)));
		if (sub.equals("tweet") && p.length == 3 && m.equals("POST")) return tweet(id, req.form.get("relationship"));
		if (sub.equals("notifications") && p.length == 3 && m.equals("POST")) {
			notifications.put(id, Boolean.parseBoolean(req.form.get("notifications")));
			JsonObject o = new JsonObject();
			o.addProperty("notifications", notifications(id));
			return json(200, o);
		}
		if (sub.equals("history")) {
			if (!plans(String.valueOf(req.header("X-Device-Id"))).contains(HISTORY_PLAN)) {
				JsonObject o = new JsonObject();
				o.addProperty("message", "Unfollowers history needs the " + HISTORY_PLAN + " plan");
				JsonArray forbidden = new JsonArray();
				forbidden.add(HISTORY_PLAN);
				o.add("forbidden", forbidden);
				return json(403, o);
			}
			if (p.length == 3 && m.equals("GET")) return historyPage(id, req);
			if (action.equals("toggle") && p.length == 4 && m.equals("POST")) {
				long userId = req.formLong("user_id");
				if (!users.containsKey(userId)) return error(404, "User not found");
				if (Boolean.parseBoolean(req.form.get("follow"))) follow(id, userId);
				else unfollow(id, userId);
				return json(200, gson.toJsonTree(account(id, false)));
			}
			return error(404, "Not found");
		}
		if (sub.equals("users") && p.length == 5 && m.equals("GET")) return userList(id, Long.parseLong(p[3]), p[4], req);
		if (!Arrays.asList(RELATIONSHIPS).contains(sub)) return error(404, "Unknown relationship: " + sub);
		if (p.length == 3 && m.equals("GET")) return relationshipPage(id, sub, req);
		if (action.equals("toggle") && p.length == 4 && m.equals("POST")) return toggle(id, sub, req.formLong("user_id"));
		if (action.equals("move") && p.length == 4 && m.equals("POST")) {
			return move(id, sub, req.formLong("user_id"), Integer.parseInt(req.form.get("position")));
		}
		return error(404, "Not found");
	}

	private Reply relationshipPage(long id, String rel, Request req) {
		List<User> items = new ArrayList<>();
		for (Long userId : order(id, rel)) items.add(view(userId, id, true));
		return json(200, page(items, req.queryLong("offset", 0), (int) req.queryLong("count", PAGE_SIZE)));
	}

	private Reply toggle(long id, String rel, long userId) {
		if (!order(id, rel).contains(userId)) return error(404, "User is not in " + rel);
		if (rel.equals("fans")) follow(id, userId);
		else unfollow(id, userId);
		return json(200, gson.toJsonTree(account(id, false)));
	}

	private Reply move(long id, String rel, long userId, int position) {
		List<Long> list = order(id, rel);
		if (!list.contains(userId)) return error(400, "User is not in " + rel);
		if (position < 0 || position >= list.size()) return error(400, "Position out of range");
		list.remove(userId);
		list.add(position, userId);
		return json(200, new JsonObject());
	}

	private Reply tweet(long id, String rel) {
		if (rel == null || !Arrays.asList(RELATIONSHIPS).contains(rel)) {
			return error(404, "Unknown relationship: " + rel);
		}
		int n = relation(id, rel).size();
		String what = rel.equals("slackers") ? "people I follow don't follow me back"
				: rel.equals("buddies") ? "people I follow follow me back" : "people follow me whom I don't follow back";
		Status s = addStatus(id, n + " " + what + ". Found with Jalvelin.");
		Status reply = gson.fromJson(gson.toJson(s), Status.class);
		reply.user = view(id, id, false);
		return json(200, gson.toJsonTree(reply));
	}

	private Reply historyPage(long id, Request req) {
		List<History> items = new ArrayList<>();
		for (long[] entry : history.get(id)) {
			History h = gson.fromJson(gson.toJson(view(entry[0], id, true)), History.class);
			h.created = entry[1];
			items.add(h);
		}
		return json(200, page(items, req.queryLong("cursor", -1), (int) req.queryLong("count", PAGE_SIZE)));
	}

	private Reply userList(long id, long userId, String kind, Request req) {
		if (!users.containsKey(userId)) return error(404, "User not found");
		long cursor = req.queryLong("cursor", -1);
		List<Object> items = new ArrayList<>();
		if (kind.equals("tweets")) {
			User author = view(userId, id, false);
			for (Status s : statuses.get(userId)) {
				Status copy = gson.fromJson(gson.toJson(s), Status.class);
				copy.user = author;
				items.add(copy);
			}
		} else if (kind.equals("followers") || kind.equals("friends")) {
			List<Long> ids = new ArrayList<>((kind.equals("followers") ? followers : friends).get(userId));
			Collections.reverse(ids); // newest first
			for (Long other : ids) items.add(view(other, id, true));
		} else {
			return error(404, "Not found");
		}
		return json(200, page(items, cursor, PAGE_SIZE));
	}
}
