package com.calnemex.chat.core;

/**
 * Response message from the ChatGPT engine for a sent prompt message.
 *
 */
public final class ResponseMessage extends ChatObject
{
	/**
	 * Response from the engine the message of this object is intended for.
	 */
	private Response fPResponse;

	/**
	 * Message that this response message is intended to be a reply for.
	 */
	private String fPResponseMessage;

	/**
	 * Constructor for an ResponseMessage.
	 *
	 * @param pResponse The response object the message is intended for.
	 * @param pResponseMessage The response message from the engine.
	 */
	public ResponseMessage(Response pResponse, String pResponseMessage)
	{
		// The owning response becomes the tree parent returned by getParent.
		fPResponse = pResponse;
		fPResponseMessage = pResponseMessage;
	}
	@Override
	public String getDescription()
	{
		// The description is the reply text. Response messages have no children.
		return getText();
	}

	/**
	 * Get the response message text.
	 *
	 * @return The response message from the engine.
	 */
	public String getText()
	{
		return fPResponseMessage;
	}
	@Override
	public ChatObject[] getChildren()
	{
		return new ChatObject[0];
	}
	@Override
	public Response getParent()
	{
		return fPResponse;
	}
}
