// A small replacement of the backend server, written for this project (JDK HTTP server + Gson, in-memory records).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the paths of ConstantsUtil under "/": sign-in, the "changes" envelopes, the posts that store
 * records, lists and files. Collections are named by the path's first segment in lower case.
 */
public class Server {
	public static final String DEFAULT_DATA = "stubs/server/data.json";
	private static final Map<String, String> KEYS = new HashMap<>();
	static {
		String[] keys = { "entity", "entityId", "entitytype", "typeId", "tasks", "eventId", "survey", "uuid",
				"status", "statusId", "questionnaire", "questId", "tour", "tourId", "geofence", "name", "route", "name", "user", "userId" };
		for (int i = 0; i < keys.length; i += 2) {
			KEYS.put(keys[i], keys[i + 1]);
		}
	}
	private static final String[] OPEN = { "/api/login", "/media/getFile", "/product/catalog", "/apk/download" };

	/**
	 * Records, files and tokens are held only in this object, filled from the data file at start;
	 * nothing posted is written back, so every new start returns to the file's contents.
	 */
	private final JsonObject data;
	private final Map<String, List<JsonObject>> records = new HashMap<>();
	private final Map<JsonObject, Long> stamps = new IdentityHashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	/**
	 * Each sign-in adds a token that stays valid until the process stops; no token expires or is
	 * ever removed.
	 */
	private final Map<String, JsonObject> tokens = new HashMap<>();
	private long clock;
	private HttpServer http;

	public Server(String dataFile) throws IOException {
		data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
		long now = tick();
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("records").entrySet()) {
			List<JsonObject> list = list(e.getKey());
			for (JsonElement r : e.getValue().getAsJsonArray()) {
				list.add(r.getAsJsonObject());
				stamps.put(r.getAsJsonObject(), now);
			}
		}
		if (data.has("files")) {
			for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("files").entrySet()) {
				files.put(e.getKey(), e.getValue().getAsString().getBytes(StandardCharsets.ISO_8859_1));
			}
		}
	}

	/** Starts a server on 127.0.0.1 (port 0 = a free one) and returns it; port() tells where. */
	public static Server start(int port, String dataFile) throws IOException {
		Server s = new Server(dataFile);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** java server.Server [port] [data file] */
	public static void main(String[] args) throws IOException {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DEFAULT_DATA);
		System.out.println("geocontact_host_address = http://127.0.0.1:" + s.port());
	}

	private synchronized long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		return clock;
	}

	private List<JsonObject> list(String collection) {
		return records.computeIfAbsent(collection, k -> new ArrayList<>());
	}

	private static String key(String collection) {
		return KEYS.getOrDefault(collection, "id");
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			if (path.equals("/api/login")) {
				login(ex, json(body));
				return;
			}
			boolean open = false;
			for (String p : OPEN) {
				open |= path.equals(p);
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			JsonObject user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
			if (!open && user == null) {
				send(ex, 401, object("info", "unauthorized"));
				return;
			}
			String[] parts = path.split("/");
			if (parts.length != 3) {
				send(ex, 404, object("info", "not found"));
				return;
			}
			String coll = parts[1].toLowerCase(Locale.ROOT);
			String action = parts[2].toLowerCase(Locale.ROOT);
			if (type.startsWith("multipart/form-data")) {
				upload(ex, type, body);
			} else if (action.equals("mcreate") || action.equals("savestatus")) {
				create(ex, coll, json(body));
			} else if (coll.equals("geofence") && (action.equals("getchanges") || action.equals("getrouteschanges"))) {
				send(ex, 200, array(list(action.equals("getchanges") ? "geofence" : "route")));
			} else if (coll.equals("geofence")) {
				zip(ex, action.equals("getroutes") ? "route/" : "fence/", query.get(action.equals("getroutes") ? "route" : "fence"));
			} else if (coll.equals("load")) {
				load(ex, action, json(body));
			} else if (action.equals("getchanges") || action.equals("getuserlist") || action.equals("getsetting")
					|| action.equals("getallrolemobile")) {
				changes(ex, coll, json(body));
			} else if (action.equals("rest") || action.equals("getall")) {
				send(ex, 200, array(list(coll)));
			} else if (action.equals("check")) {
				send(ex, 200, data.get("apk"));
			} else if (action.equals("catalog")) {
				zip(ex, "products/", null);
			} else {
				file(ex, coll, action, query);
			}
		} catch (RuntimeException e) {
			send(ex, 400, object("info", String.valueOf(e)));
		}
	}

	private void login(HttpExchange ex, JsonObject req) throws IOException {
		for (JsonElement u : data.getAsJsonArray("users")) {
			JsonObject user = u.getAsJsonObject();
			if (user.get("username").getAsString().equals(string(req, "username"))
					&& user.get("password").getAsString().equals(string(req, "password"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, user);
				JsonObject reply = object("username", user.get("username").getAsString());
				reply.add("roles", user.get("roles"));
				reply.addProperty("token_type", "Bearer");
				reply.addProperty("access_token", token);
				reply.addProperty("token", token);
				send(ex, 200, reply);
				return;
			}
		}
		send(ex, 401, object("info", "bad credentials"));
	}

	/** The envelope: records new since timestamp or unknown to the caller, and the caller's ids we don't hold. */
	private void changes(HttpExchange ex, String coll, JsonObject req) throws IOException {
		long since = req.has("timestamp") && !req.get("timestamp").isJsonNull() ? req.get("timestamp").getAsLong() : 0;
		Set<String> ids = new HashSet<>();
		if (req.has("ids")) {
			for (JsonElement id : req.getAsJsonArray("ids")) {
				ids.add(id.getAsString());
			}
		}
		List<JsonObject> source = list(coll);
		if (coll.equals("user")) {
			source = new ArrayList<>();
			for (JsonElement u : data.getAsJsonArray("users")) {
				JsonObject o = new JsonObject();
				for (String k : new String[] { "userId", "username", "firstName", "lastName" }) {
					o.add(k, u.getAsJsonObject().has(k) ? u.getAsJsonObject().get(k) : JsonNull.INSTANCE);
				}
				source.add(o);
			}
		}
		String username = string(req, "username");
		JsonArray toGet = new JsonArray();
		Set<String> held = new HashSet<>();
		for (JsonObject r : source) {
			if (username != null && r.has("username") && !username.equals(r.get("username").getAsString())) {
				continue;
			}
			String id = r.get(key(coll)).getAsString();
			held.add(id);
			if (stamps.getOrDefault(r, 0L) > since || !ids.contains(id)) {
				toGet.add(r);
			}
		}
		JsonArray toDelete = new JsonArray();
		for (String id : ids) {
			if (!held.contains(id)) {
				toDelete.add(JsonParser.parseString(id));
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("toDelete", toDelete);
		reply.add("toGet", toGet);
		reply.addProperty("timestamp", tick());
		send(ex, 200, reply);
	}

	/** Stores a posted record (replacing the one with the same key or uuid) and answers it back. */
	private void create(HttpExchange ex, String coll, JsonObject r) throws IOException {
		String key = key(coll);
		List<JsonObject> list = list(coll);
		if (coll.equals("entity") || coll.equals("survey")) {
			if (r.has("json") && r.get("json").isJsonPrimitive()) {
				r.add("json", JsonParser.parseString(r.get("json").getAsString()));
			}
			r.add("dateCreated", r.get("dateCreationMobile"));
		}
		if (coll.equals("entity")) {
			JsonObject type = find("entitytype", "typeId", r.get("typeId"));
			r.add("typeName", type == null ? null : type.get("name"));
			r.add("color", type == null ? null : type.get("color"));
			r.add("latitudeCurrent", r.has("clatitude") ? r.get("clatitude") : JsonNull.INSTANCE);
			r.add("longitudeCurrent", r.has("clongitude") ? r.get("clongitude") : JsonNull.INSTANCE);
			for (String k : new String[] { "latitude", "longitude" }) {
				r.add(k, r.has(k) ? r.get(k) : JsonNull.INSTANCE);
			}
		} else if (coll.equals("survey")) {
			r.add("questId", r.get("idQuest"));
			JsonObject quest = find("questionnaire", "questId", r.get("idQuest"));
			r.add("questName", quest == null ? null : quest.get("name"));
		} else if (coll.equals("tasks")) {
			r.add("titre", r.get("title"));
			r.addProperty("dateD", date(string(r, "start")));
			r.addProperty("dateF", date(string(r, "end")));
			r.add("uuid", r.get("entity_uuid"));
		} else if (coll.equals("orderc")) {
			r.add("promotional", r.has("promotional") ? r.get("promotional") : JsonNull.INSTANCE);
		}
		JsonObject old = find(coll, key, r.get(key));
		if (old == null && !coll.equals("tasks") && r.has("uuid") && !r.get("uuid").isJsonNull()) {
			old = find(coll, "uuid", r.get("uuid"));
		}
		if (old != null) {
			list.remove(old);
			stamps.remove(old);
			r.add(key, old.get(key));
		} else if (!r.has(key) || r.get(key).isJsonNull() || r.get(key).getAsString().equals("0")) {
			long max = 0;
			for (JsonObject o : list) {
				max = Math.max(max, o.get(key).getAsLong());
			}
			r.addProperty(key, max + 1);
		}
		if (coll.equals("orderc") && !r.has("ref")) {
			r.addProperty("ref", "ORD-" + r.get(key).getAsString());
		}
		list.add(r);
		stamps.put(r, tick());
		if (coll.equals("tasks")) {
			send(ex, 200, r.get(key).getAsString().getBytes(StandardCharsets.UTF_8), "text/plain");
			return;
		}
		JsonObject reply = r.deepCopy();
		reply.addProperty("info", "saved");
		send(ex, 200, reply);
	}

	private void load(HttpExchange ex, String action, JsonObject req) throws IOException {
		if (action.equals("validate")) {
			JsonObject load = find("load", "id", req.get("loadID"));
			if (load == null) {
				send(ex, 404, object("info", "load not found"));
				return;
			}
			load.add("statut", req.get("status"));
			stamps.put(load, tick());
			send(ex, 200, object("info", "load " + load.get("id").getAsString() + " " + load.get("statut").getAsString()));
			return;
		}
		for (JsonObject load : list("load")) {
			if (!"VALIDATED".equals(load.get("statut").getAsString())) {
				send(ex, 200, load);
				return;
			}
		}
		send(ex, 404, object("info", "no load"));
	}

	private void upload(HttpExchange ex, String type, byte[] body) throws IOException {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new HashMap<>();
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0) {
				continue;
			}
			parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.length() - 2));
		}
		String payload = parts.containsKey("payload") ? parts.get("payload") : parts.get("file");
		if (payload == null) {
			send(ex, 400, object("info", "no file"));
			return;
		}
		String name = parts.containsKey("name") ? new String(parts.get("name").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : UUID.randomUUID().toString();
		files.put(name, payload.getBytes(StandardCharsets.ISO_8859_1));
		send(ex, 200, "succes".getBytes(StandardCharsets.UTF_8), "text/plain");
	}

	private void file(HttpExchange ex, String coll, String action, Map<String, String> query) throws IOException {
		String name = query.containsKey("name") ? query.get("name") : query.get("id");
		if (coll.equals("media") && action.equals("getfile")) {
			JsonObject media = find("media", "id", new com.google.gson.JsonPrimitive(String.valueOf(query.get("id"))));
			name = media == null ? null : media.get("nom").getAsString();
		} else if (coll.equals("apk")) {
			name = "apk";
		}
		byte[] content = name == null ? null : files.get(name);
		if (content == null) {
			send(ex, 404, object("info", "no file"));
		} else {
			send(ex, 200, content, "application/octet-stream");
		}
	}

	/** A zip of the held files under prefix (only the given comma-separated names when ids != null). */
	private void zip(HttpExchange ex, String prefix, String ids) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				String name = f.getKey();
				if (!name.startsWith(prefix)) {
					continue;
				}
				String rest = name.substring(prefix.length());
				String id = rest.endsWith(".obf") ? rest.substring(0, rest.length() - 4) : rest;
				if (ids != null && !("," + ids + ",").contains("," + id + ",")) {
					continue;
				}
				// the app cuts the last 6 characters off each entry's name and adds ".obf"
				zip.putNextEntry(new ZipEntry(ids != null ? id + "_0.obf" : name));
				zip.write(f.getValue());
				zip.closeEntry();
			}
		}
		send(ex, 200, out.toByteArray(), "application/zip");
	}

	private JsonObject find(String coll, String key, JsonElement value) {
		if (value == null || value.isJsonNull()) {
			return null;
		}
		for (JsonObject o : list(coll)) {
			if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value.getAsString())) {
				return o;
			}
		}
		return null;
	}

	/** "MM/dd/yyyy hh:mm" as the app sends it, to "dd/MM/yyyy HH:mm:ss" as it reads it. */
	private static String date(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.FRANCE).parse(s));
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JsonArray array(List<JsonObject> list) {
		JsonArray a = new JsonArray();
		list.forEach(a::add);
		return a;
	}

	private static JsonObject object(String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		return o;
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	/** A JSON object body whatever the Content-Type, or form fields. */
	private static JsonObject json(byte[] body) {
		String s = utf8(body).trim();
		if (s.isEmpty() || !s.startsWith("{")) {
			return new Gson().toJsonTree(form(s)).getAsJsonObject();
		}
		return JsonParser.parseString(s).getAsJsonObject();
	}

	private static String utf8(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, JsonElement reply) throws IOException {
		send(ex, status, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private static void send(HttpExchange ex, int status, byte[] reply, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}
}
