package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's device-data web service (a server), on 127.0.0.1 and a free port. It
 * serves one folder per serial number under its root and answers the calls ServiceClient makes;
 * start() points the SDK at it through the syrelio.service.url setting.
 */
public class DeviceService {
	private final File root;
	private final HttpServer server;
	private final Map<String, File> tokens = new ConcurrentHashMap<String, File>();

	public DeviceService(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mobileservice.svc/", this::handle);
	}

	public DeviceService start() {
		server.start();
		System.setProperty("syrelio.service.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/mobileservice.svc/");
		return this;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("syrelio.service.url");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/mobileservice.svc/".length());
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			File folder = new File(root, request.optString("serialNumber"));
			JSONObject data = request.optJSONObject("data");
			if (call.equals("GetFile")) {
				File file = tokens.get(data.getString("token"));
				send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : Files.readAllBytes(file.toPath()));
				return;
			}
			JSONObject answer = new JSONObject();
			if (!folder.isDirectory()) {
				answer.put("hasError", true).put("errorMessage", "Unknown serial number " + request.optString("serialNumber"));
			} else {
				String session = request.isNull("sessionID") ? UUID.randomUUID().toString() : request.getString("sessionID");
				answer.put("hasError", false).put("sessionID", session).put("ruleActions", new JSONArray());
				if (call.equals("GetFilesList")) {
					answer.put("data", list(new File(root, data.getString("folder"))));
				} else if (call.equals("GetDeviceMessages")) {
					File messages = new File(folder, "messages.json");
					answer.put("ruleActions", messages.exists() ? new JSONArray(new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8)) : new JSONArray());
				} else if (!call.equals("SessionStart") && !call.equals("SessionEnd")) {
					send(exchange, 404, new byte[0]);
					return;
				}
			}
			send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONArray list(File folder) throws JSONException {
		JSONArray files = new JSONArray();
		File[] entries = folder.listFiles();
		for (int i = 0; entries != null && i < entries.length; i++) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, entries[i]);
			files.put(new JSONObject().put("id", String.valueOf(i)).put("active", "true").put("createdByUserId", "0")
					.put("createdDate", String.valueOf(entries[i].lastModified())).put("type", "bin").put("folder", folder.getName())
					.put("name", entries[i].getName()).put("length", String.valueOf(entries[i].length())).put("token", token));
		}
		return files;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
