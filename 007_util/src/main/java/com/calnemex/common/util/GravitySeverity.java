/*
 * Defines a fixed set of named severity levels for GravityReply. That class tests them with ==, so
 * each level is told apart by instance identity, and getName and toString both return its name.
 */
package com.calnemex.common.util;

/**
 * Objects of this class define the severity of a
 * GravityReply
 */
public class GravitySeverity
{
    public static final GravitySeverity OK = new GravitySeverity("OK");
    public static final GravitySeverity WARNING = new GravitySeverity("WARNING");
    public static final GravitySeverity ERROR = new GravitySeverity("ERROR");
    public static final GravitySeverity FATAL = new GravitySeverity("FATAL");
    public static final GravitySeverity UNEXPECTED = new GravitySeverity("UNEXPECTED");
    public static final GravitySeverity UNKNOWN = new GravitySeverity("UNKNOWN");
    
    private final String severity;
    
    /**
     * Only subclasses can make more levels, and a new instance never equals one of the constants
     * above.
     */
    protected GravitySeverity(String severity)
    {
        this.severity = severity; 
    }
    
	public String getName()
	{
		return severity;
	}
	
	public String toString()
	{
		return severity;
	}   
}
