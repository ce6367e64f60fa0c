/*
 * Per-chat request settings with defaults of 2048 max tokens, temperature 0.4 and zero penalties.
 * getAdditionalRequestOptions sends them with each request, and toString and fromString save and
 * restore them as JSON. Each options object is tied to the Chat given to its constructor, and
 * Chat.setChatOptions accepts it only for that chat.
 */
package com.calnemex.chat.core;

import org.json.JSONObject;

public class ChatOptions {

	private static final String MODEL = "model";

	private static final String SYSTEM_MESSAGE = "system_message";

	private static final String TEMPERATURE = "temperature";

	private static final String PRESENCE_PENALTY = "presence_penalty";

	private static final String MAX_TOKENS = "max_tokens";

	private static final String FREQUENCY_PENALTY = "frequency_penalty";

	private float fFrequencyPenalty = 0.0f;
	private int fMaxTokens = 2048;
	private float fPresencePenalty = 0.0f;

	private String fSystemMessage = null;

	private float fTemperature = 0.4f;

	private String fModelID;

	/**
	 * The owning chat, checked by Chat.setChatOptions.
	 */
	private Chat fChat;

	public ChatOptions(Chat chat) {
		fChat = chat;
	}

	public void setMaxTokens(int pMaxTokens) {
		fMaxTokens = pMaxTokens;
	}

	/** Every completion have a max value. This is to limit it */
	public int getMaxTokens() {
		return fMaxTokens;
	}

	public void setPresencePenalty(float pPresencePenalty) {
		fPresencePenalty = pPresencePenalty;

	}

	public float getPresencePenalty() {
		return fPresencePenalty;
	}

	/** This is in the messages object. This is the system message that gives the context. */
	public void setSystemMessage(String pSystemMessage) {
		// Null is stored as empty, so the default text in getSystemMessage appears only until a
		// setter has been called.
		fSystemMessage = pSystemMessage == null ? "" : pSystemMessage;
	}

	public String getSystemMessage() {
		return fSystemMessage == null ? "You are a friendly assistant." : fSystemMessage;
	}

	public void setTemperature(float pTemperature) {
		fTemperature = pTemperature;
	}

	public float getTemperature() {
		return fTemperature;
	}

	public void setFrequencyPenalty(float pFrequencyPenalty) {
		fFrequencyPenalty = pFrequencyPenalty;

	}

	public float getFrequencyPenalty() {
		return fFrequencyPenalty;
	}

	@Override
	public String toString() {
		JSONObject result = new JSONObject();
		result.put(MAX_TOKENS, fMaxTokens);
		result.put(FREQUENCY_PENALTY, fFrequencyPenalty);
		result.put(PRESENCE_PENALTY, fPresencePenalty);
		result.put(TEMPERATURE, fTemperature);
		result.put(SYSTEM_MESSAGE, getSystemMessage());
		result.put(MODEL, fModelID);
		return result.toString();
	}

	/**
	 * Any missing or mistyped key makes the whole result null instead of throwing;
	 * Chat.setChatOptions then rejects that null.
	 */
	public static ChatOptions fromString(Chat pChat, String pJSON) {
		try {
			JSONObject json = new JSONObject(pJSON);
			ChatOptions result = new ChatOptions(pChat);
			result.setMaxTokens(json.getInt(MAX_TOKENS));
			result.setFrequencyPenalty(json.getFloat(FREQUENCY_PENALTY));
			result.setPresencePenalty(json.getFloat(PRESENCE_PENALTY));
			result.setTemperature(json.getFloat(TEMPERATURE));
			result.setSystemMessage(json.getString(SYSTEM_MESSAGE));
			result.setModelID(json.getString(MODEL));
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unlike toString, this omits the system message, which Chat sends as the first entry of
	 * "messages" instead.
	 */
	public JSONObject getAdditionalRequestOptions() {
		JSONObject result = new JSONObject();
		result.put(MAX_TOKENS, getMaxTokens());
		result.put(MODEL, getModelID());
		result.put(FREQUENCY_PENALTY, getFrequencyPenalty());
		result.put(PRESENCE_PENALTY, getPresencePenalty());
		result.put(TEMPERATURE, getTemperature());
		return result;
	}

	public void setModelID(String pModelID) {
		fModelID = pModelID;
	}

	public String getModelID() {
		return fModelID;
	}

	public Chat getChat() {
		return fChat;
	}
}
