package com.calnemex.common.util.models;

import java.util.Map;

/**
 * 
 * <p>
 * The ICdxferCmd interface.<br>
 * Defines the basic features for the Cdxfer API Command Objects
 * </p>
 *
 */
public interface ICdxferCmd extends Comparable<Object> {

	// METHODS
	/** @return the name of the command (e.g. ls/help/ntq/...) */
	public String getName();
	
	/** Logically this method is referring only to INPUT parameters */
	public int getArgCount();
	
	/** @return whether the command returns an output or not */
	public boolean hasOutput();
	
	/** @return the output details of the command */
	public String toString();
	
	/** @return the command description */
	public String getDescription();
	
	/** @return the command 'list object' reference */
	public Map<String, Object> getCommandList();

	/**
	 * Retrieve the Command numeric value.
	 * @return the Command value.
	 */
	public int getIntValue();
}
