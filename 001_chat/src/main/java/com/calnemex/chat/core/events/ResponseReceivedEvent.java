/*
 * Event fired from a Chat when a Response arrives, holding the previous and the new Response as
 * old and new values; the getters cast back to Response and Chat, as the constructor's types
 * guarantee.
 */
package com.calnemex.chat.core.events;

import com.calnemex.chat.core.Chat;
import com.calnemex.chat.core.Response;

import java.beans.PropertyChangeEvent;

public class ResponseReceivedEvent extends PropertyChangeEvent {

  private static final long serialVersionUID = 1L;

  public ResponseReceivedEvent(Chat pChat, String pPropertyName, Response pOldResponse, Response pNewResponse) {
    super(pChat, pPropertyName, pOldResponse, pNewResponse);
  }

  @Override
  public Response getOldValue() {
    return (Response)super.getOldValue();
  }

  @Override
  public Response getNewValue() {
    return (Response)super.getNewValue();
  }

  @Override
  public Chat getSource() {
    return (Chat)super.getSource();
  }

}
