/*
 * One JUnit test runs ChatHostStartup in a workbench through HostRun, pointed at a stub chat
 * server on a free port. It then checks the properties the startup recorded and the last request
 * the server received.
 */
package com.calnemex.host;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import stubs.chatserver.ChatServer;

/**
 * The chat plug-in in the real workbench (eclipse/run): its commands open the view and ask about a text selection, and the
 * chat server's reply shows in the view.
 */
class ChatHostTest {

	@Test
	void chatCommandsInWorkbench() throws Exception {
		// Port 0 lets the system pick a free port, which getPort passes into the endpoint URL.
		ChatServer server = new ChatServer(0, "/v1");
		try {
			Properties seen = HostRun.run(ChatHostStartup.class, List.of("-Dopenai.api_key=host-test-key",
					"-Dopenai.endpoint=http://127.0.0.1:" + server.getPort() + "/v1/", "-Djdk.net.hosts.file=/dev/null"));
			// An "error" property holds the stack trace of a step that threw, shown as the failure
			// message.
			assertNull(seen.getProperty("error"), seen.getProperty("error"));
			assertEquals("true", seen.getProperty("view"));
			assertEquals("disabled", seen.getProperty("questionWithoutText"));
			assertEquals("false", seen.getProperty("questionWithoutWindow"));
			assertEquals(ChatHostStartup.SUBJECT, seen.getProperty("subject"));
			JSONArray messages = server.getLastRequest().getJSONArray("messages");
			String question = ChatHostStartup.SUBJECT + "\n\n" + ChatHostStartup.QUESTION + "\n";
			assertEquals(question, messages.getJSONObject(messages.length() - 1).getString("content"));
			// Expected text collapses whitespace: "int sub(int a, int b) { return a - b; } Why
			// does it subtract?" after "You asked: " and before " --".
			assertTrue(seen.getProperty("output").contains("You asked: " + question.trim().replaceAll("\\s+", " ") + " --"),
					seen.getProperty("output"));
			// A positive count with no leading zero, e.g. "42 Tokens".
			assertTrue(seen.getProperty("tokens").matches("[1-9]\\d* Tokens"), seen.getProperty("tokens"));
		} finally {
			server.stop();
		}
	}
}
