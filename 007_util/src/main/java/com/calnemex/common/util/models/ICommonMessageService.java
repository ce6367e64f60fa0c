/*
 * Declares a contract for showing a text message to the user at one of three levels: info, warning
 * or error.
 */
package com.calnemex.common.util.models;

/**
 * <p>
 * The ICommonMessageService interface.<br>
 * </p>
 */
public interface ICommonMessageService {
  
  
  ////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS   /
  ////////////////////

  public void showInfoMessage( final String msg );
  
  public void showWarningMessage( final String msg );
  
  public void showErrorMessage( final String msg );
}
