/*
 * Carries a named settings change from a ChatWidget, holding old and new values as Strings; the
 * getters narrow the inherited Object results by casting, so listeners need no casts.
 */
package com.calnemex.chat.ui.events;

import com.calnemex.chat.ui.ChatWidget;

import java.beans.PropertyChangeEvent;

public class SettingsChangedEvent extends PropertyChangeEvent{
	private static final long serialVersionUID= 1L;
	
	/**
	 * Taking only a ChatWidget source and String values keeps the getters' casts from failing.
	 */
	public SettingsChangedEvent(ChatWidget source, String propertyName, String oldValue, String newValue) {
		super(source, propertyName, oldValue, newValue);
	}

	@Override
	public String getOldValue() {
		return (String)super.getOldValue();
	}

	@Override
	public String getNewValue() {
		return (String)super.getNewValue();
	}

	@Override
	public ChatWidget getSource() {
		return (ChatWidget)super.getSource();
	}
}
