/*
 * Listener registry for engine events that also keeps its Engine source in its own field, so
 * getSource returns it typed as Engine without a cast.
 */
package com.calnemex.chat.core.events;

import com.calnemex.chat.core.Engine;

import java.beans.PropertyChangeSupport;

public class ChatPropertyChangeSupport extends PropertyChangeSupport
{
	private static final long serialVersionUID = 1L;

	private Engine fSource;

	public ChatPropertyChangeSupport(Engine pSource)
	{
		super(pSource);
		fSource = pSource;
	}

	public Engine getSource()
	{
		return fSource;
	}
}
