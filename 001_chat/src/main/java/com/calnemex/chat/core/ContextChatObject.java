package com.calnemex.chat.core;

public abstract class ContextChatObject extends ChatObject {

	public static final int CONTEXT_IRRELEVANT = 0;
	public static final int CONTEXT_RELEVANT = 1;
	public static final int CONTEXT_IMPORTANT = 2;

	/**
	 * The default is CONTEXT_IRRELEVANT. Values are not checked against the three constants.
	 */
	private int fRelevance = CONTEXT_IRRELEVANT;

	/**
	 * Sets the context relevancy: irrelevant objects are not sent as context,
	 * relevant ones are sent shortened to half, important ones are sent in full.
	 */
	public void setRelevance(int pRelevance) {
		fRelevance = pRelevance;
	}

	public int getRelevance() {
		return fRelevance;
	}

}
