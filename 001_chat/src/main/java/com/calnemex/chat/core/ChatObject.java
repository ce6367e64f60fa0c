/*
 * Base for items in the chat tree. Each object gets a random UUID identity and a creation time in
 * milliseconds, and subclasses supply description, children and parent. Equality and hash code
 * depend on the ID alone, so a chat restored with setID equals the one it was saved from.
 */
package com.calnemex.chat.core;

import java.util.UUID;

public abstract class ChatObject {

	private String fID = UUID.randomUUID().toString();

	protected long fTimeStamp = System.currentTimeMillis();

	public String getID() {
		return fID.toString();
	}

	public long getTimeStamp() {
		return fTimeStamp;
	}

	void setTimeStamp(long pTimeStamp) {
		fTimeStamp = pTimeStamp;
	}

	/**
	 * Package-private, for restoring saved objects. A new ID changes hashCode, so an object should
	 * not get a new ID while it sits in a hash-based collection.
	 */
	void setID(String pID) {
		fID = pID;
	}

	public abstract String getDescription();

	public abstract ChatObject[] getChildren();

	public abstract ChatObject getParent();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fID == null) ? 0 : fID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ChatObject)) {
			return false;
		}
		ChatObject other = (ChatObject) obj;
		if (fID == null) {
			if (other.fID != null) {
				return false;
			}
		} else if (!fID.equals(other.fID)) {
			return false;
		}
		return true;
	}

}
