package com.calnemex.common.util.models;

/**
 * 
 * <p>
 * The ISeverity interface.<br>
 * Defines the Severity object features, which refer to the severity value associated to the definition of a RunStatus.
 * </p>
 *
 */
public interface ISeverity {
	
	// METHODS
	/** @return the Severity name */
	public String getName();
	
	/**
	 * Display the severity object within a String format.
	 * @return a String value with the Severity.
	 */
	public String toString();
	
	/** @return true when the severity is ok, false otherwise */
	public boolean isOk();
	
	/** @return true when the severity is a warning, false otherwise */
	public boolean isWarning();

	/** @return true when the severity is an error, false otherwise */
	public boolean isError();
}
