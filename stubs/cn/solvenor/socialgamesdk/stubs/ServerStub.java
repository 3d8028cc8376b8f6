/*
 * Stand-in for the SDK's own server (SDKClient.base_url) and for the play-with service, which
 * cannot be had here. Not the real server: a small in-memory server on 127.0.0.1 built on
 * com.sun.net.httpserver, which reads the form fields SDKClient posts and answers
 * {"success":..,"msg":..,"code":..} from what it has received. Tests and the example start it,
 * say which account the next new device signs in as, set a game's share channels, and read what
 * arrived.
 */
package cn.solvenor.socialgamesdk.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records every request and replies with success-or-failure JSON built from the form fields it has
 * received so far. handle decodes the query string, then the url-encoded or multipart body, into
 * fields and appends a Request to received; playWith bodies are stored unread. A path missing a
 * field listed in REQUIRED gets a 400 answer. Otherwise answer builds the code under the lock it
 * shares with game and signInNextDeviceAs. device/insert registers each new mac/imei pair once,
 * with deviceIds counting from 1001, as whatever account was last set. game/score is stored and
 * later fed to game/ranking, and device/shareCh returns the channels of the game with that gameId.
 * Any other path succeeds with a null code. Because the first appKey seen becomes gameId 101,
 * calling game(appKey) before the device signs in lets a test set its channels first.
 */
public class ServerStub {

	/** One request as it arrived: its path, its form fields (a file field holds its byte count). */
	public static class Request {
		public final String path;
		public final Map<String, String> fields;
		public final int bodyLength;

		Request(String path, Map<String, String> fields, int bodyLength) {
			this.path = path;
			this.fields = fields;
			this.bodyLength = bodyLength;
		}

		@Override
		public String toString() {
			return path + " " + fields + (fields.isEmpty() ? " (" + bodyLength + " bytes)" : "");
		}
	}

	/** A game as an appKey signs it in; its share channels and banner are the caller's to set. */
	public static class Game {
		public final String gameId;
		public final String playingGameId;
		public int rankMode = 1;
		public final List<Map<String, Object>> share = new ArrayList<Map<String, Object>>();
		public String pic;
		public String url;

		Game(int n) {
			gameId = String.valueOf(100 + n);
			playingGameId = String.valueOf(500 + n);
		}

		public void addShareChannel(String activityName, String text, int ord) {
			Map<String, Object> channel = new LinkedHashMap<String, Object>();
			channel.put("name", activityName);
			channel.put("text", text);
			channel.put("ord", ord);
			share.add(channel);
		}
	}

	private static final Map<String, List<String>> REQUIRED = new HashMap<String, List<String>>();
	static {
		REQUIRED.put("device/insert", Arrays.asList("appKey"));
		REQUIRED.put("game/score", Arrays.asList("score", "deviceId", "gameId", "userId"));
		REQUIRED.put("game/ranking", Arrays.asList("deviceId", "gameId", "userId"));
		REQUIRED.put("device/shareCh", Arrays.asList("gameId"));
		REQUIRED.put("game/pk", Arrays.asList("userId", "gameId", "relatedUserId"));
		REQUIRED.put("game/uploadPic", Arrays.asList("pic", "channel", "deviceId", "gameId", "userId"));
	}

	public final List<Request> received = new CopyOnWriteArrayList<Request>();
	private final HttpServer server;
	private final Gson gson = new Gson();
	private final Map<String, Game> games = new HashMap<String, Game>();
	private final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
	private final List<Map<String, String>> scores = new ArrayList<Map<String, String>>();
	private String[] nextAccount = { "-1", null, null };

	public ServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The account (userId, name, head picture) that the next new device signs in as. */
	public synchronized void signInNextDeviceAs(String userId, String name, String headerPic) {
		nextAccount = new String[] { userId, name, headerPic };
	}

	public synchronized Game game(String appKey) {
		Game game = games.get(appKey);
		if (game == null) {
			game = new Game(games.size() + 1);
			games.put(appKey, game);
		}
		return game;
	}

	/** What arrived at paths ending in name, oldest first. */
	public List<Request> received(String name) {
		List<Request> list = new ArrayList<Request>();
		for (Request request : received) {
			if (request.path.endsWith(name)) {
				list.add(request);
			}
		}
		return list;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (path.endsWith("/device/service/playWith")) {
			// The body is RSA-encrypted with the real service's key, which this stand-in lacks.
			received.add(new Request(path, fields, body.length));
			answer(exchange, 200, true, "ok", null);
			return;
		}
		parseForm(exchange.getRequestURI().getRawQuery(), fields);
		if (contentType.startsWith("multipart/form-data")) {
			parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), fields);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), fields);
		}
		received.add(new Request(path, fields, body.length));
		String name = path.substring(path.indexOf('/', 1) + 1);
		for (String field : REQUIRED.getOrDefault(name, new ArrayList<String>())) {
			if (fields.get(field) == null || fields.get(field).isEmpty()) {
				answer(exchange, 400, false, "missing " + field, null);
				return;
			}
		}
		Object code;
		synchronized (this) {
			code = answer(name, fields);
		}
		answer(exchange, 200, true, "ok", code);
	}

	private Object answer(String name, Map<String, String> f) {
		if (name.equals("device/insert")) {
			Game game = game(f.get("appKey"));
			String key = f.get("mac") + "/" + f.get("imei");
			Map<String, String> device = devices.get(key);
			if (device == null) {
				device = new HashMap<String, String>();
				device.put("deviceId", String.valueOf(1001 + devices.size()));
				device.put("userId", nextAccount[0]);
				device.put("name", nextAccount[1]);
				device.put("headerPic", nextAccount[2]);
				devices.put(key, device);
			}
			Map<String, Object> ids = new LinkedHashMap<String, Object>(device);
			ids.put("gameId", game.gameId);
			ids.put("playingGameId", game.playingGameId);
			ids.put("rankMode", game.rankMode);
			ids.put("tk", UUID.randomUUID().toString());
			return ids;
		}
		if (name.equals("game/score")) {
			scores.add(f);
			return null;
		}
		if (name.equals("game/ranking")) {
			return ranking(f.get("gameId"));
		}
		if (name.equals("device/shareCh")) {
			for (Game game : games.values()) {
				if (game.gameId.equals(f.get("gameId"))) {
					Map<String, Object> code = new LinkedHashMap<String, Object>();
					code.put("share", game.share);
					code.put("pic", game.pic);
					code.put("url", game.url);
					return code;
				}
			}
		}
		return null;
	}

	/** Each player's best score in the game, highest first: a member by userId, others by device. */
	private List<Map<String, String>> ranking(String gameId) {
		Map<String, Map<String, String>> best = new LinkedHashMap<String, Map<String, String>>();
		for (Map<String, String> score : scores) {
			if (!score.get("gameId").equals(gameId)) {
				continue;
			}
			String player = Integer.parseInt(score.get("userId")) > 0 ? "u" + score.get("userId")
					: "d" + score.get("deviceId");
			Map<String, String> old = best.get(player);
			if (old == null || Long.parseLong(score.get("score")) > Long.parseLong(old.get("score"))) {
				best.put(player, score);
			}
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> score : best.values()) {
			Map<String, String> row = new LinkedHashMap<String, String>(score);
			for (Map<String, String> device : devices.values()) {
				if (device.get("deviceId").equals(score.get("deviceId"))) {
					row.put("name", device.get("name"));
					row.put("headerPic", device.get("headerPic"));
				}
			}
			rows.add(row);
		}
		rows.sort((a, b) -> Long.compare(Long.parseLong(b.get("score")), Long.parseLong(a.get("score"))));
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).put("rNum", String.valueOf(i + 1));
		}
		return rows;
	}

	private void answer(HttpExchange exchange, int status, boolean success, String msg, Object code)
			throws IOException {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("success", success);
		json.put("msg", msg);
		json.put("code", code);
		byte[] out = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		// No kept-alive connections, so a client never reuses one to a stand-in that has stopped.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void parseForm(String form, Map<String, String> fields) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** A file part's field holds the file's byte count, a plain part its text. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=)?");
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher m = name.matcher(part);
			if (headerEnd < 0 || !m.find() || m.start() > headerEnd) {
				continue;
			}
			String value = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
			fields.put(m.group(1), m.group(2) != null ? String.valueOf(value.length())
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
