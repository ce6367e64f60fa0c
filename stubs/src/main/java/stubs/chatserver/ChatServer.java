/*
 * Imitates the chat API over loopback HTTP: the constructor sends every request under the base
 * path to handle, which checks the bearer token and dispatches by path and method, while complete
 * builds the replies that send writes as JSON.
 */
package stubs.chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OpenAI chat API (the part 001_chat calls), on this machine's loopback:
 * GET &lt;base&gt;/models and POST &lt;base&gt;/chat/completions, with a bearer token required.
 * The reply is worked out from the request: it repeats the last user message and counts the
 * context messages sent before it. Tokens are counted as words; max_tokens cuts the reply.
 * Start: java stubs.chatserver.ChatServer &lt;port&gt; [base path, default /v1]
 */
public class ChatServer {

	/** The models this server knows; any other model gets an error. */
	public static final List<String> MODELS = Arrays.asList("gpt-3.5-turbo", "gpt-4");

	private final HttpServer fServer;

	private volatile JSONObject fLastRequest;

	public ChatServer(int pPort, String pBase) throws IOException {
		String base = pBase.endsWith("/") ? pBase : pBase + "/";
		fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		fServer.createContext(base, exchange -> {
			try {
				handle(exchange, exchange.getRequestURI().getPath().substring(base.length()));
			} catch (Exception e) {
				// Malformed JSON or a missing messages array ends here as 500, where the real API
				// answers 400.
				send(exchange, 500, error(e.toString(), "server_error", null));
			}
		});
		fServer.start();
	}

	public int getPort() {
		return fServer.getAddress().getPort();
	}

	/** The body of the last chat request, as it was received. */
	public JSONObject getLastRequest() {
		return fLastRequest;
	}

	public void stop() {
		fServer.stop(0);
	}

	private void handle(HttpExchange pExchange, String pPath) throws IOException {
		String auth = pExchange.getRequestHeaders().getFirst("Authorization");
		// Any non-blank bearer token passes here, while the real API also rejects keys it does not
		// recognise, with 401.
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
			send(pExchange, 401, error("You didn't provide an API key. You need to provide your API key in an "
					+ "Authorization header using Bearer auth.", "invalid_request_error", null));
		} else if (pPath.equals("models") && pExchange.getRequestMethod().equals("GET")) {
			JSONArray data = new JSONArray();
			for (int i = 0; i < MODELS.size(); i++) {
				data.put(new JSONObject().put("id", MODELS.get(i)).put("object", "model").put("owned_by", "system")
						.put("created", 1677610602L + i * 86400L));
			}
			send(pExchange, 200, new JSONObject().put("object", "list").put("data", data));
		} else if (pPath.equals("chat/completions") && pExchange.getRequestMethod().equals("POST")) {
			JSONObject request = new JSONObject(new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			fLastRequest = request;
			String model = request.optString("model", "");
			if (!MODELS.contains(model)) {
				send(pExchange, 404, error("The model `" + model + "` does not exist or you do not have access to it.",
						"invalid_request_error", "model_not_found"));
				return;
			}
			send(pExchange, 200, complete(request, model));
		} else {
			send(pExchange, 404, error("Unknown request " + pExchange.getRequestMethod() + " " + pPath, "invalid_request_error", null));
		}
	}

	private JSONObject complete(JSONObject pRequest, String pModel) {
		JSONArray messages = pRequest.getJSONArray("messages");
		int promptTokens = 0;
		int system = 0, user = 0, assistant = 0;
		String question = "";
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			String content = message.optString("content", "");
			promptTokens += words(content).length;
			switch (message.optString("role")) {
			case "system" -> system++;
			case "assistant" -> assistant++;
			default -> {
				user++;
				question = content;
			}
			}
		}
		String answer = "You asked: " + question + " -- I got " + (messages.length() - 1) + " context messages ("
				+ system + " system, " + (user - 1) + " user, " + assistant + " assistant).";
		String[] out = words(answer);
		int maxTokens = pRequest.optInt("max_tokens", Integer.MAX_VALUE);
		String finish = "stop";
		if (out.length > maxTokens) {
			out = Arrays.copyOf(out, Math.max(0, maxTokens));
			finish = "length";
		}
		JSONObject message = new JSONObject().put("role", "assistant").put("content", String.join(" ", out));
		// Exactly one choice is returned, and the n parameter that the real API honours is
		// ignored.
		JSONObject choice = new JSONObject().put("index", 0).put("message", message).put("finish_reason", finish);
		JSONObject usage = new JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", out.length)
				.put("total_tokens", promptTokens + out.length);
		return new JSONObject().put("id", "chatcmpl-" + System.nanoTime()).put("object", "chat.completion")
				.put("created", System.currentTimeMillis() / 1000).put("model", pModel)
				.put("choices", new JSONArray().put(choice)).put("usage", usage);
	}

	private static String[] words(String pText) {
		return pText.isBlank() ? new String[0] : pText.trim().split("\\s+");
	}

	private static JSONObject error(String pMessage, String pType, String pCode) {
		return new JSONObject().put("error",
				new JSONObject().put("message", pMessage).put("type", pType).put("param", JSONObject.NULL).put("code", pCode == null ? JSONObject.NULL : pCode));
	}

	private static void send(HttpExchange pExchange, int pStatus, JSONObject pBody) throws IOException {
		byte[] bytes = pBody.toString().getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", "application/json");
		pExchange.sendResponseHeaders(pStatus, bytes.length);
		try (OutputStream out = pExchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String base = args.length > 1 ? args[1] : "/v1";
		ChatServer server = new ChatServer(port, base);
		System.out.println("Chat server stand-in at http://127.0.0.1:" + server.getPort() + (base.endsWith("/") ? base : base + "/"));
	}
}
