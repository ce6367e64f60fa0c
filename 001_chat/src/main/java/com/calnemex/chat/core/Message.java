package com.calnemex.chat.core;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * A message to be sent to chat gpt.
 */
public class Message extends ContextChatObject implements Serializable
{
	private static final String MESSAGE = "message";
	private static final String TIMESTAMP = "timestamp";
	private static final String RELEVANCE = "relevance";
	private static final String ID = "id";

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/** Message to send to the engine. */
	private String fMessage;

	/**
	 * Constructor.
	 * @param pMessage Message to create the object with.
	 */
	public Message(String pMessage)
	{
		// A null message becomes the empty string, so getMessage and getDescription never return
		// null.
		fMessage = pMessage == null ? "" : pMessage;
		// Messages default to relevance 1; a Response uses 2 on success and 0 on error.
		setRelevance(CONTEXT_RELEVANT);
	}

	/**
	 * Return the message.
	 * @return The message to send to the engine.
	 */
	public String getMessage()
	{
		return fMessage;
	}

	/**
	 * Create a message object from a JSON representation.
	 * @param pJson JSON string to create the object from.
	 * @return Message object loaded with the data from the string.
	 */
	public static Message fromString(String pJson)
	{
		try
		{
			JSONObject msg = new JSONObject(pJson);
			Message message = new Message(msg.getString(MESSAGE));
			// A missing timestamp falls back to the current time, and a missing relevance falls
			// back to 1.
			message.setTimeStamp(msg.optLong(TIMESTAMP, Calendar.getInstance().getTimeInMillis()));
			message.setRelevance(msg.optInt(RELEVANCE, CONTEXT_RELEVANT));
			// The message and id keys are required. If either is missing, the exception is printed
			// and null is returned.
			message.setID(msg.getString(ID));

			return message;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public String toString()
	{
		// Writes the same keys that fromString reads, so the output can be parsed back.
		// Response.toString nests this output.
		JSONObject me = new JSONObject();
		me.put(ID, getID());
		me.put(RELEVANCE, getRelevance());
		me.put(TIMESTAMP, getTimeStamp());
		me.put(MESSAGE, getMessage());
		return me.toString();
	}

	@Override
	public String getDescription()
	{
		return fMessage;
	}

	@Override
	public ChatObject[] getChildren()
	{
		return new ChatObject[0];
	}

	@Override
	public Chat getParent()
	{
		// A message is a tree root, with no parent and no children.
		return null;
	}
}
