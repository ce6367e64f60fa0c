package com.calnemex.common.util.models;

/**
 * 
 * <p>
 * The ICdxferClient interface.<br>
 * Defines the CdxferClient API.
 * </p>
 *
 */
public interface ICdxferClient {

	// METHODS
	/**
	 * Execute a Command on the API.
	 * @param reqObj the object with the command parameters and configuration.
	 * @return a ICdxferReply object containing all possible data gathered from the execution.
	 */
	public ICdxferReply fx_Cmd(ICdxferRequest reqObj);
	
	/**
	 * Sets the API Host [used by Omxfer].
	 * @param host the Omxfer Host.
	 */
	public void setHost(String host);
	/**
	 * The API Host [used by Omxfer].
	 * @return the Omxfer Host.
	 */
	public String getHost();
	
	/**
	 * Terminate the session used by the API.
	 * Usually called when the API won't receive calls anymore.
	 */
	public void fx_Disconnect();
	
	/**
	 * Check if the Client support the Omxfer application protocol
	 * @return if the Client support the Omxfer application protocol
	 */
	public boolean isOmxferClient();
}
