/*
 * Event from a ModelEngine whose old and new values are lists of models; ConsoleChat's
 * models-loaded listener reads getNewValue and prints each model ID.
 */
package com.calnemex.chat.core.events;

import com.calnemex.chat.core.Model;
import com.calnemex.chat.core.ModelEngine;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class ModelChangeEvent extends PropertyChangeEvent {

  private static final long serialVersionUID = 1L;

  public ModelChangeEvent(ModelEngine pModelEngine, String pPropertyName, List<Model> pOldList, List<Model> pNewList) {
    super(pModelEngine, pPropertyName, pOldList, pNewList);
  }

  @Override
  public List<Model> getOldValue() {
    // The cast is unchecked because generic types are erased, but the constructor only accepts
    // List<Model>.
    return (List<Model>)super.getOldValue();
  }

  @Override
  public List<Model> getNewValue() {
    return (List<Model>)super.getNewValue();
  }

  @Override
  public ModelEngine getSource() {
    return (ModelEngine)super.getSource();
  }

}
