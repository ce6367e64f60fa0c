package com.calnemex.common.util;

public class GravityReply implements IGravityReply
{
	private GravitySeverity severity = null;
	private String message = "";
	private String additionalInfo = "";
	private Exception exception = null;
        
    /**
     * These shared instances have setters, so a change made through one is seen by every holder.
     */
    public static final GravityReply OK = new GravityReply();
    public static final GravityReply ERROR = new GravityReply(GravitySeverity.ERROR, "");
    public static final GravityReply WARNING = new GravityReply(GravitySeverity.WARNING, "");

	public GravityReply()
	{
		this.severity = GravitySeverity.OK;
	}
	
	public GravityReply(GravitySeverity severity, String message)
	{
		this.severity = severity;
		// message and additionalInfo are never null: null arguments are ignored, and both default
		// to "".
		if (message != null)
		    this.message = message;
	}
	
	public GravityReply(GravitySeverity severity, String message, Exception exception)
	{
		this.severity = severity;
		if (message != null)
		    this.message = message;
		this.exception = exception;
	}
	
	/**
	 * Creates a reply carrying additional information next to the message.
	 * @param severity
	 * @param message
	 * @param additionalInfo
	 */
	public GravityReply(GravitySeverity severity, String message,
		    String additionalInfo) {
	    this.severity = severity;
	    if (message != null)
		this.message = message;
	    if (additionalInfo != null)
		this.additionalInfo = additionalInfo;
	}
	
	/**
	 * @return Returns the severity.
	 */
	public GravitySeverity getSeverity()
	{
		return severity;
	}
	
	/**
	 * @param severity The severity to set.
	 */
	public void setSeverity(GravitySeverity severity)
	{
		this.severity = severity;
	}
	
	/**
	 * @return Returns the message.
	 */
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * @param message The message to set.
	 */
	public void setMessage(String message)
	{
		if (message != null)
		    this.message = message;
	}
	
	/**
	 * @return Returns the exception.
	 */
	public Exception getException()
	{
		return exception;
	}
	
	/**
	 * @param exception The exception to set.
	 */
	public void setException(Exception exception)
	{
		this.exception = exception;
	}
	
	/**
	 * @param throwable The throwable to wrap as the exception.
	 */
	public void setException(Throwable throwable)
	{
	    if (throwable != null)
	        this.exception = new Exception(throwable);
	    else
	        this.exception = null;
	}
	
	/**
	 * Does this reply have error severity?
	 */
	public boolean hasError()
	{
	    // Severities are compared by reference. FATAL, UNEXPECTED and UNKNOWN make this,
	    // hasWarning and isOK all return false.
	    if (severity == GravitySeverity.ERROR)
	        return true;
		return false;	
	}
	
	public boolean hasWarning()
	{
		if (severity == GravitySeverity.WARNING)
		    return true;
		return false;
	}
	
	/**
	 * Does this have an exception to report?
	 */
	public boolean hasException()
	{
	    if (exception != null)
	        return true;
	    return false;
	}

	public boolean isOK()
	{
	    if (severity == GravitySeverity.OK)
	        return true;
	    return false;
	}
	
	/**
	 * Present a formatted message
	 */
	public String toString()
	{
	    return "Severity=[" + severity.getName() + "]; Message=[" + message + "]";
	}

	public String getAdditionalInfo() {
	    return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
    	    if (additionalInfo != null)
    		this.additionalInfo = additionalInfo;
	}
	
}
