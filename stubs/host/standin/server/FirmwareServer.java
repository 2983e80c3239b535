/*
 * Stand-in for the firmware file server that util/net/NetUtil talks to: it listens on 127.0.0.1 at a
 * free port and serves the firmware files in stubs/firmware as their index (stubs/firmware/index.txt)
 * lists them: the list for one product (GET /list?name=), the list by chip maker (GET /list-firmware)
 * and each file (GET /firmware/<file>). Size and SHA-256 signature are computed from the files at each
 * request. start() runs it and points NetUtil's setting (system property ixmedex.firmware.host) at it.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FirmwareServer {
	/** NetUtil's setting: the host its requests go to. */
	public static final String HOST_PROPERTY = "ixmedex.firmware.host";
	private static final String[] GROUPS = { "dialog", "ti", "nordic" };
	private static final String FILE_PATH = "/firmware/";

	private static FirmwareServer running;

	private final File folder;
	private final HttpServer server;

	private FirmwareServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts the stand-in on basedir/stubs/firmware (once per class loader) and sets NetUtil's setting
	 * to it; NetUtil reads the setting when it is first loaded, so call this before that.
	 *
	 * @return the address, e.g. http://127.0.0.1:40123
	 */
	public static synchronized String start() throws IOException {
		if (running == null) {
			running = new FirmwareServer(new File(System.getProperty("basedir", "."), "stubs/firmware"));
		}
		System.setProperty(HOST_PROPERTY, running.address());
		return running.address();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", new byte[0]);
			} else if (path.equals("/list")) {
				String name = query(exchange, "name");
				JsonObject answer = new JsonObject();
				JsonArray data = new JsonArray();
				for (String[] entry : index()) {
					if (entry[2].equals(name)) {
						data.add(describe(entry));
					}
				}
				answer.addProperty("errorCode", name == null ? 1 : 0);
				answer.add("data", data);
				sendJson(exchange, answer);
			} else if (path.equals("/list-firmware")) {
				JsonObject groups = new JsonObject();
				for (String group : GROUPS) {
					groups.add(group, new JsonArray());
				}
				for (String[] entry : index()) {
					groups.getAsJsonArray(entry[1]).add(describe(entry));
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("errorCode", 0);
				answer.add("data", groups);
				sendJson(exchange, answer);
			} else if (path.startsWith(FILE_PATH) && listed(path.substring(FILE_PATH.length()))) {
				send(exchange, 200, "application/octet-stream",
						Files.readAllBytes(new File(folder, path.substring(FILE_PATH.length())).toPath()));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException | IOException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The index's entries: file, group, product, version, notes. */
	private List<String[]> index() throws IOException {
		List<String[]> entries = new ArrayList<>();
		for (String line : Files.readAllLines(new File(folder, "index.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] entry = line.split("\\|", 5);
			for (int i = 0; i < entry.length; i++) {
				entry[i] = entry[i].trim();
			}
			if (entry.length != 5 || !Arrays.asList(GROUPS).contains(entry[1]) || entry[0].contains("/")) {
				throw new IOException("bad index line: " + line);
			}
			entries.add(entry);
		}
		return entries;
	}

	private boolean listed(String file) throws IOException {
		for (String[] entry : index()) {
			if (entry[0].equals(file)) {
				return true;
			}
		}
		return false;
	}

	private JsonObject describe(String[] entry) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(folder, entry[0]).toPath());
		JsonObject hex = new JsonObject();
		hex.addProperty("name", entry[0]);
		hex.addProperty("version", entry[3]);
		hex.addProperty("notes", entry[4]);
		hex.addProperty("signature", sha256(bytes));
		hex.addProperty("url", FILE_PATH + entry[0]);
		hex.addProperty("size", bytes.length);
		return hex;
	}

	private static String sha256(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String query(HttpExchange exchange, String key) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(key + "=")) {
					return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private static void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
