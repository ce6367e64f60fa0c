package com.calnemex.common.util.models;

/**
 * 
 * <p>
 * The ICdxferReply interface.<br>
 * Defines the basic expected features from any class that implements a Reply from Omxfer.
 * </p>
 *
 */
public interface ICdxferReply {

	// METHODS
	/**
	 * To be used with extreme care: by calling this API you are overriding the thrown message 
	 * from the system with a less context related message read from a property file.
	 * It is really intended to be used in a few circumstances, for example when the system
	 * engine has an exception but you <i>know</i> for sure that the 'usual' error message coming from it may be
	 * replaced with something hand made by you and 'general'.
	 * @param msg the new message.
	 */
	public void setMessage(String msg);
	
	/** @return true when the reply is ok (even though with warnings), otherwise false */
	public boolean isOK();
	
	/** @return true when the reply has a warning, otherwise false */
	public boolean hasWarning();
	
	/** @return true when the reply has an error, otherwise false */
	public boolean hasError();
	
	/** @return true when the reply has an exception engine, otherwise false */
	public boolean hasException();
	
	/** @return the reply severity */
	public ISeverity getSeverity();
	
	/** @return the reply message */
	public String getMessage();
	
	/** 
	 * @return null or the Exception, in case an Exception is thrown from the underlying engine
	 *         (e.g. Omxfer or SNA) 
	 *         See also <code>hasException()</code>.
	 */
	public Exception getException();
	
	/** @return any additional info about the reply, either extra info or exception messages */
	public String getAdditionalInfo();

  /** @return the Return Code retrieved */
  public CdxferRC getCdxferRC();
  
  /** @param parms the client reply output parms */
  public void setOutputParms(String[] parms);
  
  /**
   * @return null or the Cdxfer client reply output
   *         in parameters sent in response to an incoming request     
   */
  public String[] getOutputParms();

  /**
   * @return the Cdxfer client reply output parameters string array length
   */
  public int getOutputParmsLength();
  
	/**
	 * Internal API used to set the Exception coming from the engine, if any.
	 * @param e the Exception thrown from the engine.
	 */
	public void setException(final Exception e);
}
