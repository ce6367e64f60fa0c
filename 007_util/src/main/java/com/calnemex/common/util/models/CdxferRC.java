package com.calnemex.common.util.models;

import com.calnemex.common.util.Validate;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * The CdxferRC class.<br>
 * This class defines the internal Cdxfer Return Codes.
 * </p>
 */
public class CdxferRC { 
  /** Static value used to replace certain Cdxfer file names with the actual Omxfer Host File Base. */
  public static final String CDXFER_FILE_SUBST_OMXFER_QUEBASE = ">>OMXFER_QUEBASE";
	
	/** RC to value map */
	private static Map<String, CdxferRC> rcMap = new LinkedHashMap<String, CdxferRC>();
	
	/** Description prefix used for Return Codes that are not defined here. */
	private static final String PRE_UNKNOWN_RC = "UNKNOWN_RC_";
	
	/** General internal Cdxfer success. */
	public static final CdxferRC GOOD         = new CdxferRC(  0, "GOOD");
	
	/** General internal Cdxfer Warning. */
	public static final CdxferRC WARNING      = new CdxferRC(  1, "WARNING");
	
	/** General internal Cdxfer Failure. */
	public static final CdxferRC FAILURE      = new CdxferRC( -1, "FAILURE");
	
	/** File/Object already exists, can't add or create. */
	public static final CdxferRC FAILURE_EXIST = new CdxferRC( -2, "FAILURE_EXIST");
	
	/** File/Object is locked, can't open/add. */
	public static final CdxferRC FAILURE_LOCK = new CdxferRC( -3, "FAILURE_LOCK");
	
	/** File/Object not found. */
	public static final CdxferRC FAILURE_FIND = new CdxferRC( -4, "FAILURE_FIND");
	
	/** Session failure. */
	public static final CdxferRC FAILURE_SESS = new CdxferRC( -5, "FAILURE_SESS");
	
	/** We should retry the operation, failure on server side (e.g. scripts server side start/stop). */
	public static final CdxferRC FAILURE_RTRY = new CdxferRC( -6, "FAILURE_RTRY");
	
	/** Expression could not be validated. */
	public static final CdxferRC FAILURE_EXPR = new CdxferRC( -7, "FAILURE_EXPR");
	
	/** Expression cannot be applied and is ignored. */
	public static final CdxferRC FAILURE_IGNR = new CdxferRC( -8, "FAILURE_IGNR");
	
	/** Invalid parameter list. */
	public static final CdxferRC FAILURE_PARM = new CdxferRC( -9, "FAILURE_PARM");
	
	/** Not authorized to perform operation. */
	public static final CdxferRC FAILURE_AUTH = new CdxferRC(-10, "FAILURE_AUTH");
	
	/** Operation not valid for the conversation/object connected. */
	public static final CdxferRC FAILURE_TYPE = new CdxferRC(-11, "FAILURE_TYPE");
	
	/** Operation cannot access the object. */
	public static final CdxferRC FAILURE_ACCESS = new CdxferRC(-12, "FAILURE_ACCESS");
	
	/** Operation cannot be performed as busy, try it later. */
	public static final CdxferRC FAILURE_BUSY = new CdxferRC(-13, "FAILURE_BUSY");
	
	/** Fatal failure on the operation. */
	public static final CdxferRC FAILURE_FATAL = new CdxferRC(-15, "FAILURE_FATAL");
	
	/** Critical failure on the operation. */
	public static final CdxferRC FAILURE_CRITICAL = new CdxferRC(-16, "FAILURE_CRITICAL");
	
	/** Read failure. */
	public static final CdxferRC FAILURE_READ = new CdxferRC(-20, "FAILURE_READ");
	
	/** Write failure. */
	public static final CdxferRC FAILURE_WRITE = new CdxferRC(-21, "FAILURE_WRITE");
	
	/** Create failure. */
	public static final CdxferRC FAILURE_CREATE = new CdxferRC(-22, "FAILURE_CREATE");
	
	/** Update failure. */
	public static final CdxferRC FAILURE_UPDATE = new CdxferRC(-23, "FAILURE_UPDATE");
	
	/** Delete failure. */
	public static final CdxferRC FAILURE_DELETE = new CdxferRC(-24, "FAILURE_DELETE");
	
	/** Add failure. */
	public static final CdxferRC FAILURE_ADD = new CdxferRC(-25, "FAILURE_ADD");
	
	/** Open failure. */
	public static final CdxferRC FAILURE_OPEN = new CdxferRC(-26, "FAILURE_OPEN");
	
	/** Close failure. */
	public static final CdxferRC FAILURE_CLOSE = new CdxferRC(-27, "FAILURE_CLOSE");
	
	/** Prev failure. */
	public static final CdxferRC FAILURE_PREV = new CdxferRC(-30, "FAILURE_PREV");
	
	/** Next failure. */
	public static final CdxferRC FAILURE_NEXT = new CdxferRC(-31, "FAILURE_NEXT");
	
	/** First failure. */
	public static final CdxferRC FAILURE_FIRST = new CdxferRC(-32, "FAILURE_FIRST");
	
	/** Last failure. */
	public static final CdxferRC FAILURE_LAST = new CdxferRC(-33, "FAILURE_LAST");
	
	/** The object is at its end (e.g. FIFO queue). */
	public static final CdxferRC FAILURE_FULL = new CdxferRC(-34, "FAILURE_FULL");
	
	/** The requested Cdxfer command is not supported. */
	public static final CdxferRC FAILURE_CMD_UNKNOWN = new CdxferRC(-50, "FAILURE_CMD_UNKNOWN");
	
	/** A Cdxfer command is already running on the conversation, while another one 
	 *  has been issued.
	 */
	public static final CdxferRC FAILURE_CMD_BUSY = new CdxferRC(-51, "FAILURE_CMD_BUSY");
	
	/** Other failures not yet defined or not listed here. */
	public static final CdxferRC FAILURE_RESERVED = new CdxferRC(-99, "FAILURE_RESERVED");
	
	/** Class members. */
	private final int rc;
	/**
	 * Decimal text of rc, e.g. "-4"; this is the key in rcMap and the value used by toString,
	 * equals and hashCode.
	 */
	private final String rcStr;
	private final String desc;
	
	// CONSTRUCTORS
	/**
	 * Default Constructor.
	 * @param rc numeric value of the Return Code.
	 * @param rcDesc short mnemonic description for the Return Code.
	 */
	protected CdxferRC(int rc, String rcDesc) {
		this.rc = rc;
		// Integer.toString never adds spaces, so the trim leaves the text unchanged: -4 becomes
		// "-4".
		this.rcStr = Integer.toString(this.rc).trim();
		this.desc = rcDesc;
		// Every constructed instance registers itself under its code text. The constants use this
		// at class load, so rcMap must be declared above them; otherwise it is still null here. A
		// later instance with the same code replaces the earlier entry.
		rcMap.put(this.rcStr, this);
	}

	
	// METHODS
	/**
	 * Returns the Return Code numeric value.
	 * @return the numeric RC value.
	 */
	public int getIntValue() {
		return this.rc;
	}

	/**
	 * Returns the Return Code short description.
	 * @return the short description.
	 */
	public String getDescription() {
		return this.desc;
	}
	
	/**
	 * Return the full string description for the RC [for display purposes
	 * if needed].
	 * @return RC in string format: -xx-description, example: -4-FAILURE_FIND.
	 */
	public String getFullDescription() {
		// Code text, a dash, then the description: -4 gives "-4-FAILURE_FIND".
		return new StringBuilder(this.rcStr)
	                   .append("-").append(this.desc)
	                   .toString();
	}

	/**
	 * Display API.
	 * @return the return code in String format.
	 */
	@Override
	public String toString() {
		return this.rcStr;
	}
	
	/**
	 * Get the CdxferRC object from the integer value.
	 * @return a valid object of the CdxferRC object or a 'default' object for any unknown RC.
	 */
	public static CdxferRC getCdxferRC(int rc) {
		// Converts the number to its key text, e.g. -4 to "-4", and uses the String lookup.
		String rcStr = String.valueOf(rc).trim();
		return getCdxferRC(rcStr);
	}

	/**
	 * Get the CdxferRC object from its String value.
	 * @return a valid object of the CdxferRC object or a 'default' object for any unknown RC.
	 */
	public static CdxferRC getCdxferRC(String rc) {
		Validate.isNumeric(rc);
		
		// The lookup compares the decimal text of the value, so leading zeros or a plus sign match
		// the key: "-04" finds "-4".
		String rcStr = rc.trim();
		int    rcVal = Integer.parseInt(rcStr);
		rcStr = String.valueOf(rcVal);
		
		for (Iterator<String> it = rcMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (key.equals(rcStr)) {
				return rcMap.get(key);
			}
		}
		// An unknown code gets a new instance described as "UNKNOWN_RC_" plus the code. The
		// constructor registers it, so later lookups of the same code return this instance.
		return new CdxferRC(rcVal, PRE_UNKNOWN_RC + rcStr);
	}
	
	/**
	 * Retrieve the RC description starting from the Numeric RC.
	 * @param rc the Numeric RC.
	 * @return the RC description only.
	 */
	public static String getDescription(int rc) {
		String rcStr = String.valueOf(rc).trim();
		for (Iterator<String> it = rcMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (key.equals(rcStr)) {
				return rcMap.get(key).getDescription();
			}
		}
		// Unknown codes give a description only, e.g. -14 gives "UNKNOWN_RC_-14". Unlike
		// getCdxferRC, nothing is added to rcMap.
		return PRE_UNKNOWN_RC + rcStr;	
	}
	
	/**
	 * Retrieve the RC description starting from the Numeric RC.
	 * @param rc the String Numeric RC.
	 * @return the RC description only.
	 */
	public static String getDescription(String rc) {
		Validate.isNumeric(rc);
		
		String rcStr = String.valueOf(Long.parseLong(rc.trim()));
		for (Iterator<String> it = rcMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (key.equals(rcStr)) {
				return rcMap.get(key).getDescription();
			}
		}
		return PRE_UNKNOWN_RC + rcStr;	
	}

	/**
	 * Compares the Return Code String value with the given String or with the code of the given CdxferRC.
	 * @param o the object to compare.
	 * @return true if the object is a String equal to the Return Code or a CdxferRC of the same code, false otherwise. 
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof CdxferRC) {
			return this.rcStr.equals(((CdxferRC) o).rcStr);
		}
		if (o == null || !(o instanceof String)) {
			return false;
		}
		return this.rcStr.equals(o);
	}

	/**
	 * Compares the Return Code String value with the given String.
	 * @param o the String to compare.
	 * @return the String comparison result. 
	 */
	public int compareTo(Object o) {
		return this.rcStr.compareTo((String) o);
	}

  /**
   * Returns the hash code for this CdxferRC object.<br>
   * 
   *
   * @return The hash code for this object.
   */
	@Override
	public int hashCode() {
		// Derived from rcStr, so instances with the same code share a hash code.
		return this.rcStr.hashCode();
	}
}
