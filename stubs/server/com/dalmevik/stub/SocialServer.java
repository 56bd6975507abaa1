// Stand-in for the outside social services the app talks to: the Facebook Graph (sign-in token,
// users, friends, albums, photos, pictures, photo upload) and the TwitPic upload. A JDK HTTP
// server on 127.0.0.1, seeded from social-seed.json; pictures are generated plain-colour PNGs.
// start() binds a free port and sets the system property "social.server" to url(), the base URL
// the Facebook and TwitterDroid stand-ins (and FacebookUtility.getGraphBaseUrl) read; stop()
// clears it.
package com.dalmevik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialServer {

	/** The seed file, relative to the project folder (the working directory of Maven's tests). */
	public static final String SEED = "stubs/server/com/dalmevik/stub/social-seed.json";

	private final String me;
	private final long tokenLifetime;
	private final Map<String, JSONObject> objects = new HashMap<>();     // id -> {id, name}
	private final Map<String, List<String>> edges = new HashMap<>();     // "id/albums" etc. -> ids
	private final Set<String> albums = new HashSet<>();
	private final Set<String> photos = new HashSet<>();
	private final Map<String, byte[]> images = new HashMap<>();          // posted photos
	private final Map<String, Long> tokens = new HashMap<>();            // token -> expiry millis
	private int nextId = 5001;
	private HttpServer server;

	public SocialServer() throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
		me = seed.getString("me");
		tokenLifetime = seed.getLong("token_lifetime");
		JSONObject users = seed.getJSONObject("users");
		for (Iterator<String> u = users.keys(); u.hasNext(); ) {
			String userId = u.next();
			JSONObject user = users.getJSONObject(userId);
			objects.put(userId, new JSONObject().put("id", userId).put("name", user.getString("name")));
			edge(userId, "friends").addAll(list(user.optJSONArray("friends")));
			for (String photoId : list(user.optJSONArray("photos"))) addPhoto(userId, photoId);
			JSONObject userAlbums = user.optJSONObject("albums");
			for (Iterator<String> a = userAlbums == null ? new ArrayList<String>().iterator() : userAlbums.keys(); a.hasNext(); ) {
				String albumId = a.next();
				objects.put(albumId, new JSONObject().put("id", albumId).put("name", userAlbums.getJSONObject(albumId).getString("name")));
				albums.add(albumId);
				edge(userId, "albums").add(albumId);
				for (String photoId : list(userAlbums.getJSONObject(albumId).getJSONArray("photos"))) addPhoto(albumId, photoId);
			}
		}
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, e.toString());
			}
		});
		server.start();
		System.setProperty("social.server", url());
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("social.server");
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		Map<String, byte[]> params = params(exchange);
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		// "me" always means the seed's user, whichever token is sent, whereas the Graph resolves
		// it to the user who owns the token.
		String id = "me".equals(path[0]) ? me : path[0];
		String post = exchange.getRequestMethod().equals("POST") ? String.join("/", path) : null;

		// Any POST here issues a token without checking a client id, secret or code, unlike the
		// Graph's OAuth endpoint, which requires them; the token lives for the seed's
		// token_lifetime seconds.
		if ("oauth/token".equals(post)) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, System.currentTimeMillis() + tokenLifetime * 1000L);
			send(exchange, 200, new JSONObject().put("access_token", token).put("expires_in", tokenLifetime));
		} else if ("twitpic/upload".equals(post)) {
			// Any non-empty username and password are accepted, whereas the TwitPic upload service
			// checked them against the Twitter account.
			if (text(params, "username").isEmpty() || text(params, "password").isEmpty()) {
				send(exchange, 401, error("AuthException", "Could not authenticate you."));
			} else {
				String photoId = store(params.get("media"), text(params, "message"));
				send(exchange, 200, new JSONObject().put("url", url() + photoId + "/picture"));
			}
		} else if (path.length == 2 && path[1].equals("picture")) {
			// The picture is served directly with status 200, whereas the Graph's picture endpoint
			// by default answers with a redirect to the image.
			picture(exchange, id, exchange.getRequestURI().getQuery());
		} else if (!validToken(text(params, "access_token"))) {
			send(exchange, 400, error("OAuthException", "An active access token must be used to query information about the current user."));
		} else if ("oauth/logout".equals(post)) {
			tokens.remove(text(params, "access_token"));
			send(exchange, 200, new JSONObject().put("success", true));
		} else if (post != null && path.length == 2 && path[1].equals("photos") && objects.containsKey(id)) {
			String photoId = store(params.get("source"), text(params, "message"));
			edge(id, "photos").add(photoId);
			send(exchange, 200, new JSONObject().put("id", photoId));
		} else if (post == null && path.length == 1 && objects.containsKey(id)) {
			send(exchange, 200, fields(render(id), text(params, "fields")));
		} else if (post == null && path.length == 2 && objects.containsKey(id)) {
			JSONArray data = new JSONArray();
			String limit = text(params, "limit");
			for (String child : edge(id, path[1])) {
				if (!limit.isEmpty() && data.length() >= Integer.parseInt(limit)) break;
				data.put(fields(render(child), text(params, "fields")));
			}
			// The answer carries only data, without the paging object the Graph adds to edge
			// lists, and limit just cuts the list short.
			send(exchange, 200, new JSONObject().put("data", data));
		} else {
			send(exchange, 404, error("GraphMethodException", "Unsupported " + exchange.getRequestMethod().toLowerCase() + " request."));
		}
	}

	/** An object as the Graph shows it: albums get their photo count, photos their image URLs. */
	private JSONObject render(String id) throws JSONException {
		JSONObject json = new JSONObject(objects.get(id).toString());
		if (albums.contains(id)) json.put("count", edge(id, "photos").size());
		if (photos.contains(id)) json.put("picture", url() + id + "/picture?type=thumbnail").put("source", url() + id + "/picture?type=source");
		return json;
	}

	private void addPhoto(String ownerId, String photoId) throws JSONException {
		edge(ownerId, "photos").add(photoId);
		photos.add(photoId);
		objects.putIfAbsent(photoId, new JSONObject().put("id", photoId));
	}

	private static JSONObject fields(JSONObject json, String fields) throws JSONException {
		if (fields.isEmpty()) return json;
		JSONObject result = new JSONObject();
		for (String field : fields.split(",")) {
			if (json.has(field)) result.put(field, json.get(field));
		}
		return result;
	}

	private String store(byte[] image, String message) throws JSONException {
		String photoId = String.valueOf(nextId++);
		images.put(photoId, image);
		photos.add(photoId);
		objects.put(photoId, new JSONObject().put("id", photoId).put("name", message));
		return photoId;
	}

	private boolean validToken(String token) {
		Long expires = tokens.get(token);
		return expires != null && expires > System.currentTimeMillis();
	}

	/** A posted photo's own bytes, else a PNG in a colour taken from the id, sized by type. */
	private void picture(HttpExchange exchange, String id, String query) throws IOException {
		byte[] body = images.get(id);
		if (body == null) {
			String type = query == null ? "" : query.replaceAll(".*type=([a-z]+).*", "$1");
			int width = type.equals("source") ? 480 : type.equals("large") ? 200 : type.equals("normal") ? 100 : type.equals("thumbnail") ? 75 : 50;
			int height = type.equals("source") ? 360 : width;
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			// Single-colour images take the place of real pictures; the hue comes from the id's
			// hash, so the same id always gets the same colour.
			int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
		}
		exchange.getResponseHeaders().set("Content-Type", images.containsKey(id) ? "image/jpeg" : "image/png");
		send(exchange, 200, body);
	}

	private List<String> edge(String id, String name) {
		return edges.computeIfAbsent(id + "/" + name, key -> new ArrayList<>());
	}

	private static List<String> list(JSONArray array) throws JSONException {
		List<String> result = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) result.add(array.getString(i));
		return result;
	}

	private static JSONObject error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message));
	}

	private static String text(Map<String, byte[]> params, String key) {
		return params.containsKey(key) ? new String(params.get(key), StandardCharsets.UTF_8) : "";
	}

	/** Query string plus the body: multipart/form-data or urlencoded. */
	private static Map<String, byte[]> params(HttpExchange exchange) throws IOException {
		Map<String, byte[]> params = new HashMap<>();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String encoded = exchange.getRequestURI().getRawQuery();
		if (type.startsWith("multipart/form-data")) {
			String content = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : content.split("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) continue;
				String name = part.substring(0, split).replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
				params.put(name, part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		} else {
			encoded = (encoded == null ? "" : encoded + "&") + new String(body, StandardCharsets.ISO_8859_1);
		}
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8").getBytes(StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		if (!(body instanceof byte[])) exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
