package com.calnemex.common.util.models;

/**
 * 
 * <p>
 * The ICdxferRequest interface.<br>
 * Defines the basic features for the Cdxfer API Objects that are submitted to it.
 * </p>
 *
 */
public interface ICdxferRequest {

	// METHODS
	
	/** @return the requested Command object */
	public ICdxferCmd getCmd();
	
	/** @return the input parms of the requesting command */
	public String[] getInputParms();
}
