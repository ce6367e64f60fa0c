/*
 * Holds the property names that serve as keys when listeners are registered and events are fired;
 * a listener added for one name receives only events fired under that same name.
 */
package com.calnemex.chat.core.events;

public class ChatProperties
{
	public final static String PROP_CHAT_CREATED = "chat.created";
	public static String PROP_MODELS_LOADED = "models.loaded";
	public static String PROP_CHAT_RESPONSE_RECEIVED = "chat.response.received";
	public static String PROP_CHAT_SUBMITTED = "chat.message.submitted";
	public static String PROP_CHAT_TOKENS_UPDATED = "chat.tokens.updated";
	public static String PROP_ENGINE_REPLACED = "engine.replaced";

}
