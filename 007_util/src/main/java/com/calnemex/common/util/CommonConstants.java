/*
 * Holds shared string, character and numeric constants, plus values read once from system
 * properties and the environment when the class is initialized. Static fields are initialized in
 * textual order, so the OS flags are derived from OS_NAME after it is set. The static block comes
 * last: it normalizes USER_HOME, builds OS_SHORTNAME and, on Windows, overwrites the non-final
 * separator and root fields. Callers reading FILE_SEPARATOR, FILE_SEPARATOR_CHAR or ROOT_FOLDER
 * therefore get the platform-specific values only after initialization, and any code can still
 * reassign them because they are not final.
 */
package com.calnemex.common.util;

import java.io.File;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Constants used by the other classes for portability across platforms
 */

public class CommonConstants {

	/**
	 * Make this class non-instantiable
	 */
	private CommonConstants () { 
	}

	private static final Logger logger = LoggerFactory.getLogger(CommonConstants.class);
	
	/* true/false string representations */

	public static final String BOOL_TRUE 		   = Boolean.toString(true);
	public static final String BOOL_FALSE 		   = Boolean.toString(false);
	
	/**
	 * Aliases of BOOL_TRUE and BOOL_FALSE, so they hold "true" and "false".
	 */
	public static final String TRUE 		   = BOOL_TRUE;
	public static final String FALSE 		   = BOOL_FALSE;
	
	public static final String PROTOCOL            = "platform"; 			// the protocol part of a uri
	public static final String FILE_PROTOCOL       = "file"; 				// the protocol part of a uri referencing a file
	public static final String JAR_PROTOCOL        = "jar"; 				// the protocol part of a uri referencing a jar
	public static final String JAR_SEPARATOR       = "!/"; 					// the protocol separator part of a uri referencing a jar
	
	public static final String PROTOCOL_SEPARATOR  = ":"; 				
	/**
	 * \R matches any Unicode line break sequence, including the two-character \r\n, so splitting
	 * on it handles Windows, Unix and old Mac line endings alike.
	 */
	public static final Pattern LINE_SEP_PATTERN   = Pattern.compile("\\R"); /* used to find the line separators */
	public static final String UNDEFINED           = "_UNDEFINED_";
	
	/* UTC base date = "19700101000000" */
    public static final String UTCBASE_DATE = "19700101000000";

    /* Standard 24 hour TTL times for objects */
    public static final long TTL_24_HOURS = 24 * 60 * 60 * 1000L;    


	public static final String EMPTY_STRING = "";
	public static final String OPEN_PARENTHESIS = "(";
	public static final String CLOSE_PARENTHESIS = ")";
	
	/**
	 * These three fields are not final because the static block replaces them on Windows.
	 * FILE_SEPARATOR_CHAR is computed here first and then recomputed there.
	 */
	public static String FILE_SEPARATOR 		= "/";
	public static char FILE_SEPARATOR_CHAR 	= FILE_SEPARATOR.charAt(0);
	public static String ROOT_FOLDER   		= FILE_SEPARATOR;
	public static final String BLANK_SEPARATOR			= " ";
	public static final String STAR			= "*";
	public static final String CURRENT_FOLDER_DOT	= ".";
	public static final String PARENT_FOLDER_DOT	= "..";
	public static final String THREE_DOTS	= "...";
	public static final String DOUBLE_QUOTE	= "\"";
	public static final String SLASH			= "/";
	public static final String FORWARD_SLASH	= "/";
	public static final String BACK_SLASH		= "\\";
	public static final char FORWARD_SLASH_CHAR	= FORWARD_SLASH.charAt(0);
	public static final char BACK_SLASH_CHAR		= BACK_SLASH.charAt(0);
	public static final String DOT_SEPARATOR		= ".";
	public static final String COMMA_SEPARATOR		= ",";
	public static final String QUESTION_MARK		= "?";
	public static final String EQUAL_SIGN			= "=";
	public static final String COLON_SEPARATOR	= ":";
	public static final String ATSIGN_SEPARATOR	= "@";
	public static final String TAB 				= "\t";
	
	public static final String AMPERSAND_SEPARATOR	= "&";
	
	/* URI scheme prefix for files on the local system */ 
	public static final String URL_FILE_SCHEME		= "file";
	public static final String URL_FILE_MAKEUP		= URL_FILE_SCHEME + COLON_SEPARATOR + SLASH + SLASH;
	
	/* URI scheme prefixes for http and https */
	public static final String URL_HTTP_SCHEME		= "http";
	public static final String URL_HTTP_PROTOCOL	= URL_HTTP_SCHEME + COLON_SEPARATOR + SLASH + SLASH;

	public static final String URL_HTTPS_SCHEME	= "https";	
	public static final String URL_HTTPS_PROTOCOL	= URL_HTTPS_SCHEME + COLON_SEPARATOR + SLASH + SLASH;

	/**
	 * Comes from File.pathSeparator, so it is ";" on Windows and ":" on Unix-like systems.
	 */
	public static final String PATH_SEPARATOR			= File.pathSeparator;
	public static final char PATH_SEPARATOR_CHAR		= PATH_SEPARATOR.charAt(0);

	public final static String NOTSET = "*NOTSET";
	public final static String UNKNOWN = "UNKNOWN";

	public static final String LOCALHOST = "localhost";
	public static final String LOOPBACK_ADDRESS = "127.0.0.1";

	public static final String JAVA_NET_PREFER_IPV4_STACK = "java.net.preferIPv4Stack";
	public static final String JAVA_NET_PREFER_IPV6_ADDRESSES = "java.net.preferIPv6Addresses";
	
	/** Operating system name and version */
	public static final String JAVA_OS_NAME = "java.os.name";
	private static String os_name = System.getProperty("os.name");
	/**
	 * Falls back to "UNKNOWN" when the property is absent, so the startsWith checks below never
	 * run on null.
	 */
	public static final String OS_NAME = os_name != null ? os_name : UNKNOWN;
	
	public static final String JAVA_OS_VERSION = "java.os.version";
	private static String osversion = System.getProperty("os.version");
	public static final String OS_VERSION = osversion != null ? osversion : UNKNOWN;

	/** Operating system user name */
	private static String os_username = System.getProperty("user.name");
	/**
	 * An absent user.name yields an empty string, and an absent user.dir yields "." below.
	 */
	public static final String USER_NAME = os_username != null ? os_username : EMPTY_STRING;

	/** Operating system user working directory */
	private static String os_userdir = System.getProperty("user.dir");
	public static final String USER_WORKDIR = os_userdir != null ? os_userdir : CURRENT_FOLDER_DOT;

	/** Java properties java.home, java.tempdir, user.home */
	public static String JAVA_HOME = System.getProperty("java.home");
	
	private static String env_tempdir = System.getenv("tmp");
	private static String java_tempdir = System.getProperty("java.io.tmpdir");
	/**
	 * Resolution order is the java.io.tmpdir property, then the "tmp" environment variable, then
	 * the user working directory.
	 */
	public static final String JAVA_TEMPDIR = java_tempdir != null
			? java_tempdir : (env_tempdir != null ? env_tempdir : USER_WORKDIR);
	/**
	 * A default that the static block replaces with the user.home property when that property is
	 * set.
	 */
	public static String USER_HOME = "/home";
	
	public static String JAVA_EXTDIRS = System.getProperty("java.ext.dirs");
	public static String JAVA_CLASSPATH = System.getProperty("java.class.path");
	
	public static final String PREFIX_OS_OS400 = "OS/400";
	public static final String PREFIX_OS_AIX = "AIX";
	public static final String PREFIX_OS_HPUX = "HP_UX";
	public static final String PREFIX_OS_LINUX = "Linux";
	public static final String PREFIX_OS_SOLARIS= "Solaris";
	public static final String PREFIX_OS_WINDOWS= "Windows";
	public static final String PREFIX_OS_MAC= "Mac";
	/**
	 * startsWith is case-sensitive and matches only the prefix. For example, "Windows 11" sets
	 * IS_OS_WINDOWS, while a lower-case "windows" would not.
	 */
	public static final boolean IS_OS_OS400 	= OS_NAME.startsWith(PREFIX_OS_OS400);
	public static final boolean IS_OS_AIX 		= OS_NAME.startsWith(PREFIX_OS_AIX);
	public static final boolean IS_OS_HPUX 	= OS_NAME.startsWith(PREFIX_OS_HPUX);
	public static final boolean IS_OS_LINUX 	= OS_NAME.startsWith(PREFIX_OS_LINUX);
	public static final boolean IS_OS_SOLARIS = OS_NAME.startsWith(PREFIX_OS_SOLARIS);
	public static final boolean IS_OS_WINDOWS = OS_NAME.startsWith(PREFIX_OS_WINDOWS);	
	public static final boolean IS_OS_MAC		= OS_NAME.startsWith(PREFIX_OS_MAC);	
	
	/* OS shortnames */
	public static final String OS_OS400_SHORTNAME = "os400";
	public static final String OS_AIX_SHORTNAME = "aix";
	public static final String OS_HPUX_SHORTNAME = "hpux";
	public static final String OS_LINUX_SHORTNAME = "linux";
	public static final String OS_SOLARIS_SHORTNAME = "solaris";
	public static final String OS_WINDOWS_SHORTNAME = "windows";
	public static final String OS_MAC_SHORTNAME = "mac";
	
	/* JVM parameter naming the configuration directory */
	public static final String OMX_CONFIG_DIR = "omx.config.dir";
	
	public static final int DEFAULT_SSHD_PORT	= 45031;
	
	/* Lowest user port number and highest port number (0xffff) */
	
	public static final int MIN_USER_PORT_NUMBER	= 1025;
	/**
	 * 0xffff is 65535, the largest value a 16-bit port field can hold.
	 */
	public static final int MAX_PORT_NUMBER	= 0xffff;
	
	/**
	 * Left unset here and assigned in the static block below.
	 */
	public static String OS_SHORTNAME;

	/* normalize the user home and apply OS specific settings */
	static {
        String osUserHome = System.getProperty("user.home");
        if (osUserHome != null) {
            // Backslashes become forward slashes; for example, "C:\Users\x" becomes "C:/Users/x".
            USER_HOME = osUserHome.replace(BACK_SLASH, FORWARD_SLASH);
        }
		// Supply a consistently formatted OS shortname
		OS_SHORTNAME = OS_NAME.split(" ")[0].replace(FORWARD_SLASH, EMPTY_STRING).replace("_", EMPTY_STRING).toLowerCase();
		if (IS_OS_WINDOWS) {
			FILE_SEPARATOR 		= BACK_SLASH;
			FILE_SEPARATOR_CHAR 	= FILE_SEPARATOR.charAt(0);
			// The Java literal "c:\\" is the three characters c:\ .
			ROOT_FOLDER   		= "c:\\";
		}
	}
	public static String getUserHome() {
		return USER_HOME;
	}
	public static void showEnvironment(String message) {
		// The caller's message is logged only when it is non-null and not blank; the environment
		// lines that follow are always logged.
		if (message != null && message.trim().length() != 0) logger.info(message);
		logger.info("os.name = '" + OS_NAME + "'");
		logger.info("os.version = '" + OS_VERSION + "'");
		logger.info("java.home = '" + JAVA_HOME + "'");
		logger.info("java.classpath = '" + JAVA_CLASSPATH + "'");
		logger.info("java.extdirs = '" + JAVA_EXTDIRS + "'");
		// Reports the JVM default charset, which readers and writers use when no charset is given.
		logger.info("java.enc.charset = '" + Charset.defaultCharset().name() + "'");
		logger.info("user.name = '" + USER_NAME + "'");
		logger.info("user.workdir = '" + USER_WORKDIR + "'");
		logger.info("user.homedir = '" + USER_HOME + "'");
	}
}
