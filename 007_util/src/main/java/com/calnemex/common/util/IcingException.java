package com.calnemex.common.util;

public class IcingException extends Exception
{

    /** serialVersion UID */
    private static final long serialVersionUID = 490736516180804468L;
    
    /**
     * Default constructor
     */
    public IcingException() {
        super();
    }
    
    /**
     * Constructor with message
     * 
     * @param msg an exception message
     */
    public IcingException(String msg) {
        super(msg);
    }
    
    /**
     * Create a {@code Exception} by wrapping an existing exception.
     * 
     * @param t an exception to wrap
     */
    public IcingException(Throwable t) {
        super(t);
    }
    
    /**
     * Construct an {@code Exception} with an exception message,
     * wrapping an existing exception.
     * 
     * @param msg the exception message
     * @param t the exception to wrap
     */
    public IcingException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * Gets the innermost underlying throwable, or the exception itself if no 
     * throwable is contained.
     * 
     * @return the innermost throwable or this exception if no nested
     * exceptions are found
     */
    public Throwable getUnderlyingException() {
        return getDeepestUnderlyingException(this);
    }
    
    /**
     * Follows getCause to the end of the chain. For example, A caused by B caused by C returns C.
     * A throwable without a cause returns itself.
     */
    public static Throwable getDeepestUnderlyingException(Throwable t) {
        Throwable c = t.getCause();
        if (c == null)
            return t;
        return getDeepestUnderlyingException(c);
    }
    
    public String toString() {
        Throwable cause = getUnderlyingException();
        // cause is this exactly when no cause is set. Otherwise the output reads, for example,
        // "...IcingException: msg [See nested exception: java.io.IOException: disk]".
        if (cause == null || cause == this)
            return super.toString();
        return super.toString() + " [See nested exception: " + cause + "]";
    }
}
