package com.calnemex.chat.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calnemex.chat.core.events.ChatChangeEvent;
import com.calnemex.chat.core.events.ChatProperties;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.chatserver.ChatServer;

/**
 * The 001_chat jobs (console programs and library) against the chat server stand-in.
 */
class ChatEngineTest {

	/**
	 * Recreated before each test and stopped after it, so getLastRequest only sees this test's
	 * traffic.
	 */
	private ChatServer fServer;

	private String fEndpoint;

	@BeforeEach
	void start() throws Exception {
		// The port is read back from getPort rather than taken from the 0 passed in. The endpoint
		// must end in "/v1/" because Engine.getEndpoint appends suffixes such as
		// "chat/completions" directly.
		fServer = new ChatServer(0, "/v1");
		fEndpoint = "http://127.0.0.1:" + fServer.getPort() + "/v1/";
	}

	@AfterEach
	void stop() {
		fServer.stop();
	}

	/**
	 * Every Engine built here carries organization "org-1". A null token makes getConnection leave
	 * out the Authorization header, which errorResponses relies on. Constructing the engine also
	 * makes it the active engine.
	 */
	private Engine engine(String pToken) {
		Engine engine = new Engine(pToken, "org-1");
		engine.setEndPoint(fEndpoint);
		return engine;
	}

	/** Runs a main in a child JVM with the given input and -D settings; returns its output. */
	private String run(String pMain, String pInput, String... pProperties) throws Exception {
		// The child uses this JVM's own java binary and class path. It reaches the server through
		// openai.endpoint, which Engine reads when its field initializes. The caller's properties
		// follow, then the main class, because -D options must come before it.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dopenai.endpoint=" + fEndpoint));
		command.addAll(List.of(pProperties));
		command.add(pMain);
		// Standard error is discarded, so only stdout is captured, and the child cannot stall
		// writing to an unread error pipe.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		process.getOutputStream().write(pInput.getBytes(StandardCharsets.UTF_8));
		// Closing stdin after the script gives the child end-of-input after its last line.
		process.getOutputStream().close();
		// Stdout is read to its end before waitFor, so the child never stalls on a full output
		// pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// A nonzero exit fails the test with the captured output as the message.
		assertEquals(0, process.exitValue(), out);
		return out;
	}

	/**
	 * The echo never counts the current prompt. So "how are you?" sees only the system message
	 * from the first input line (1).
	 */
	@Test
	void consoleChat() throws Exception {
		String out = run("com.calnemex.chat.tests.ConsoleChat",
				"Be brief.\nhow are you?\nwhat is RPG?\nexclude\nand CL?\nnew\nfresh start\n0\nback again\nhelp\nstop\n",
				"-Dopenai.api_key=key-1");
		// Of the eleven input lines, the first is the system message and five are commands
		// (exclude, new, 0, help, stop), leaving five prompts that bring a "Tokens:" line.
		List<String> answers = out.lines().filter(l -> l.startsWith("Tokens:")).collect(Collectors.toList());
		assertEquals(5, answers.size(), out);
		assertTrue(answers.get(0).endsWith("You asked: how are you? -- I got 1 context messages (1 system, 0 user, 0 assistant)."));
		// "what is RPG?" sees the system message, the first prompt and its reply: 1 + 1 + 1 = 3.
		assertTrue(answers.get(1).contains("-- I got 3 context messages (1 system, 1 user, 1 assistant)."));
		// exclude dropped the second reply; new starts empty; 0 restores the first chat
		assertTrue(answers.get(2).contains("-- I got 4 context messages (1 system, 2 user, 1 assistant)."));
		// After exclude, "and CL?" saw system, two prompts and only the first reply (4). "new"
		// then starts a chat holding just the system message, so "fresh start" sees 1.
		assertTrue(answers.get(3).contains("fresh start -- I got 1 context messages"));
		// Restoring chat 0 brings back its four messages plus "and CL?" and its reply: 6 = 1
		// system + 3 user + 2 assistant.
		assertTrue(answers.get(4).contains("back again -- I got 6 context messages (1 system, 3 user, 2 assistant)."));
		// The last request came from chat 0, whose first message still holds the system message
		// typed on the first line.
		assertEquals("Be brief.", fServer.getLastRequest().getJSONArray("messages").getJSONObject(0).getString("content"));
		// Two chats exist when help runs, hence the restore range 0 to 1.
		assertTrue(out.contains("'stop' to stop, 'new' to start a new chat") && out.contains("between 0 and 1 to restore"), out);
		assertTrue(out.contains("Thanks for using"));
	}

	/** A console in Latin-1 reads each typed byte as a character; the request sends those characters in UTF-8. */
	@Test
	void consoleChatLatin1() throws Exception {
		run("com.calnemex.chat.tests.ConsoleChat", "\nhéllo\nstop\n", "-Dopenai.api_key=key-1", "-Dfile.encoding=ISO-8859-1");
		JSONArray messages = fServer.getLastRequest().getJSONArray("messages");
		// é is two bytes in UTF-8, so "héllo" becomes six Latin-1 characters; the request's last
		// message is the typed prompt.
		assertEquals(new String("héllo".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1),
				messages.getJSONObject(messages.length() - 1).getString("content"));
	}

	@Test
	void chatTestMain() throws Exception {
		// Here the key is passed as remain.chat.token. lines[2] holds a serialized Response that
		// must parse back to the same description as the printed first line.
		String out = run("com.calnemex.chat.tests.ChatTest", "", "-Dremain.chat.token=key-1");
		String[] lines = out.split("\\R");
		assertEquals("You asked: how are you? -- I got 1 context messages (1 system, 0 user, 0 assistant).", lines[0]);
		assertEquals(lines[0], Response.fromString(lines[2]).getDescription());
		// Without that property the request is not authorized and the 401 message is printed.
		assertTrue(run("com.calnemex.chat.tests.ChatTest", "").contains("Responsecode 401 received."));
	}

	@Test
	void swtChat() throws Exception {
		String out = run("com.calnemex.chat.tests.SWTChat", "\nName two RPG opcodes\nand one more\nstop\n",
				"-Dopenai.api_key=key-1");
		// Every model name the server offers must appear as a whole line of output, and the second
		// prompt sees the first exchange (3 messages).
		assertTrue(out.lines().collect(Collectors.toList()).containsAll(ChatServer.MODELS), out);
		assertTrue(out.contains("You asked: and one more -- I got 3 context messages (1 system, 1 user, 1 assistant)."), out);
		assertTrue(out.strip().endsWith("EQUAL"), out);
	}

	/** The chat's JSON round trip keeps its options, relevance and token totals. */
	@Test
	void chatJsonRoundTrip() throws Exception {
		// maxTokens 5 cuts each reply to five words, so the last reply reads "You asked: second
		// question --".
		Engine engine = engine("key-1");
		engine.setSystemMessage("You are a tester.");
		Chat chat = engine.createChat();
		chat.getChatOptions().setMaxTokens(5);
		chat.chat("first question");
		chat.chat("second question").setRelevance(ContextChatObject.CONTEXT_RELEVANT);
		String session = chat.toString();
		// Changing the engine's system message after saving shows that fromString takes the system
		// message from the session text, not from the engine.
		engine.setSystemMessage("Another role");
		Chat chat2 = Chat.fromString(engine, session);
		// Both the strings and the chats must be equal, and the restored chat is appended to the
		// engine's chats.
		assertEquals(session, chat2.toString());
		assertEquals(chat, chat2);
		assertEquals(5, chat2.getChatOptions().getMaxTokens());
		assertEquals("You are a tester.", chat2.getChatOptions().getSystemMessage());
		// Only the sum is compared, request plus response tokens.
		assertEquals(chat.getRequestTokens() + chat.getResponseTokens(), chat2.getRequestTokens() + chat2.getResponseTokens());
		assertEquals("You asked: second question --", chat2.getLastResponse().getDescription());
		assertSame(chat2, engine.getChats().getLast());
	}

	@Test
	void createChatContextByRelevance() throws Exception {
		Engine engine = engine("key-1");
		// The constructor just ran, so the static active engine is this one.
		assertSame(engine, Engine.getActiveEngine());
		List<ChatChangeEvent> created = new ArrayList<>();
		engine.getPropertyChangeSupport().addPropertyChangeListener(ChatProperties.PROP_CHAT_CREATED,
				e -> created.add((ChatChangeEvent) e));
		engine.setSystemMessage("sys");
		// Set before createChat, because a chat copies the model id when it is created.
		engine.setChatModelId("gpt-4");
		Chat chat = engine.createChat();
		assertEquals(List.of(chat), engine.getChats());
		assertSame(chat, created.get(0).getNewValue());
		assertEquals("gpt-4", chat.getChatOptions().getModelID());

		// After the settings below, the sent context is: first prompt important (whole), first
		// reply relevant (half), second prompt untouched and halved ("second-message" is 14
		// characters, cut to 7, "second-"), second reply dropped, third prompt dropped, third
		// reply whole.
		Response r1 = chat.chat("first message");
		Response r2 = chat.chat("second-message");
		Response r3 = chat.chat("third");
		r2.setRelevance(ContextChatObject.CONTEXT_IRRELEVANT);
		r1.getMessage().setRelevance(ContextChatObject.CONTEXT_IMPORTANT);
		r1.setRelevance(ContextChatObject.CONTEXT_RELEVANT);
		r3.getMessage().setRelevance(ContextChatObject.CONTEXT_IRRELEVANT);
		chat.chat("last");
		JSONObject request = fServer.getLastRequest();
		assertEquals("gpt-4", request.getString("model"));
		List<String> sent = new ArrayList<>();
		JSONArray messages = request.getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			sent.add(messages.getJSONObject(i).getString("role") + ":" + messages.getJSONObject(i).getString("content"));
		}
		String reply1 = r1.getDescription();
		assertEquals(List.of("system:sys", "user:first message", "assistant:" + reply1.substring(0, reply1.length() / 2),
				"user:second-", "assistant:" + r3.getDescription(), "user:last"), sent);
	}

	@Test
	void tokenTotalsAndEvents() throws Exception {
		// The listener records name=value and the thread of each event; clearing both after
		// createChat leaves only the submit's events.
		Engine engine = engine("key-1");
		List<String> seen = new ArrayList<>();
		List<Thread> threads = new ArrayList<>();
		engine.getPropertyChangeSupport().addPropertyChangeListener(e -> {
			seen.add(e.getPropertyName() + "=" + e.getNewValue());
			threads.add(Thread.currentThread());
		});
		Chat chat = engine.createChat();
		chat.getChatOptions().setMaxTokens(4);
		seen.clear();
		threads.clear();
		// chatSubmit returns a future; get waits at most 10 seconds for it.
		Response response = chat.chatSubmit("one two three").get(10, TimeUnit.SECONDS);
		// prompt: "one two three" (system message empty); reply cut to 4 words
		assertEquals(3, response.getRequestTokens());
		assertEquals(4, response.getResponseTokens());
		assertEquals("You asked: one two", response.getDescription());
		// Three events in order: submitted with the prompt, tokens updated with 3 + 4 = 7, then
		// response received.
		assertEquals(List.of("chat.message.submitted=one two three", "chat.tokens.updated=7",
				"chat.response.received=" + response), seen);
		// the submit's thread ends once its chat is done
		threads.get(0).join(5000);
		assertFalse(threads.get(0).isAlive());
		// prompt: "one t" (halved), "You asked: one two", "four five"
		chat.chat("four five");
		// The second request counts 8, matching 2 + 4 + 2 words of the prompt listed above. Its
		// reply is again cut to 4, and both totals add up over the two requests.
		assertEquals(3 + 8, chat.getRequestTokens());
		assertEquals(4 + 4, chat.getResponseTokens());
	}

	/** A reload leaves alone the model list that a reader holds, as the settings tab's model combo streams it. */
	@Test
	void modelsReloadWhileRead() throws Exception {
		// Loading starts without an explicit call here; awaitLoaded is the first thing done after
		// construction.
		ModelEngine models = new ModelEngine(engine("key-1"));
		awaitLoaded(models);
		List<Model> held = models.getModels();
		// An iterator advanced once before the reload must still return a further element after
		// it.
		Iterator<Model> reading = held.iterator();
		reading.next();
		models.loadChatModels();
		awaitLoaded(models);
		assertNotNull(reading.next());
		assertEquals(held.size(), models.getModels().size());
	}

	/**
	 * Polls isLoaded up to 100 times, 100 ms apart (about 10 s), then fails if the models are
	 * still not loaded.
	 */
	private static void awaitLoaded(ModelEngine pModels) throws InterruptedException {
		for (int i = 0; i < 100 && !pModels.isLoaded(); i++) Thread.sleep(100);
		assertTrue(pModels.isLoaded());
	}

	@Test
	void errorResponses() throws Exception {
		// With a null token no Authorization header is sent and the server answers 401. The
		// serialized response keeps the body under "json", whose error message names the API key.
		// A failed call adds no tokens.
		Engine noKey = engine(null);
		Chat chat = noKey.createChat();
		Response response = chat.chat("hello");
		assertTrue(response.isError());
		assertEquals("Responsecode 401 received.", response.getException().getMessage());
		assertTrue(new JSONObject(new JSONObject(response.toString()).getString("json")).getJSONObject("error")
				.getString("message").contains("API key"));
		assertEquals(0, chat.getRequestTokens() + chat.getResponseTokens());

		Chat unknown = engine("key-1").createChat();
		// An unknown model id gets 404, and the error body says model_not_found.
		unknown.getChatOptions().setModelID("no-such-model");
		response = unknown.chat("hello");
		assertTrue(response.isError());
		assertEquals("Responsecode 404 received.", response.getException().getMessage());
		assertTrue(response.toString().contains("model_not_found"));

		// With the server stopped, the connection is refused. Both failed responses, the 404 and
		// the refusal, stay in the chat, still with no tokens.
		fServer.stop();
		response = unknown.chat("hello");
		assertTrue(response.isError());
		assertEquals(java.net.ConnectException.class, response.getException().getClass());
		assertEquals(2, unknown.getResponses().size());
		assertEquals(0, unknown.getRequestTokens() + unknown.getResponseTokens());
		String session = unknown.toString();
		// The session restores even into another engine; the exception comes back as its class's
		// simple name followed by its message.
		Chat restored = Chat.fromString(noKey, session);
		assertEquals(session, restored.toString());
		assertEquals("ConnectException: Connection refused", restored.getLastResponse().getException().getMessage());
	}

	/**
	 * The session log is static and may already hold entries, so sizes are measured before each
	 * step. Turning warnings off sets level Error and logs one line about it. After that, info and
	 * warn are dropped and only the error is kept.
	 */
	@Test
	void chatLogLevels() {
		try {
			List<String> log = ChatLog.getSessionLog();
			int size = log.size();
			ChatLog.setWarningLogging(getClass(), false);
			assertEquals(size + 1, log.size());
			assertTrue(log.get(size).endsWith("Log level set to Error"));
			size = log.size();
			ChatLog.logInfo(getClass(), "info 1");
			ChatLog.logWarn(getClass(), "warn 1");
			ChatLog.logError(getClass(), "error 1");
			assertEquals(size + 1, log.size());
			assertTrue(log.get(size).endsWith("ChatEngineTest: error 1"));

			// Enabling info implies warnings, and disabling warnings turns info off as well.
			ChatLog.setInfoLogging(getClass(), true);
			assertTrue(ChatLog.isWarningLogging());
			assertTrue(log.get(log.size() - 1).endsWith("Log level set to Info"));
			ChatLog.logInfo(getClass(), "info 2");
			assertTrue(log.get(log.size() - 1).endsWith("info 2"));

			ChatLog.setWarningLogging(getClass(), false);
			assertFalse(ChatLog.isInfoLogging());
			ChatLog.setWarningLogging(getClass(), true);
			assertTrue(log.get(log.size() - 1).endsWith("Log level set to Warn"));
			ChatLog.logWarn(getClass(), "warn 2");
			ChatLog.logInfo(getClass(), "info 3");
			assertTrue(log.get(log.size() - 1).endsWith("warn 2"));
		} finally {
			// Leaves the shared level at Error for other tests.
			ChatLog.setWarningLogging(getClass(), false);
		}
	}
}
