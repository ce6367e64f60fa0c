/*
 * Event from a Chat that reports a change in a token count.
 */
package com.calnemex.chat.core.events;

import com.calnemex.chat.core.Chat;

import java.beans.PropertyChangeEvent;

public class TokensChangedEvent extends PropertyChangeEvent {

  private static final long serialVersionUID = 1L;

  public TokensChangedEvent(Chat pChat, String pPropertyName, int pOldTokens, int pNewTokens) {
    // The int counts are autoboxed to Integer; when fired through PropertyChangeSupport, equal old
    // and new counts notify no listener.
    super(pChat, pPropertyName, pOldTokens, pNewTokens);
  }

  @Override
  public Integer getOldValue() {
    return (Integer)super.getOldValue();
  }

  @Override
  public Integer getNewValue() {
    return (Integer)super.getNewValue();
  }

  @Override
  public Chat getSource() {
    return (Chat)super.getSource();
  }

}
