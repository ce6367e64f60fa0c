package com.calnemex.common.util.models;

/**
 * 
 * <p>
 * The OmxferSeverity class.<br>
 * Defines the Severity object features, which refer to the severity value associated to the definition of a RunStatus.
 * </p>
 *
 */
public class OmxferSeverity implements ISeverity{

	// CONSTANTS
	/** OK severity value. */
	public static final OmxferSeverity OK = new OmxferSeverity("OK");
	
	/** WARNING severity value. */
	public static final OmxferSeverity WARNING = new OmxferSeverity("WARNING");
	
	/** ERROR severity value. */
	public static final OmxferSeverity ERROR = new OmxferSeverity("ERROR");
	
	/** Class members. */
	private final String _severity;
	
	// CONSTRUCTORS
	/**
	 * Default Constructor.
	 * @param severity String value representing the Severity value.
	 */
	protected OmxferSeverity(String severity) {
		// The severity is identified only by this name.
		this._severity = severity;
	}

	// METHODS
	/** {@inheritDoc} */
	@Override
	public String getName() {
		return this._severity;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return this._severity;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isOk() {
		// The test compares names, so any instance created with "OK" counts as ok, not only the
		// constant. A name other than the three constants makes isOk, isWarning and isError all
		// false.
		return this._severity.equals(OK.getName());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isWarning() {
		return this._severity.equals(WARNING.getName());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isError() {
		return this._severity.equals(ERROR.getName());
	}
}
