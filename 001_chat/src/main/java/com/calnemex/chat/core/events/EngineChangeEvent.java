/*
 * Event whose old and new values are Engine objects. Its source can be any Object, so getSource is
 * left untyped and only the value getters are narrowed.
 */
package com.calnemex.chat.core.events;

import com.calnemex.chat.core.Engine;

import java.beans.PropertyChangeEvent;

public class EngineChangeEvent extends PropertyChangeEvent {

  private static final long serialVersionUID = 1L;

  public EngineChangeEvent(Object pSource, String pPropertyName, Engine pOldEngine, Engine pNewEngine) {
    super(pSource, pPropertyName, pOldEngine, pNewEngine);
  }

  @Override
  public Engine getOldValue() {
    return (Engine)super.getOldValue();
  }

  @Override
  public Engine getNewValue() {
    return (Engine)super.getNewValue();
  }

}
