/*
 * Holds one conversation with a completions endpoint. Each call to chat fires a submitted event
 * and then posts JSON to the engine's completions URL: the system message, earlier exchanges
 * filtered by relevance, and the new user message. It then reads the reply into a Response,
 * appends it, adds its token counts, and fires received and token events through the engine's
 * property change support. The constructor runs a version check over HTTP that only sets a flag.
 * toString writes the session, token totals and options as JSON, and fromString rebuilds a chat
 * from that shape and registers it with the engine.
 */
package com.calnemex.chat.core;

import com.calnemex.chat.core.events.ChatChangeEvent;
import com.calnemex.chat.core.events.ChatProperties;
import com.calnemex.chat.core.events.ChatSubmittedEvent;
import com.calnemex.chat.core.events.ResponseReceivedEvent;
import com.calnemex.chat.core.events.TokensChangedEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.Assert;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public final class Chat extends ContextChatObject implements Serializable {

	private static final String CHAT_OPTIONS = "chat_options";
	private static final String RELEVANCE = "relevance";
	private static final String COMPLETION_TOKENS = "completion_tokens";
	private static final String PROMPT_TOKENS = "prompt_tokens";
	private static final String TIMESTAMP = "timestamp";
	private static final String ID = "id";
	private static final String RESPONSES = "responses";
	private static final String MODEL_ID = "model_id";

	private static final long serialVersionUID = 1L;

	/**
	 * Exchanges in the order they were saved; createRequest replays them as context in this same
	 * order.
	 */
	private LinkedList<Response> fChatSession = new LinkedList<>();

	private Engine fEngine;

	private ChatOptions fChatOptions;

	/**
	 * Running totals summed from non-error responses in updateTokenCount, or taken as-is from the
	 * JSON in fromString.
	 */
	private int fResponseTokens = 0;

	private int fRequestTokens = 0;
	/**
	 * Written only by checkVersion, during construction.
	 */
	private boolean fNewVersionAvailable;

	/**
	 * Package-private. The options start with the engine's system message and the given model, and
	 * the chat itself counts as important context. Construction waits for the version check, which
	 * may block on a network read of up to two seconds.
	 */
	Chat(Engine pEngine, String pModelID) {
		fEngine = pEngine;
		fChatOptions = new ChatOptions(this);
		fChatOptions.setSystemMessage(fEngine.getSystemMessage());
		fChatOptions.setModelID(pModelID);

		setRelevance(CONTEXT_IMPORTANT);
		checkVersion();
	}

	/**
	 * Outside OSGi there is no bundle version to compare, so the check is skipped. If the server
	 * text is not a valid version, including the "*ERR" marker from getServerVersion, the Version
	 * constructor throws; the catch logs it and leaves the flag false. Example: server 1.2.0
	 * against bundle 1.1.5 compares greater than zero and sets the flag. When no newer version
	 * exists, nothing is logged.
	 */
	private void checkVersion() {
		if (FrameworkUtil.getBundle(getClass()) == null) {
			fNewVersionAvailable = false;
			ChatLog.logInfo(getClass(), "OSGi not running. No version check");
			return;
		}
		try {
			String version = getServerVersion();
			Version serverVersion = new Version(version);
			Version myVersion = FrameworkUtil.getBundle(getClass()).getVersion();
			if (serverVersion.compareTo(myVersion) > 0) {
				fNewVersionAvailable = true;
				logVersionCheck(null, myVersion, serverVersion);
			}
		} catch (Exception e) {
			logVersionCheck(e, null, null);
			fNewVersionAvailable = false;
		}
	}

	/**
	 * The exception is logged whether or not info logging is on. The outcome message needs info
	 * logging, and its text is chosen by the flag, not by the versions passed in.
	 */
	private void logVersionCheck(Exception pException, Version pOldVersion, Version pNewVersion) {
		if (pException != null) {
			ChatLog.logError(getClass(), "Error occured when checking the version.", pException);
		}
		if (!ChatLog.isInfoLogging()) {
			return;
		}
		if (isNewVersionAvailable()) {
			ChatLog.logInfo(getClass(),
					MessageFormat.format("Version check done: New version {0} is available. Current version is {1}",
							pNewVersion, pOldVersion));
		} else {
			ChatLog.logInfo(getClass(),
					MessageFormat.format("Version check done: No new version available. Current version is {1}",
							pNewVersion, pOldVersion));
		}
	}

	public boolean isNewVersionAvailable() {
		return fNewVersionAvailable;
	}

	/**
	 * Joins all body lines with the line breaks dropped. Any non-2xx status or IOException yields
	 * the "*ERR" marker instead of throwing.
	 */
	private String getServerVersion() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://updates.example/aichat/updates/version.txt")
					.openConnection();
			con.setRequestMethod("GET");
			con.setReadTimeout(2000);

			con.setRequestProperty("Content-Type", "text/plain");
			int responseCode = con.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {

				InputStream inputStream = con.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String inputLine;
				StringBuffer response = new StringBuffer();
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				return response.toString();
			} else {
				return "*ERR";
			}
		} catch (IOException e) {
			ChatLog.logError(getClass(), e.getMessage(), e);
			return "*ERR";
		}
	}

	public ChatOptions getChatOptions() {
		return fChatOptions;
	}

	public Chat setChatOptions(ChatOptions pChatOptions) {
		Assert.isNotNull(pChatOptions);
		// The options must point back to this chat, so an options object built for another chat
		// fails Assert.isLegal.
		Assert.isLegal(pChatOptions.getChat() == this);
		fChatOptions = pChatOptions;
		return this;
	}

	public int getResponseTokens() {
		return fResponseTokens;
	}

	public int getRequestTokens() {
		return fRequestTokens;
	}

	/**
	 * Runs on the caller's thread. The submitted event fires before the network call, and the
	 * response, error or not, is saved and announced before it is returned.
	 */
	public Response chat(String pMessage) {
		ChatSubmittedEvent event = new ChatSubmittedEvent(this, ChatProperties.PROP_CHAT_SUBMITTED, null, pMessage);
		fEngine.getPropertyChangeSupport().firePropertyChange(event);
		Response response = doChat(pMessage);
		return saveResponse(response);
	}

	/**
	 * This method allows the chat to be made multi-threaded
	 */
	public Future<Response> chatSubmit(String pMessage) {

		// Each call makes its own single-thread executor, so concurrent submits run on separate
		// threads; saveResponse and createRequest are synchronized on this chat for that case.
		ExecutorService executor = getExecutorService();
		Callable<Response> chat = () -> chat(pMessage);
		Future<Response> future = executor.submit(chat);
		// The submitted chat still runs; the executor's thread then ends.
		executor.shutdown();
		return future;
	}

	/**
	 * Shares the chat's lock with createRequest, so a request is not built while another thread
	 * appends to the session or changes the totals.
	 */
	private synchronized Response saveResponse(Response response) {
		fChatSession.add(response);
		updateTokenCount(response);
		ResponseReceivedEvent event = new ResponseReceivedEvent(this, ChatProperties.PROP_CHAT_RESPONSE_RECEIVED, null,
				response);
		fEngine.getPropertyChangeSupport().firePropertyChange(event);
		return response;
	}

	private ExecutorService getExecutorService() {
		return Executors.newSingleThreadExecutor();
	}

	/**
	 * Error responses add nothing and fire no event. Example: totals of 100 request and 50
	 * response, plus a reply of 20 and 30, fire an event going from 150 to 200.
	 */
	private void updateTokenCount(Response pResponse) {
		if (pResponse.isError()) {
			return;
		}
		int oldTokens = fRequestTokens + fResponseTokens;
		int requestTokens = pResponse.getRequestTokens();
		int responseTokens = pResponse.getResponseTokens();
		fRequestTokens = getRequestTokens() + requestTokens;
		fResponseTokens = getResponseTokens() + responseTokens;

		int newTokens = fRequestTokens + fResponseTokens;
		TokensChangedEvent event = new TokensChangedEvent(this, ChatProperties.PROP_CHAT_TOKENS_UPDATED, oldTokens,
				newTokens);
		fEngine.getPropertyChangeSupport().firePropertyChange(event);
	}

	/**
	 * A non-2xx status becomes an error response carrying the server's error body. Any exception,
	 * from connecting to reading, becomes an error response holding the original text. That catch
	 * path passes no connection, so no body is read.
	 */
	private Response doChat(String pMessage) {
		try {
			HttpURLConnection con = fEngine.getConnection("POST", fEngine.getEndpoint(Engine.URL_COMPLETIONS));
			ChatLog.logInfo(getClass(), "doChat: Read timeout " + con.getReadTimeout());
			ChatLog.logInfo(getClass(), "doChat: Connect timeout " + con.getConnectTimeout());
			ChatLog.logInfo(getClass(), "doChat: Posting to " + fEngine.getEndpoint(Engine.URL_COMPLETIONS));
			// The body must be written before getResponseCode, which completes the exchange and
			// returns the status.
			Message message = postRequest(pMessage, con);

			int responseCode = con.getResponseCode();
			ChatLog.logInfo(getClass(), "doChat: Chat returned response " + responseCode);
			if (responseCode >= 200 && responseCode < 300) {
				return getResponse(message, con);
			} else {
				ChatLog.logError(getClass(), "doChat: " + con.getResponseMessage());
				ChatLog.logError(getClass(), "doChat: " + con.getHeaderFields());
				return getErrorResponse(message, new Exception(MessageFormat.format("Responsecode {0} received.", responseCode)), con);
			}
		} catch (Exception e) {
			ChatLog.logError(getClass(), "doChat: Error received.", e);
			Message message = new Message(pMessage);
			try {
				return getErrorResponse(message, e, null);
			} catch (IOException e1) {
				ChatLog.logError(getClass(), "doChat: IOException received.", e1);
				return null;
			}
		}
	}

	/**
	 * Builds the body in a fixed order: the system message, then each saved non-error exchange,
	 * then the new message, with option keys merged at the top level. The user message and the
	 * reply are each included by their own relevance: irrelevant parts are left out, relevant ones
	 * are cut to their first half, and important ones are sent whole. Example: a relevant reply of
	 * 10 characters is sent as its first 5.
	 */
	private synchronized String createRequest(String pMessage) {
		JSONObject result = new JSONObject();

		JSONArray messages = new JSONArray();

		JSONObject system = new JSONObject();
		system.put("role", "system");
		system.put("content", fChatOptions.getSystemMessage());
		messages.put(system);

		getResponses().forEach(resp -> {
			if (resp.isError()) {
				return;
			}
			Message message = resp.getMessage();

			// The message and the response each have their own relevance; the user message comes
			// before the assistant reply.
			if (message.getRelevance() == CONTEXT_RELEVANT) {
				JSONObject user = new JSONObject();
				user.put("role", "user");
				user.put("content", stripForRelevance(resp.getMessage().getMessage()));
				messages.put(user);
			}

			if (message.getRelevance() == CONTEXT_IMPORTANT) {
				JSONObject user = new JSONObject();
				user.put("role", "user");
				user.put("content", resp.getMessage().getMessage());
				messages.put(user);
			}

			if (resp.getRelevance() == CONTEXT_RELEVANT) {
				JSONObject assistant = new JSONObject();
				assistant.put("role", "assistant");
				assistant.put("content", stripForRelevance(resp.getDescription()));
				messages.put(assistant);
			}

			if (resp.getRelevance() == CONTEXT_IMPORTANT) {
				JSONObject assistant = new JSONObject();
				assistant.put("role", "assistant");
				assistant.put("content", resp.getDescription());
				messages.put(assistant);
			}

		});

		JSONObject user = new JSONObject();
		user.put("role", "user");
		user.put("content", pMessage);
		messages.put(user);

		result.put("messages", messages);

		JSONObject options = fChatOptions.getAdditionalRequestOptions();
		// Copied key by key so that max_tokens, model and the sampling values sit beside
		// "messages" instead of nested under another key.
		options.keySet().forEach(key -> {
			result.put(key, options.get(key));
		});
		return result.toString();
	}

	/**
	 * Keeps the first half, rounded down: length 7 keeps 3 characters, length 1 keeps none. Null
	 * becomes the empty string.
	 */
	private String stripForRelevance(String pString) {
		if (pString == null || pString.length() < 0) {
			return "";
		}
		return pString.substring(0, (pString.length() / 2));
	}

	/**
	 * The exception and whatever body the server sent travel together into the Response; with no
	 * connection the body is empty.
	 */
	private Response getErrorResponse(Message pMessage, Exception e, HttpURLConnection con) throws IOException {
		StringBuffer response = new StringBuffer();
		if (con != null) {
			// An error status without a body has no error stream, and the body stays empty.
			InputStream inputStream = con.getErrorStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream != null ? inputStream : InputStream.nullInputStream()));
			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		}
		return new Response(pMessage, e, response.toString());
	}

	private Response getResponse(Message pMessage, HttpURLConnection con) throws IOException {

		String response = getResponseAsString(con);

		return new Response(pMessage, response);
	}

	/**
	 * Lines are joined without separators, so newlines in the body are lost, and the body is
	 * decoded as UTF-8 whatever the headers say.
	 */
	private String getResponseAsString(HttpURLConnection con) throws IOException, UnsupportedEncodingException {
		InputStream inputStream = con.getInputStream();
		String inputLine;
		StringBuffer response = new StringBuffer();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
		}

		return response.toString();
	}

	/**
	 * Returns the field itself, so callers such as fromString add to the live session directly.
	 */
	public LinkedList<Response> getResponses() {
		return fChatSession;
	}

	/**
	 * Only the user's text is kept in the returned Message; the full request with history and
	 * options is sent but not stored.
	 */
	private Message postRequest(String pMessage, HttpURLConnection con) throws IOException {
		String request = createRequest(pMessage);

		con.setDoOutput(true);
		con.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));

		return new Message(pMessage);
	}

	@Override
	public String toString() {
		// Each response and the options are parsed back from their own JSON strings so they nest
		// as objects; fromString reads the same keys.
		JSONObject result = new JSONObject();
		JSONArray responses = new JSONArray();
		fChatSession.forEach(response -> responses.put(new JSONObject(response.toString())));
		result.put(RESPONSES, responses);
		result.put(TIMESTAMP, getTimeStamp());
		result.put(ID, getID());
		result.put(MODEL_ID, fChatOptions.getModelID());
		result.put(COMPLETION_TOKENS, getResponseTokens());
		result.put(PROMPT_TOKENS, getRequestTokens());
		result.put(RELEVANCE, getRelevance());
		JSONObject options = new JSONObject(getChatOptions().toString());
		result.put(CHAT_OPTIONS, options);

		return result.toString();
	}

	/**
	 * Returns null on any parse error. Responses are added directly, and the token totals are
	 * taken from the JSON rather than summed, so no response or token events fire. The saved
	 * relevance and options replace the constructor defaults. The chat is added to the engine and
	 * announced as "chat.created".
	 */
	public static Chat fromString(Engine pEngine, String pJSON) {
		try {
			JSONObject result = new JSONObject(pJSON);
			String modelId = result.getString(MODEL_ID);
			Chat chat = new Chat(pEngine, modelId);
			JSONArray responses = result.getJSONArray(RESPONSES);
			for (int i = 0; i < responses.length(); i++) {
				JSONObject object = responses.getJSONObject(i);
				Response response = Response.fromString(object.toString());
				chat.getResponses().add(response);
			}
			chat.setID(result.getString(ID));
			chat.setTimeStamp(result.getLong(TIMESTAMP));
			chat.fRequestTokens = result.getInt(PROMPT_TOKENS);
			chat.fResponseTokens = result.getInt(COMPLETION_TOKENS);
			chat.setRelevance(result.getInt(RELEVANCE));
			chat.setChatOptions(ChatOptions.fromString(chat, result.getJSONObject(CHAT_OPTIONS).toString()));
			pEngine.getChats().add(chat);
			pEngine.getPropertyChangeSupport()
					.firePropertyChange(new ChatChangeEvent(pEngine, "chat.created", null, chat));
			return chat;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null when nothing has been exchanged yet.
	 */
	public Response getLastResponse() {
		if (fChatSession.isEmpty()) {
			return null;
		}
		return fChatSession.getLast();
	}

	public Engine getEngine() {
		return fEngine;
	}

	/**
	 * The first user message's description serves as the chat's title.
	 */
	@Override
	public String getDescription() {
		if (getResponses().isEmpty()) {
			return "No history for chat " + getID();
		}

		return getResponses().getFirst().getMessage().getDescription();
	}

	@Override
	public Response[] getChildren() {
		// A snapshot array; later responses do not appear in it.
		return getResponses().toArray(new Response[0]);
	}

	@Override
	public ChatObject getParent() {
		return getEngine();
	}

}
