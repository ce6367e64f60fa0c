/*
 * Property change event whose source is an Engine and whose old and new values are Chat objects.
 * The overriding getters cast the stored values back, and the constructor's parameter types make
 * those casts hold.
 */
package com.calnemex.chat.core.events;

import com.calnemex.chat.core.Chat;
import com.calnemex.chat.core.Engine;

import java.beans.PropertyChangeEvent;

public class ChatChangeEvent extends PropertyChangeEvent {

  private static final long serialVersionUID = 1L;

  public ChatChangeEvent(Engine pEngine, String pPropertyName, Chat pOldChat, Chat pNewChat) {
    super(pEngine, pPropertyName, pOldChat, pNewChat);
  }

  @Override
  public Chat getOldValue() {
    return (Chat)super.getOldValue();
  }

  @Override
  public Chat getNewValue() {
    return (Chat)super.getNewValue();
  }

  @Override
  public Engine getSource() {
    return (Engine)super.getSource();
  }

}
