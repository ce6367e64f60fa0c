package com.calnemex.chat.core;

import com.calnemex.chat.core.events.ChatChangeEvent;
import com.calnemex.chat.core.events.ChatProperties;
import com.calnemex.chat.core.events.ChatPropertyChangeSupport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * Root of the chat tree: holds the chats, the listeners and the settings new chats take, and
 * builds the authenticated connections to the endpoint. The newest engine is the active one.
 */
public class Engine extends ChatObject {

	public static final String URL_COMPLETIONS = "chat/completions";

	public static final String DEFAULT_CHAT_MODEL = "gpt-3.5-turbo";

	private static Engine fActiveEngine;

	private final String fToken;

	private final String fOrganization;

	/** The system property openai.endpoint replaces the public endpoint, e.g. with a local server. */
	private String fEndPoint = System.getProperty("openai.endpoint", "https://api.openai.com/v1/");

	private String fSystemMessage;

	private String fChatModelId = DEFAULT_CHAT_MODEL;

	private final LinkedList<Chat> fChats = new LinkedList<>();

	private final ChatPropertyChangeSupport fPropertyChangeSupport = new ChatPropertyChangeSupport(this);

	public Engine(String pToken, String pOrganization) {
		fToken = pToken;
		fOrganization = pOrganization;
		fActiveEngine = this;
	}

	public static Engine getActiveEngine() {
		return fActiveEngine;
	}

	public LinkedList<Chat> getChats() {
		return fChats;
	}

	/**
	 * The new chat takes the model id and system message set now; listeners get PROP_CHAT_CREATED.
	 */
	public Chat createChat() {
		Chat chat = new Chat(this, fChatModelId);
		fChats.add(chat);
		fPropertyChangeSupport.firePropertyChange(new ChatChangeEvent(this, ChatProperties.PROP_CHAT_CREATED, null, chat));
		return chat;
	}

	public ChatPropertyChangeSupport getPropertyChangeSupport() {
		return fPropertyChangeSupport;
	}

	/**
	 * A JSON connection, with the bearer token and organization headers when they are set.
	 */
	public HttpURLConnection getConnection(String pMethod, String pUrl) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(pUrl).openConnection();
		con.setRequestMethod(pMethod);
		con.setRequestProperty("Content-Type", "application/json");
		if (fToken != null && !fToken.isEmpty()) {
			con.setRequestProperty("Authorization", "Bearer " + fToken);
		}
		if (fOrganization != null && !fOrganization.isEmpty()) {
			con.setRequestProperty("OpenAI-Organization", fOrganization);
		}
		return con;
	}

	public String getEndpoint(String pSuffix) {
		return fEndPoint + pSuffix;
	}

	public void setEndPoint(String pEndPoint) {
		fEndPoint = pEndPoint;
	}

	public String getSystemMessage() {
		return fSystemMessage;
	}

	public void setSystemMessage(String pSystemMessage) {
		fSystemMessage = pSystemMessage;
	}

	public void setChatModelId(String pChatModelId) {
		fChatModelId = pChatModelId;
	}

	@Override
	public String getDescription() {
		return "Engine at " + fEndPoint;
	}

	@Override
	public Chat[] getChildren() {
		return fChats.toArray(new Chat[0]);
	}

	@Override
	public ChatObject getParent() {
		return null;
	}

}
