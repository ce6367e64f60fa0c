package com.calnemex.chat.core;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a response from the chat engine.
 *
 */
public final class Response extends ContextChatObject implements Serializable
{

	private static final String JSON = "json";

	private static final String ERROR = "error";

	private static final String EXCEPTION = "exception";

	/**
	 * JSON message key.
	 */
	private static final String MESSAGE = "message";
	/**
	 * JSON timestamp key.
	 */
	private static final String TIMESTAMP = "timestamp";
	/**
	 * JSON relevance key.
	 */
	private static final String RELEVANCE = "relevance";
	/**
	 * JSON id key.
	 */
	private static final String ID = "id";
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Response messages from the request.
	 */
	private List<ResponseMessage> fResponseMessages = new LinkedList<ResponseMessage>();
	/**
	 * The JSON reply from the Engine.
	 */
	private JSONObject fResponse;
	/**
	 * The message sent to the engine.
	 */
	private Message fMessage;
	/**
	 * Set to true if there was an error parsing the result from the request for the engine.
	 */
	private boolean fError;
	/**
	 * If there was an error with the request, this property will hold the exception. The exception
	 * may have also occurred from another reason other than connectivity.
	 */
	private Exception fException;

	/**
	 * Constructor for a response when the request to the chat gpt engine succeeded.
	 *
	 * @param pMessage Message who's there was a response for.
	 * @param pResponse JSON string containing the status object.
	 */
	public Response(Message pMessage, String pResponse)
	{
		fMessage = pMessage;
		if (pResponse != null)
		{
			// In this constructor, a reply that is not JSON throws JSONException out of the
			// constructor.
			fResponse = new JSONObject(pResponse);
		}
		else
		{
			// A null reply becomes an empty object. With no choices, the single response message
			// reads "Error parsing: ..." instead of engine content.
			fResponse = new JSONObject();
		}

		// At this point fError is still false, so the choices are parsed rather than skipped.
		loadResponseMessages(fResponse);
		setError(false);
		// A reply gets relevance 2 and an error gets 0, compared with 1 for a sent message.
		setRelevance(CONTEXT_IMPORTANT);
	}

	/**
	 * Constructor for a response when there was an error talking to the ChatGPT engine.
	 *
	 * @param pMessage Message that created the response.
	 * @param pException Exception that resulted from the message.
	 * @param pResponse String JSON reply from the engine or other error.
	 */
	public Response(Message pMessage, Exception pException, String pResponse)
	{
		fMessage = pMessage;
		fException = pException;

		if (pResponse != null)
		{
			try
			{
				fResponse = new JSONObject(pResponse);
			}
			catch (Exception e)
			{
				// A reply that is not valid JSON is replaced by an object holding the exception
				// message under "error".
				defaultErrorResponse(pException);
			}
		}
		else
		{
			defaultErrorResponse(pException);
		}

		// Set before loading, so the messages hold the error instead of parsed choices.
		setError(true);
		loadResponseMessages(fResponse);
		setRelevance(CONTEXT_IRRELEVANT);
	}

	/**
	 * Load the response messages from the response that the engine returned.
	 *
	 * @param response JSON response from the engine that contains one or more response messages.
	 */
	private void loadResponseMessages(JSONObject response)
	{
		fResponseMessages = new LinkedList<ResponseMessage>();
		if (isError())
		{
			fResponseMessages.add(new ResponseMessage(this, "Error was reveived: " + getException().getMessage()));
			return;
		}

		try
		{
			// This reads fResponse rather than the parameter; in every call shown, both refer to
			// the same object.
			JSONArray choices = fResponse.getJSONArray("choices");
			Iterator<Object> it = choices.iterator();

			while (it.hasNext())
			{
				// Each choice must be an object whose message object holds content. Any other
				// shape ends the loop and appends one parse error after the messages already
				// added.
				JSONObject choice = (JSONObject) it.next();
				JSONObject msg = (JSONObject) choice.get("message");
				fResponseMessages.add(new ResponseMessage(this, msg.get("content").toString()));
			}
		}
		catch (Exception e)
		{
			setError(true);
			// fall back to the parse exception when no exception was set
			Exception cause = getException() != null ? getException() : e;
			fResponseMessages.add(new ResponseMessage(this, "Error parsing: " + cause.getMessage()));
		}
	}

	/**
	 * Set the error response of the error result was sent from the Engine.
	 *
	 * @param pException Exception that the engine sent in its error result.
	 */
	private void defaultErrorResponse(Exception pException)
	{
		fResponse = new JSONObject();
		// append stores the value inside a JSONArray under "error". pException must not be null,
		// since its message is read.
		fResponse.append(ERROR, pException.getMessage());
	}

	/**
	 * Set the exception related to this response object.
	 * @param pException Exception that the engine sent in its error result.
	 */
	void setException(Exception pException)
	{
		fException = pException;
	}
	/**
	 * Return the exception set for the response object.
	 * @return Exception set for this response, or null if none was set.
	 */
	public Exception getException()
	{
		return fException;
	}

	/**
	 * Return the message that created the Response object.
	 *
	 * @return Message that created the Response object.
	 */
	public Message getMessage()
	{
		return fMessage;
	}

	/**
	 * Return the response messages that were returned by the engine.
	 *
	 * @return List of response messages returned by the engine.
	 */
	public List<ResponseMessage> getResponseMessages()
	{
		return fResponseMessages;
	}

	/**
	 * Return the error state of the engine. An exception may have been
	 * thrown communicating with the engine.
	 *
	 * @return True if there was an error communicating with the engine.
	 */
	public boolean isError()
	{
		return fError;
	}

	/**
	 * Set the error state of the engine.
	 *
	 * @param pError True when there was an error communicating with the engine.
	 */
	void setError(boolean pError)
	{
		fError = pError;
	}

	/**
	 * Get the completion tokens reported by the engine for the request.
	 *
	 * @return Returns the number of completion tokens, or 0 if not available.
	 */
	public int getResponseTokens()
	{
		try
		{
			JSONObject usage = fResponse.getJSONObject("usage");
			// Both token getters return 0 when usage is missing or the count is absent.
			return usage.optInt("completion_tokens", 0);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Get the tokens used in this request, for this object.
	 *
	 * @return Number of tokens used to make the request to the engine.
	 */
	public int getRequestTokens()
	{
		try
		{
			JSONObject usage = fResponse.getJSONObject("usage");
			return usage.optInt("prompt_tokens", 0);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Create a Response object from a JSON representation of that object.
	 *
	 * @param pObject JSON String representation  of a Response object.
	 * @return Response object version of the JSON string or null for an error.
	 */
	public static Response fromString(String pObject)
	{
		try
		{
			JSONObject response = new JSONObject(pObject);
			Message msg = Message
					.fromString(response.getJSONObject(MESSAGE).toString());
			String json = response.getString(JSON);
			// The stored reply is parsed again through the success constructor. The timestamp,
			// relevance and error flag read below then replace the values that constructor set.
			Response resp = new Response(msg, json);

			resp.setTimeStamp(response.optLong(TIMESTAMP, Calendar.getInstance().getTimeInMillis()));
			resp.setRelevance(response.optInt(RELEVANCE, CONTEXT_RELEVANT));
			// A missing error key counts as an error.
			resp.setError(response.optBoolean(ERROR, true));
			resp.setID(response.getString(ID));
			if (response.has(EXCEPTION))
			{
				// The rebuilt exception is a plain Exception. Its message is the "Name: message"
				// text written by toString, and the original type is not restored.
				Exception ex = new Exception(response.getString(EXCEPTION));
				resp.setException(ex);
			}
			return resp;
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
		JSONObject me = new JSONObject();
		me.put(ID, getID());
		me.put(RELEVANCE, getRelevance());
		me.put(TIMESTAMP, getTimeStamp());
		// The sent message is nested as an object, while the engine reply is stored as a string
		// under "json".
		me.put(MESSAGE, new JSONObject(getMessage().toString()));
		me.put(JSON, fResponse.toString());
		me.put(ERROR, isError());
		if (getException() != null)
		{
			// A plain Exception, as fromString rebuilds it, is written by its message alone, so a restored
			// response writes the same text again.
			me.put(EXCEPTION, getException().getClass() == Exception.class ? getException().getMessage()
					: MessageFormat.format("{0}: {1}", getException().getClass().getSimpleName(), getException().getMessage()));
		}

		return me.toString();
	}

	@Override
	public String getDescription()
	{
		// The reply text: the first response message (for an error, the error text).
		return fResponseMessages.isEmpty() ? "" : fResponseMessages.get(0).getText();
	}

	@Override
	public ResponseMessage[] getChildren()
	{
		return getResponseMessages().toArray(new ResponseMessage[0]);
	}

	@Override
	public ChatObject getParent()
	{
		// The sent message is the tree parent, and each ResponseMessage is a child.
		return getMessage();
	}
}
