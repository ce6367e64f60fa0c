/*
 * Event fired from a Chat that carries the previous and the newly submitted message text as its
 * old and new values; the getters cast back to Chat and String, matching the constructor's
 * parameter types.
 */
package com.calnemex.chat.core.events;

import com.calnemex.chat.core.Chat;

import java.beans.PropertyChangeEvent;

public class ChatSubmittedEvent extends PropertyChangeEvent {

  private static final long serialVersionUID = 1L;

  public ChatSubmittedEvent(Chat pChat, String pPropertyName, String pOldMessage, String pNewMessage) {
    super(pChat, pPropertyName, pOldMessage, pNewMessage);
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
  public Chat getSource() {
    return (Chat)super.getSource();
  }

}
