package com.calnemex.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils
{
    /**
     * Digits first, then upper case, then lower case. convertAsciiToHex uses the first 16
     * characters as its digit table, so this order must stay.
     */
    private static final String HEX_CHARS = "0123456789ABCDEFabcdef";
    private static final String HEX_CHARS_LOWERCASE = "0123456789abcdef";

    private static final char[] HEX_CHARS_LOWERCASE_ASBYTE = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
	    'b', 'c', 'd', 'e', 'f' };

    private static Charset asciiCharset = null;
    private static CharsetDecoder asciiDecoder = null;
    private static RuleBasedCollator EBCDICCollator = null;

    public static final Pattern STRIP_MULTISPACE = Pattern.compile("\\s+");
    
    public static final Pattern STRIP_ALLEMPTYLINES = Pattern.compile("\\s*^\\s*$\\s*", Pattern.MULTILINE);
    
    /**
     * Matches a line holding only whitespace, together with its newline. \s* can also swallow
     * following blank lines.
     */
    public static final Pattern STRIP_MULTIEMPTYLINES = Pattern.compile("^\\s*$\\n", Pattern.MULTILINE);
    
    private static final Logger logger = LoggerFactory.getLogger(StringUtils.class);

    static
    {
	// The decoder is UTF-8. convertHexToAscii depends on this.
	asciiCharset = StandardCharsets.UTF_8;
	asciiDecoder = asciiCharset.newDecoder();
    }

    protected StringUtils()
    {

    }

    private static final String NON_THIN = "[^iIl1\\.,\']";

    private static int textWidth( String str )
    {
	if ( str == null )
	    return 0;
	// Width counts every character as one, minus half the number of thin characters (i, I, l, 1,
	// '.', ',' and the quote), rounded down. For "Hill": 4 characters, 3 thin, 3 / 2 = 1, so the
	// width is 3.
	return str.length() - str.replaceAll( NON_THIN, "" ).length() / 2;
    }

    public static String truncate( String message, int size )
    {
	if ( message != null )
	    message = message.length() > size ? message.substring( 0, size ) : message;
	return message;
    }

    public static String ellipsize( String text, int max )
    {
	if ( text == null )
	    return "";
	// Return the string immediately if it's already shorter than the maximum
	// length.
	if ( textWidth( text ) <= max )
	    return text;

	// Find the last space in the string before the maximum length.
	int end = text.lastIndexOf( ' ', ( max - 3 ) );
	if ( end == -1 )
	    return text.substring( 0, ( max - 3 ) ) + "...";

	// Found one--now see if it fits after trailing words are removed.
	int newEnd = end;
	// Grows the cut one word at a time while the prefix plus "..." stays narrower than max, then
	// keeps the last end that still fit.
	do
	{
	    end = newEnd;
	    newEnd = text.indexOf( ' ', end + 1 );

	    // No more spaces.
	    if ( newEnd == -1 )
		newEnd = text.length();
	}
	while ( textWidth( text.substring( 0, newEnd ) + "..." ) < max );

	return text.substring( 0, end ) + "...";
    }
    
    public static int toDjb2Hash(String string)
    {
	int hash = 5381;
	for (byte b : string.getBytes())
	{
	    // hash * 33 + b, with int overflow wrapping. Bytes are signed and come from the platform
	    // default charset. For example, "a" gives 5381 * 33 + 97 = 177670.
	    hash = ((hash << 5) + hash) + b;
	}
	return hash;
    }
    
    public static String toSHA256Hex(String string)
    {
	try
	{
	    MessageDigest md = MessageDigest.getInstance("SHA-256");
	    md.update(string.getBytes());
	    byte[] byteData = md.digest();
	    
	    //convert the byte to hex format
	    StringBuilder hexString = new StringBuilder();
	    for (byte element : byteData)
	    {
		String hex = Integer.toHexString(0xFF & element);
		// Pads single-digit values so every byte gives two characters. For example, 0x0A gives
		// "0a", not "a".
		if (hex.length() == 1)
		{
		    hexString.append('0');
		}
		hexString.append(hex);
	    }
	    return hexString.toString();
	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new RuntimeException(e);
	}
    }

    /**
     * Simple filter matching (i.e. only * and ?).
     * 
     * @param match the string to check.
     * @param filter the filter, e.g. *.txt.
     * @param caseSensitive whether to match case-sensitive.
     * @return true if the string matches.
     */
    public static boolean simpleMatchFilter(String match, String filter, boolean caseSensitive)
    {
	if (match == null || filter == null)
	{
	    return false;
	}
	StringBuilder f = new StringBuilder();
	if (!caseSensitive)
	{
	    f.append("(?i)");
	}
	// The tokenizer also returns the '?' and '*' delimiters themselves. Literal runs are wrapped
	// in \Q...\E so regex characters in the filter stay literal. For example, "*.txt" becomes
	// ".*\Q.txt\E".
	StringTokenizer st = new StringTokenizer(filter, "?*", true);
	while (st.hasMoreTokens())
	{
	    String t = st.nextToken();
	    if (t.equals("?"))
	    {
		f.append(".");
	    }
	    else if (t.equals("*"))
	    {
		f.append(".*");
	    }
	    else
	    {
		f.append("\\Q").append(t).append("\\E");
	    }
	}
	// matches() needs the whole string to match, not just a part.
	return match.matches(f.toString());
    }

    

    public static String createRegexFromGlob(String glob)
    {
	StringBuilder out = new StringBuilder("^");
	for (int i = 0; i < glob.length(); ++i)
	{
	    final char c = glob.charAt(i);
	    // Only '.' and '\' are escaped. Other regex characters such as '+' or '(' are copied and
	    // keep their regex meaning.
	    switch (c)
	    {
		case '*':
		    out.append(".*");
		    break;
		case '?':
		    out.append('.');
		    break;
		case '.':
		    out.append("\\.");
		    break;
		case '\\':
		    out.append("\\\\");
		    break;
		default:
		    out.append(c);
		}
	    }
	    out.append('$');
	return out.toString();
	}

    public static String byteArray2Hex( byte[] bytes )
    {
	StringBuilder sb = new StringBuilder( bytes.length * 2 );
	for ( byte b : bytes )
	{
	    // The masks keep both indexes in 0..15 even for negative bytes. For example, 0xAB gives
	    // "ab".
	    sb.append( HEX_CHARS_LOWERCASE_ASBYTE[ ( b & 0xF0 ) >> 4 ] );
	    sb.append( HEX_CHARS_LOWERCASE_ASBYTE[ b & 0x0F ] );
	}
	return sb.toString();
    }

    /**
     * Get a boolean from the value of the passed string.
     */
    public static boolean getBoolean( String st )
    {
	// Null or whitespace-only gives false. Only a match of CommonConstants.BOOL_TRUE, ignoring
	// case, gives true.
	if ( isEmpty( st ) )
	    return false;

	// This method is simpler than the standard java method, it only
	// returns true
	// if string is "true".

	return ( st.equalsIgnoreCase( CommonConstants.BOOL_TRUE ) );
    }

    public static boolean getBoolean( String value, boolean defBool )
    {
	// Anything other than "true" or "false", ignoring case, including null, gives defBool.
	if ( !isTrueOrFalse( value ) )
	    return defBool;

	return ( value.equalsIgnoreCase( CommonConstants.BOOL_TRUE ) );
    }
    
    public static boolean isEmpty( String st )
    {
	// Whitespace-only strings count as empty.
	if ( st == null || st.length() == 0 )
	    return true;

	for ( int i = 0; i < st.length(); i++ )
	    if ( !Character.isWhitespace( st.charAt( i ) ) )
		return false;

	return true;
    }
    
    public static boolean isNotEmpty( String st )
    {
	if ( st == null || st.length() == 0 )
	    return false;

	for ( int i = 0; i < st.length(); i++ )
	    if ( !Character.isWhitespace( st.charAt( i ) ) )
		return true;

	return false;
    }

    public static boolean isEmptyLines(String st)
    {
	if (st == null || st.length() == 0)
	    return true;
	
	for (int i = 0; i < st.length(); i++)
	    if ((!Character.isWhitespace( st.charAt( i ))) && (st.charAt(i) != '\n' ) && (st.charAt(i) != '\r'))
		return false;
	
	return true;
    }
    
    public static boolean isTrueOrFalse( String st )
    {
	// Only "true" or "false", ignoring case, with no surrounding spaces. " true" counts as
	// neither.
	if ( (isEmpty( st ) == true) || ((st.compareToIgnoreCase( "true" ) != 0) && (st.compareToIgnoreCase( "false" ) != 0)) )
	    return false;

	return true;
    }

    public static boolean isNumeric( String st )
    {
	if ( st == null || st.length() == 0 )
	    return false;

	try
	{
	    // Accepts a leading '+' or '-'. Values outside the long range, and any whitespace, give
	    // false.
	    Long.parseLong( st );
	}
	catch ( NumberFormatException nfe )
	{
	    return false;
	}

	return true;
    }

    public static boolean isDigits( String st )
    {
	if ( st == null || st.length() == 0 )
	    return false;

	for ( int i = 0; i < st.length(); i++ )
	    if ( !Character.isDigit( st.charAt( i ) ) )
		return false;

	return true;
    }

    /**
     * Check if a string is a valid integer number with an optional leading + or -. So: 222, +222, -222 return true.
     * Doubles, floats or exponents are not accepted.
     * 
     * @param st the string to check, with some trimming done.
     * @return true if the string is a valid number.
     */
    public static boolean isNumber( String st )
    {
	if ( st == null )
	    return false;

	// Surrounding whitespace is trimmed. Digits are not limited in number, so values beyond long
	// range still pass.
	st = st.trim();
	if ( st.length() == 0 )
	    return false;

	int i = 0;
	char firstCh = st.charAt( i );
	if ( firstCh == '+' || firstCh == '-' )
	    i = 1;

	for ( ; i < st.length(); i++ )
	    if ( !Character.isDigit( st.charAt( i ) ) )
		return false;

	return true;
    }

    public static boolean isHexString( String st )
    {
	if ( st == null || st.length() <= 0 )
	    return false;

	for ( int ix = 0; ix < st.length(); ix++ )
	{
	    if ( HEX_CHARS.indexOf( st.charAt( ix ) ) == -1 )
		return false;
	}

	return true;
    }
    
    /**
     * All characters in the input string should be one of: '0123456789abcdef'. A-F must be in lower case.
     * 
     * @param st The string to test.
     * @return true if the string is a valid hex string, otherwise false.
     */
    public static boolean isHexLowerCaseString( String st )
    {
	if ( st == null || st.length() <= 0 )
	    return false;

	for ( int ix = 0; ix < st.length(); ix++ )
	{
	    if ( HEX_CHARS_LOWERCASE.indexOf( st.charAt( ix ) ) == -1 )
		return false;
	}

	return true;
    }
    
    /**
     * Checks if the input is a simple semantic version number. SO: "1.0.2" is valid <br>
     * "v2" or "v1-A" etc. are NOT valid.
     */
    public static boolean isSemanticVersionNumber(String version)
    {
	if (StringUtils.isEmpty( version ))
	{
	    return false;
	}
	
	// The whole string must match: "1.0.2-beta" is rejected.
	return version.matches( "\\d+\\.\\d+\\.\\d+" );
    }

    /**
     * Validates if the string is a simple e-mail address.
     */
    public static boolean isSimpleEmailAddress( String emailAddress )
    {
	if ( isEmpty( emailAddress ) )
	    return false;

	return EmailUtils.isSimpleEmailAddress( emailAddress );
    }

    public static String getLastSegment( String string, String separator )
    {
	if ( string == null || separator == null )
	    return "";
	int index = string.lastIndexOf( separator );
	if ( index == -1 )
	    return string;
	return string.substring( index + separator.length() );
    }

    public static String getFirstSegment( String string, String separator )
    {
	if ( string == null || separator == null || separator.length() > 1 )
	    return "";
	int index = string.indexOf( separator );
	if ( index == -1 )
	    return "";
	return string.substring( 0, index );
    }

    public static String getFirstSegment( String path )
    {
	if ( path == null )
	    return "";
	// After the leading separators are stripped, a path with no further separator gives "". For
	// example, "/abc" gives "" and "/a/b" gives "a".
	while ( ( path.length() > 0 && path.startsWith( "/" ) ) || path.startsWith( "\\" ) )
	{
	    path = path.substring( 1 );
	}
	int index = getIndexOfFirstSeparator( path );
	if ( index == -1 )
	    return "";
	return path.substring( 0, index );
    }

    public static String getLastSegment( String string )
    {
	if ( string == null )
	    return "";
	int index = getIndexOfLastSeparator( string );
	if ( index == -1 )
	    return string;
	return string.substring( ( index + 1 ) );
    }

    public static String removeFirstSegment( String string )
    {
	return removeFirstSegment( string, null );
    }

    public static String removeFirstSegment( String string, String pathSeparator )
    {
	if ( string == null )
	    return string;
	string = string.trim();
	int stripTo = 0;
	int len = string.length();
	// Without an explicit separator, the first '/' in the string decides, otherwise the first '\',
	// otherwise '/'.
	if ( pathSeparator == null || pathSeparator.isEmpty() )
	    pathSeparator = getSeparator( string );

	// Examples: "a/b/c" gives "b/c", "/a/b" gives "b", "/a" gives "a". With no separator, or with
	// nothing after the first segment ("a/"), the result is "".
	int index1 = string.indexOf( pathSeparator );
	if ( index1 != -1 )
	{ // Some separator was found
	    if ( (index1) > 0 )
		stripTo = index1 + 1; // Initial character is NOT the separator
	    else
	    { // The String starts with the separator
		index1++;
		if ( index1 >= len )
		    stripTo = 0; // Just a separator
		else
		{
		    int index2 = string.indexOf( pathSeparator, index1 );
		    if ( index2 == -1 )
			stripTo = index1; // Nothing before the next separator
		    else
			stripTo = index2 + 1;
		}
	    }
	}
	if ( stripTo != 0 && stripTo < len )
	    return string.substring( stripTo );
	return "";
    }

    public static String removeLastSegment( String string, String separator )
    {
	if ( string == null || separator == null )
	    return string;
	int index = string.lastIndexOf( separator );
	// A missing separator returns the string unchanged, unlike removeFirstSegment, which returns
	// "".
	if ( index == -1 )
	    return string;
	return string.substring( 0, index );
    }

    public static String removeLastSegment( String string )
    {
	if ( string == null )
	    return string;
	int index = getIndexOfLastSeparator( string );
	if ( index == -1 )
	    return string;
	return string.substring( 0, index );
    }

    /**
     * Method for getting a full path in Unix syntax. <br>
     * If the OS is Windows then leading separators are removed.
     * 
     * @param path The path to format, can be null.
     * @return the path as (Unix) full path, possibly unchanged.
     */
    public static String asFullPath( String path )
    {
	if ( path == null )
	    return path;
	if ( CommonConstants.IS_OS_WINDOWS )
	{
	    // On Windows, leading separators are removed first, then asPath drops the trailing ones.
	    while ( (path.startsWith( "/" ) ) || (path.startsWith( "\\" )) )
	    {
		path = path.substring( 1 );
	    }
	}
	path = asPath( path );
	return path;
    }

    /**
     * Removes all trailing path separators from the path.
     * 
     * @param path The path to format, can be null.
     * @return the path without trailing separators.
     */
    public static String asPath( String path )
    {
	if ( path == null )
	    return path;
	while ( path.endsWith( "/" ) || path.endsWith( "\\" ) )
	{
	    // Each pass drops CommonConstants.FILE_SEPARATOR.length() characters from the end.
	    path = path.substring( 0, ( path.length() - CommonConstants.FILE_SEPARATOR.length() ) );
	}
	return path;
    }

    public static String asSubPath( String path )
    {
	if ( path == null )
	    return path;
	// At least one character is always kept, so "/" stays "/" and "//a" gives "a".
	while ( ( path.startsWith( "/" ) || path.startsWith( "\\" ) ) && path.length() > 1 )
	{
	    path = path.substring( 1 );
	}
	return path;
    }

    public static String addPathSeparator( String path )
    {
	if ( path == null )
	    return path;
	String aPath = path.trim();
	String pathSeparator = getSeparator( aPath );
	if ( aPath.endsWith( pathSeparator ) )
	    return aPath;
	return aPath + pathSeparator;
    }

    public static String addPath( String basePath, String path )
    {
	if ( basePath == null )
	    return null;
	// A blank path returns basePath untrimmed. Otherwise the result uses the trimmed basePath.
	if ( isEmpty( path ) )
	    return basePath;
	path = path.trim();

	// Leading separators of path are dropped, so the join never doubles them. The separator style
	// follows basePath: ("C:\dir", "/x") gives "C:\dir\x".
	while ( path.length() >= 1 && ( path.startsWith( "/" ) || path.startsWith( "\\" ) ) )
	{
	    path = path.substring( 1 );
	}
	basePath = basePath.trim();
	String pathSeparator = getSeparator( basePath );
	if ( basePath.endsWith( pathSeparator ) )
	    return basePath + path;
	return basePath + pathSeparator + path;
    }

    /**
     * Method for converting the path to the proper OS path notation. For Windows it is \ based and for others it is / based.
     * 
     * @param path the string, a path.
     * @return the input string but formatted to the OS path notation.
     */
    public static String toOSPath( String path )
    {
	if ( path == null )
	    return path;
	if ( CommonConstants.IS_OS_WINDOWS )
	    return path.replace( '/', '\\' );

	return path.replace( '\\', '/' );
    }

    /**
     * Method for converting the path to a non-os path notation. So it is always / based path.
     * 
     * @param path the path to convert.
     * @return The converted string or null if the input string is null.
     */
    public static String toNonOSPath( String path )
    {
	if ( path == null )
	    return path;
	// Runs of separators collapse into one: "\\server\a" gives "/server/a".
	return path.replace( '\\', '/' ).replaceAll( "/{2,}", "/" );
    }

    /**
     * Method to check if the passed string is just the root path. Supports both OS style and non-OS style root markers.
     * 
     * @param path the path to check, can be null or empty.
     * @return true if the path is just the root path.
     */
    public static boolean isRootPath( String path )
    {
	if ( path == null )
	    return false;
	if ( path.length() == 1 && ( path.startsWith( "/" ) || path.startsWith( "\\" ) ) )
	    return true;
	// On Windows, any string of up to three characters containing ':' counts as a root, for
	// example "C:" or "C:\".
	if ( CommonConstants.IS_OS_WINDOWS && path.length() <= 3 && path.contains( ":" ) )
	    return true;

	return false;
    }

    public static String appendPath( String prefix, String suffix )
    {
	if ( prefix == null )
	    return suffix != null ? suffix : "";
	String pathSeparator = getSeparator( prefix );
	if ( prefix.length() == 0 )
	{
	    return suffix;
	}
	else if ( prefix.endsWith( pathSeparator ) )
	{
	    if ( suffix.startsWith( pathSeparator ) )
	    {
		return prefix + suffix.substring( 1 );
	    }
	    else
	    {
		return prefix + suffix;
	    }
	}
	else if ( suffix.startsWith( pathSeparator ) )
	{
	    return prefix + suffix;
	}
	else
	{
	    return prefix + pathSeparator + suffix;
	}
    }

    public static String replaceFirst( String stringIn, String findStr, String replStr )
    {
	if ( stringIn == null )
	    return null;

	if ( findStr == null || replStr == null || findStr.length() == 0 )
	    return stringIn;

	// findStr is a regular expression, and replStr follows Matcher replacement rules, where '$'
	// and '\' are special.
	Pattern regex = Pattern.compile( findStr );
	Matcher match = regex.matcher( stringIn );

	return match.replaceFirst( replStr );
    }

    public static String replaceAll( String stringIn, String findStr, String replStr )
    {
	if ( stringIn == null )
	    return null;

	if ( findStr == null || replStr == null || findStr.length() == 0 )
	    return stringIn;

	// findStr is a regular expression, and replStr follows Matcher replacement rules, where '$'
	// and '\' are special.
	Pattern regex = Pattern.compile( findStr );
	Matcher match = regex.matcher( stringIn );

	return match.replaceAll( replStr );
    }

    /**
     * Replaces every instance of a string in another string.
     * 
     * @param stringIn - the string to modify
     * @param findStr - the string to replace
     * @param replStr - the string to replace it with
     * @return the modified string as a String
     */
    public static String replace( String stringIn, String findStr, String replStr )
    {
	if ( stringIn == null )
	    return null;

	if ( findStr == null || replStr == null || findStr.length() == 0 )
	    return stringIn;

	StringBuffer sb = new StringBuffer( stringIn.length() );

	int start = 0, end = 0;
	// Literal, non-overlapping replacement from left to right. For example, ("aaa", "aa", "b")
	// gives "ba".
	while ( (end = stringIn.indexOf( findStr, start )) != -1 )
	{
	    sb.append( stringIn.substring( start, end ) ).append( replStr );
	    start = end + findStr.length();
	}
	sb.append( stringIn.substring( start ) );

	return sb.toString();
    }

    /**
     * Concatenates the strings in the array from specified indices. Surrounds each string with the specified quote character, and delimits them with
     * the specified delimiter string.
     */
    private static String concatenateIntoString( String[] strings, int first, int last, String quote, String delimiter )
    {
	if ( strings == null )
	    return null;
	if ( strings.length == 0 )
	    return "";
	if ( first < 0 )
	    first = 0;

	if ( last < 0 )
	    last = strings.length;

	if ( quote == null )
	    quote = "";

	if ( delimiter == null )
	    delimiter = "";

	StringBuffer result = new StringBuffer();
	// last is clamped to the final index. A negative last means the whole array.
	int trueLast = ( last >= strings.length ) ? strings.length - 1 : last;
	boolean haveDelimiter = delimiter.length() > 0;

	for ( int index = first; index <= trueLast; index++ )
	{
	    result.append( quote + strings[index] + quote );
	    if ( index != trueLast && haveDelimiter )
		result.append( delimiter );
	}
	return result.toString();
    }

    /**
     * Concatenates the strings in the array from specified indices, separated by the specified delimiter.
     */
    public static String concatenateIntoString( String[] strings, int first, int last, String delimiter )
    {
	return concatenateIntoString( strings, first, last, "", delimiter );
    }

    /**
     * Concatenates all the strings in the array, separated by space characters.
     */
    public static String concatenateIntoString( String[] strings )
    {
	return concatenateIntoString( strings, 0, strings.length, "\'", " " );
    }

    /**
     * Concatenates all the strings in the array, separated by space characters.
     */
    public static String concatenateIntoString( String[] strings, String quote )
    {
	return concatenateIntoString( strings, 0, strings.length, quote, " " );
    }

    /**
     * Concatenates all the strings in the array, separated by the delimiter string.
     */
    public static String concatenateIntoString( String[] strings, String quote, String delimiter )
    {
	return concatenateIntoString( strings, 0, strings.length, quote, delimiter );
    }

    /**
     * Right pad a String with spaces. The String is padded to the size of n. If the size of the String natively exceeds n, it is truncated
     * to n.
     * 
     * @param pLen the size to pad to.
     * @param pInput the String to pad out.
     * @return the padded String.
     */
    public String pad( int pLen, String pInput )
    {
	// Longer input is cut to pLen characters, so the result is always exactly pLen long.
	if ( pInput.length() >= pLen )
	{
	    return pInput.substring( 0, pLen );
	}
	StringBuilder builder = new StringBuilder( pInput );
	for ( int i = pInput.length(); i < pLen; i++ )
	{
	    builder.append( " " );
	}
	return builder.toString();
    }

    /**
     * Parses the specified string and returns its substrings. The substrings are delimited by the specified delimiter string.
     */
    public static String[] parseIntoSubstrings( String string, String delimiter )
    {
	if ( string == null || string.length() == 0 || delimiter == null )
	    return new String[0];

	List result = new ArrayList();
	int start = 0;
	int index = string.indexOf( delimiter );

	while ( index != -1 )
	{
	    String next = string.substring( start, index );
	    result.add( next );

	    start = index + delimiter.length();
	    index = string.indexOf( delimiter, start );
	}

	String next = null;
	if ( start >= string.length() )
	    next = "";
	else
	    next = string.substring( start );
	// A trailing delimiter yields a final empty string: "a,b," gives ["a", "b", ""].
	result.add( next );

	return (String[]) result.toArray( new String[result.size()] );
    }

    /**
     * Returns the slot of the byte array identified by the specified delimiter and index as a String. If there is no such slot an empty
     * string is returned.
     * 
     * @param bytes the bytes to search, can be null.
     * @param delimiter the delimiter separating the slots.
     * @param index the index of the slot.
     * @param includeRest whether to include everything after the slot.
     * @return the slot as String or an empty string.
     */
    public static String getSubstring( byte[] bytes, byte delimiter, int index, boolean includeRest )
    {
	if ( bytes == null )
	    return "";

	byte[] bytesForSlot = getBytesForSlot( bytes, delimiter, index, includeRest );

	if ( bytesForSlot == null )
	    return "";
	else
	    return new String( bytesForSlot );
    }

    /**
     * Returns the offset within the array of the n th delimiter, counted from start.
     * 
     * @param bytes the bytes to search, can be null.
     * @param delimiter the delimiter to look for.
     * @param start the offset to start searching at.
     * @param n the number of the delimiter to find.
     * @return the offset of the n th delimiter or -1 if not found.
     */
    public static int getOffsetOfDelimeter( byte[] bytes, byte delimiter, int start, int n )
    {

	int match = 0;

	if ( bytes == null )
	    return -1;

	// n counts delimiters from start onward. For "a,b,c" with ',', start 0 and n 2, the result is
	// 3.
	for ( int i = start; i < bytes.length; i++ )
	{
	    if ( bytes[i] == delimiter )
		match++;

	    if ( match == n )
		return i;
	}

	return -1;

    }

    public static byte[] getBytesForSlot( byte[] bytes, byte delimiter, int index, boolean includeRest )
    {

	int start;

	// Slot 0 starts before the first byte. Slot k starts after the k-th delimiter. For "a,b,c"
	// with ',' and index 1, start is 1 and end is 3, giving "b". With includeRest it gives "b,c".
	if ( index == 0 )
	{
	    start = -1; // We'll move it forward to find the start of data
	}
	else
	{
	    start = getOffsetOfDelimeter( bytes, delimiter, 0, index );

	    if ( start == -1 )
		return null;
	}

	int end = getOffsetOfDelimeter( bytes, delimiter, start + 1, 1 );

	int length = 0;

	// The last slot has no closing delimiter, so it runs to the end of the array.
	if ( end != -1 && !includeRest )
	{
	    length = end - start - 1;
	}
	else
	{
	    length = bytes.length - start - 1;
	}

	byte[] result = new byte[length];

	System.arraycopy( bytes, start + 1, result, 0, length );

	return result;
    }

    /**
     * Compares two byte arrays element by element; arrays of different size are not equal.
     */
    public static boolean equals( byte[] syncBytes, byte[] oldBytes )
    {
	if ( syncBytes.length != oldBytes.length )
	    return false;

	for ( int i = 0; i < oldBytes.length; i++ )
	    if ( oldBytes[i] != syncBytes[i] )
		return false;

	return true;
    }

    /**
     * Check a string against a pattern.
     * <p>
     * 
     * <code>*</code>, <code>?</code>, character sets and ranges in <code>[]</code> and <code>\</code> escapes are supported.
     * 
     * @return true if the string matches the pattern
     */
    public static boolean matchesPattern( String sString, String sPattern, boolean bCaseSensitive )
    {
	return matchesPattern( sString, sPattern, 0, 0, bCaseSensitive );
    }

    public static boolean matchesPattern( String sString, String sPattern )
    {
	return matchesPattern( sString, sPattern, true );
    }

    public static String expandTabs( String string, int nTabSize )
    {
	if ( string == null )
	    return null;
	if ( nTabSize <= 0 )
	    return string;

	boolean bHasTabs = false;
	for ( int i = 0; i < string.length(); i++ )
	{
	    if ( string.charAt( i ) == '\t' )
	    {
		bHasTabs = true;
		break;
	    }
	}
	if ( bHasTabs == false )
	    return string;

	StringBuffer buffer = new StringBuffer( string.length() + 20 );
	for ( int nChar = 0; nChar < string.length(); nChar++ )
	{
	    char c = string.charAt( nChar );
	    if ( c == '\t' )
	    {
		// A tab advances to the next multiple of nTabSize, measured on the output so far. With
		// size 4, "ab\tc" gets 2 spaces; a tab at column 4 gets 4.
		int nNumSpaces = ( ( buffer.length() / nTabSize ) + 1 ) * nTabSize - buffer.length();
		for ( int j = 0; j < nNumSpaces; j++ )
		    buffer.append( ' ' );
	    }
	    else
		buffer.append( c );
	}

	return buffer.toString();
    }

    /**
     * Append N spaces to the given string.
     * 
     * @param string the string to append to.
     * @param count the number of spaces to add.
     * @return the created string.
     */
    public static String appendWithSpaces( String string, int count )
    {
	return appendWithChar( string, ' ', count );
    }

    /**
     * Append N characters to the given string.
     * 
     * @param string the string to append to.
     * @param c the character to add.
     * @param count the number of characters to add.
     * @return the created string.
     */
    public static String appendWithChar( String string, char c, int count )
    {
	if ( string == null )
	    return null;
	if ( count <= 0 )
	    return string;

	StringBuffer buffer = new StringBuffer( string.length() + count );
	buffer.append( string );
	for ( int ix = 0; ix < count; ix++ )
	    buffer.append( c );

	return buffer.toString();
    }

    /**
     * Figure out which path separator is being used for a string. Looks for a / character first, then for a \ character, and returns the
     * character found. <br>
     * If none of both are found, then / is returned.
     */
    public static char getSeparatorAsChar( String path )
    {
	char pathSeparator = '/';
	if ( null != path )
	{
	    int index = getIndexOfFirstSeparator( path );
	    if ( -1 != index )
	    {
		pathSeparator = path.charAt( index );
	    }
	}
	return pathSeparator;
    }

    public static String getSeparator( String path )
    {
	char pathSeparator = '/';
	if ( null != path )
	{
	    int index = getIndexOfFirstSeparator( path );
	    if ( -1 != index )
	    {
		pathSeparator = path.charAt( index );
	    }
	}
	return String.valueOf( pathSeparator );
    }

    private static int getIndexOfFirstSeparator( String path )
    {
	// '/' wins whenever it occurs anywhere, even after a '\'. In "C:\a/b" the separator is '/'.
	int index = path.indexOf( "/" );
	if ( index == -1 )
	    index = path.indexOf( "\\" );
	return index;
    }

    private static int getIndexOfLastSeparator( String path )
    {
	// If any '/' exists, backslashes are ignored: "a\b/c\d" splits at the '/'.
	int index = path.lastIndexOf( "/" );
	if ( index == -1 )
	    index = path.lastIndexOf( "\\" );
	return index;
    }

    private static boolean matchesPattern( String sString, String sPattern, int nStringIndex, int nPatternIndex, boolean bCaseSensitive )
    {
	int nPatternLength = sPattern.length();
	int nStringLength = sString.length();

	patternLoop: while ( true )
	{
	    // check end of pattern
	    if ( nPatternIndex >= nPatternLength )
	    {
		if ( nStringIndex >= nStringLength )
		    return true;
		return false;
	    }
	    // check end of string
	    if ( nStringIndex >= nStringLength && sPattern.charAt( nPatternIndex ) != '*' )
		return false;
	    // * case
	    if ( sPattern.charAt( nPatternIndex ) == '*' )
	    {
		nPatternIndex++;
		if ( nPatternIndex >= nPatternLength )
		    return true;
		// Backtracking: the rest of the pattern is tried at every remaining string position, so
		// the cost grows quickly with the number of stars in the pattern.
		while ( matchesPattern( sString, sPattern, nStringIndex, nPatternIndex, bCaseSensitive ) == false )
		{
		    if ( nStringIndex >= nStringLength )
			return false;
		    nStringIndex++;
		}
		return true;
	    }
	    // non-* case
	    if ( sPattern.charAt( nPatternIndex ) == '?' )
	    {
		nPatternIndex++;
		nStringIndex++;
		continue;
	    }
	    else if ( sPattern.charAt( nPatternIndex ) == '[' )
	    {
		// A set matches exactly one character. A member followed by '-' and another character is a
		// range. An empty set, or one where no member matches, fails the whole match.
		nPatternIndex++;
		while ( nPatternIndex < nPatternLength && sPattern.charAt( nPatternIndex ) != ']' )
		{
		    if ( areCharsEqual( sPattern.charAt( nPatternIndex ), sString.charAt( nStringIndex ), bCaseSensitive ) == false )
		    {
			if ( nPatternIndex >= ( nPatternLength - 1 ) || sPattern.charAt( nPatternIndex + 1 ) != '-' )
			{
			    nPatternIndex++;
			    continue;
			}

			if ( nPatternIndex >= ( nPatternLength - 2 ) )
			    return false;

			char c = sString.charAt( nStringIndex );
			char cRangeStart = sPattern.charAt( nPatternIndex );
			char cRangeEnd = sPattern.charAt( nPatternIndex + 2 );

			if ( isCharInRange( c, cRangeStart, cRangeEnd, bCaseSensitive ) == false )
			{
			    nPatternIndex += 2;
			    nPatternIndex++;
			    continue;
			}
		    }

		    // matched: skip to the end of the set, an unclosed set ends with the pattern
		    while ( sPattern.charAt( nPatternIndex ) != ']' )
		    {
			nPatternIndex++;
			if ( nPatternIndex >= nPatternLength )
			{
			    nPatternIndex--;
			    break;
			}
		    }
		    nPatternIndex++;
		    nStringIndex++;
		    continue patternLoop;
		}
		return false;
	    }
	    else if ( sPattern.charAt( nPatternIndex ) == '\\' )
	    {
		// After a backslash, the next pattern character is compared literally, even if it is '*',
		// '?' or '['.
		nPatternIndex++;
		if ( nPatternIndex >= nPatternLength )
		    return false;
	    }
	    if ( nPatternIndex >= nPatternLength || nStringIndex >= nStringLength )
	    {
		nPatternIndex++;
		nStringIndex++;
		continue;
	    }
	    if ( areCharsEqual( sPattern.charAt( nPatternIndex ), sString.charAt( nStringIndex ), bCaseSensitive ) )
	    {
		nPatternIndex++;
		nStringIndex++;
		continue;
	    }
	    else
	        return false;
	}
    }
    
    private static boolean areCharsEqual(char c1, char c2, boolean bCaseSensitive)
    {
	if (bCaseSensitive)
	{
	    if (c1 == c2)
		return true;
	    else
		return false;
	}

	if (Character.toUpperCase(c1) == Character.toUpperCase(c2))
	    return true;
	else
	    return false;
    }

    private static boolean isCharInRange(char c, char cRangeStart, char cRangeEnd, boolean bCaseSensitive)
    {
	if (bCaseSensitive == false)
	{
	    c = Character.toUpperCase( c );
	    cRangeStart = Character.toUpperCase( cRangeStart );
	    cRangeEnd = Character.toUpperCase( cRangeEnd );
	}

	// Reversed ranges are accepted, so "[z-a]" behaves like "[a-z]".
	if (cRangeEnd < cRangeStart)
	{
	    char cTemp = cRangeStart;
	    cRangeStart = cRangeEnd;
	    cRangeEnd = cTemp;
	}

	if (c >= cRangeStart && c <= cRangeEnd)
	    return true;
	else
	    return false;
    }

    public static String trimRight( String string )
    {
	if ( string == null )
	    return null;

	int ix;
	// Only ' ' is stripped, not tabs or other whitespace.
	for ( ix = string.length() - 1; ix >= 0 && string.charAt( ix ) == ' '; ix-- );

	if ( ix < 0 )
	    return "";

	return string.substring( 0, ix + 1 );
    }

    /**
     * Splits a string into an array of strings. The separator is the specified character and is not included in the output strings. Empty output string
     * is possible.
     * 
     * @param string the string to split.
     * @param separator the separator to use.
     * @return the array of substrings, empty array if input is empty or null.
     */
    public static String[] split( String string, char separator )
    {
	if ( string == null || string.length() == 0 )
	    return new String[0];

	int pos = 0;
	List list = new LinkedList();
	int length = string.length();

	// Empty strings between adjacent separators are kept: "a,,b" gives ["a", "", "b"].
	for ( int i = 0; i < length; i++ )
	{
	    char ch = string.charAt( i );
	    if ( ch == separator )
	    {
		list.add( string.substring( pos, i ) );
		pos = i + 1;
	    }
	}
	// When pos equals length, the last character was a separator, so a trailing empty string is
	// added. For example, "a,b," gives ["a", "b", ""].
	if ( pos != length )
	    list.add( string.substring( pos, length ) );
	else
	{
	    // Add last 'empty' string
	    pos--;
	    if ( string.charAt( pos ) == separator )
		list.add( string.substring( pos, pos ) );
	}
	return (String[]) list.toArray( new String[0] );
    }

    /**
     * Splits a String into an array of substrings based on whitespace. <br>
     * For output see {@link #split(String, String, int)}.
     * 
     * @param string the String to parse.
     * @return an array of substrings or an empty array.
     */
    public static String[] split( String string )
    {
	return split( string, null, -1 );
    }

    /**
     * Splits a String into an array of substrings using the given delimiter characters. <br>
     * For output see {@link #split(String, String, int)}.
     * 
     * @param string is the String to parse.
     * @param separator are the delimiter characters, provided as a String that are the delimiters.
     * @return an array of substrings or an empty array.
     */
    public static String[] split( String string, String separator )
    {
	return split( string, separator, -1 );
    }

    /**
     * Splits a String with delimiters into an array of substrings. <br>
     * If string is null an empty array is returned. <br>
     * If separator is null then whitespace is used to delimit the string.
     * 
     * @param string is the String to parse.
     * @param separator are the delimiter characters, provided as a String that are the delimiters.
     * @param max is the maximum number of elements to include in the array. A zero or negative value implies no limit.
     * @return an array of substrings or an empty array.
     */
    public static String[] split( String string, String separator, int max )
    {
	if ( string == null )
	    return new String[0];

	StringTokenizer tok = null;
	if ( separator == null )
	{
	    // Java String divide by whitespace
	    tok = new StringTokenizer( string );
	}
	else
	{
	    tok = new StringTokenizer( string, separator );
	}
	// StringTokenizer treats each character of separator as a delimiter and skips empty tokens. So
	// "a,,b" with "," gives two elements.
	int listSize = tok.countTokens();
	if ( max > 0 && listSize > max )
	{
	    listSize = max;
	}

	String[] list = new String[listSize];
	int i = 0;
	while ( tok.hasMoreTokens() )
	{
	    // With max set, the last element holds the remaining tokens joined again. For example, ("a
	    // b c d", " ", 2) gives ["a", "b c d"].
	    if ( max > 0 && i == listSize - 1 )
	    {
		// In the situation where we hit the max yet have tokens left
		// over in our input, the last element holds the remaining
		// tokens joined by the separator.
		StringBuffer buf = new StringBuffer( ( 1 * string.length() * ( listSize - i ) ) / listSize );
		while ( tok.hasMoreTokens() )
		{
		    buf.append( tok.nextToken() );
		    if ( tok.hasMoreTokens() )
		    {
			buf.append( separator == null ? " " : separator );
		    }
		}
		list[i] = buf.toString();
		break;
	    }

	    list[i] = tok.nextToken();
	    i++;
	}
	return list;
    }
    
    /**
     * Split a string into chunks of size. So if you want to split a string into chunks of 10 characters use size = 10.
     * @param string The string to split, can be empty.
     * @param chunkSize The size (number of characters) of the chunks. If <= 0 then an empty array is returned.
     * @return An array of substrings or an empty array.
     */
    public static String[] splitInChunks(String string, int chunkSize)
    {
	if (chunkSize <= 0)
	    return new String[0];
	List<String> result = new ArrayList<String>();
	int length = string.length();
	// The last chunk may be shorter. For example, ("abcde", 2) gives ["ab", "cd", "e"].
	for (int i = 0; i < length; i += chunkSize)
	{
	    result.add( 
    	        string.substring( 
    	    	    i, 
        	    Math.min( length, i + chunkSize ) 
    	    	    ) 
    	    	);
	}
	return result.toArray( new String[result.size()] );
    }

    public static Collator getEBCDICCollator()
    {
	// On a ParseException the field stays null, so the next call tries again.
	if ( EBCDICCollator == null )
	{
	    // Collating sequence based on the EBCDIC collating sequence with no special characters
	    // The collation sequence is: ' ' < '(' < '=' < ';' < ',' < '<' < '&' < ')' < ':' < '.' < '_' < a .. z < A .. Z

	    String changedRules = "<' '<'('<'='<';'<','<'<'<'&'<')'<':'<'.'<'_'<a<b<c<d<e<f<g<h<i<j<k<l<m<n<o<p<q<r<s<t<u<v<w<x<y<z<A<B<C<D<E<F<G<H<I<J<K<L<M<N<O<P<Q<R<S<T<U<V<W<X<Y<Z";

	    try
	    {
		EBCDICCollator = new RuleBasedCollator( changedRules );
	    }
	    catch ( ParseException x )
	    {
		return null;
	    }

	}

	return EBCDICCollator;
    }

    /**
     * Check if a path in String format is absolute, i.e. if it starts with / or \ (leading whitespace ignored).
     * 
     * @param path The path, can be null or empty.
     * @return True if the path starts with a separator, otherwise false.
     */
    public static boolean isAbsolute( String path )
    {
	if ( path == null || path.length() == 0 )
	    return false;
	// Leading whitespace is ignored. A drive form such as "C:\x" is not absolute here.
	if ( path.trim().startsWith( "/" ) || path.trim().startsWith( "\\" ) )
	{
	    return true;
	}
	return false;
    }

    /**
     * duplicateQuotes replaces all the single quotes in the inputstring by double single quotes
     */
    public static String duplicateQuotes( String s )
    {
	// Each single quote is doubled: "it's" gives "it''s".
	return s.replaceAll( "\'", "\'\'" );
    }

    public static String convertAsciiToHex( String st )
    {
	Validate.isNotNull( st );

	byte[] bytes = st.getBytes();
	int sLen = bytes.length;
	StringBuffer sBuf = new StringBuffer( sLen * 2 );
	for ( int i = 0; i < sLen; i++ )
	{
	    int val = bytes[i];
	    // Only the first 16 characters of HEX_CHARS are reached, so the output is upper case. For
	    // example, 'E' (0x45) gives "45". Masking with 0xF0 keeps the index in 0..15 for negative
	    // bytes too.
	    sBuf.append( HEX_CHARS.charAt( ( val & 0xF0 ) >> 4 ) );
	    sBuf.append( HEX_CHARS.charAt( val & 0x0F ) );
	}

	return sBuf.toString();
    }

    /**
     * convertHexToAscii will change a hexstring of bytes to a string
     * 
     * @throws Exception if the hex string can not be converted
     */
    public static String convertHexToAscii( String st ) throws Exception
    {
	Validate.isNotNull( st );
	String asciiStr = "";
	byte[] bytes = null;
	// The decoder is UTF-8, so byte values of 0x80 and above must form valid UTF-8 sequences.
	// Otherwise decode throws, and that is rethrown with the hex string in the message.
	ByteBuffer asciiBytes = null;
	CharBuffer charBuf = null;
	bytes = new byte[st.length() / 2];

	try
	{
	    // convert a char representation of 2 bytes (hex representation)
	    // i.e. "45" to the original byte 'E' (ascii 69)
	    int i = 0;
	    int j = 0;
	    // The input is read in pairs: "4548" gives the bytes 0x45 and 0x48, which decode to "EH".
	    // A trailing odd character makes substring throw, and that is also rethrown.
	    while ( i < st.length() )
	    {
		bytes[j] = (byte) Integer.parseInt( st.substring( i, i + 2 ), 16 );
		i = i + 2;
		j++;
	    }

	    asciiBytes = ByteBuffer.wrap( bytes );
	    // The shared decoder keeps state while it decodes, so one thread uses it at a time.
	    synchronized ( asciiDecoder )
	    {
		charBuf = asciiDecoder.decode( asciiBytes );
	    }
	}
	catch ( Exception e )
	{
	    String msg = "error on converting hex string '" + st + "' to ascii , reason = " + e.getMessage();
	    throw new Exception( msg, e );

	}
	if ( charBuf != null )
	{
	    asciiStr = charBuf.toString();
	}

	return asciiStr;
    }

    /**
     * Return a reverse order (from last to first) string of pString
     */
    public static String reverse( String pString )
    {
	// Null and whitespace-only strings are returned unchanged.
	if ( isNotEmpty( pString ) == true )
	{
	    return ( new StringBuffer( pString ) ).reverse().toString();
	}
	else
	    return pString;

    }

    /**
     * removeSurroundingSquareBrackets... <br>
     * <span style="color:red"><b>Description</b></span> <br>
     * Removes the first and the last character if it is a square bracket from the given String.<br>
     * <br>
     * Example:<br>
     * [10] will be converted to 10 <br>
     * [To ] will be convarted to To <br>
     */
    public static String removeSurroundingSquareBrackets( String st )
    {
	Validate.isNotNull( st );
	st = st.trim();
	int len = st.length();
	if ( st.startsWith( "[" ) )
	{
	    int lastBrPos = st.lastIndexOf( "]" );
	    // Only strips when the last ']' is the final character. Inner spaces stay: "[To ]" gives
	    // "To ". "[]" gives "".
	    if ( lastBrPos > 0 && lastBrPos == len - 1 )
	    {
		st = st.substring( 1, lastBrPos );
	    }
	}

	return st;
    }

    /**
     * Return the number of occurences of the character chr in the String st
     */
    public static int countOccurrences( String st, char chr )
    {
	int count = 0;
	if ( st != null )
	{
	    for ( int i = 0; i < st.length(); i++ )
	    {
		if ( st.charAt( i ) == chr )
		    ++count;
	    }
	}
	return count;
    }

    /**
     * stripExtension <br>
     * <span style="color:red"><b>Description</b></span> <br>
     * Removes the part from the last dot on, if the dot is not the first character.
     */
    public static String stripExtension( String st )
    {
	// A dot in first position is not an extension: ".bashrc" is returned unchanged, and "a.b.c"
	// gives "a.b".
	if ( st != null && st.lastIndexOf( "." ) > 0 )
	    return st.substring( 0, st.lastIndexOf( "." ) );
	else
	    return st;
    }

    

    /**
     * getFileExtension
     * <br><span style="color:red"><b>Description</b></span> <br>
     * Gets the part of the given file name after the last dot.
     * If the given string does not contain a dot, an empty string is returned.
     */
    public static String getFileExtension(String fileName)
    {
	// Only the part after the last dot: "archive.tar.gz" gives "gz" and "file." gives "".
	if (!(   
		(fileName.lastIndexOf( "." ) == -1) ||
		(fileName.lastIndexOf( "." ) == 0) 
		    )
	    )
	{
	    return fileName.substring( fileName.lastIndexOf( "." ) + 1 );
	}

	return "";
    }

    /**
     * removeSurroundingQuotes <br>
     * <span style="color:red"><b>Description</b></span> <br>
     * Removes a leading and a trailing double quote, each if present.
     */
    public static String removeSurroundingQuotes( String st )
    {
	if ( st != null && st.length() != 0 )
	{
	    // Each quote is removed on its own, so "\"abc" gives "abc".
	    if ( st.startsWith( "\"" ) )
	    {
		st = st.substring( 1, st.length() );
	    }
	    if ( st.endsWith( "\"" ) )
	    {
		st = st.substring( 0, st.length() - 1 );
	    }
	    return st;
	}
	else
	{
	    return st;
	}
    }

    /**
     * removeQuotesOnQuoted
     * <br><span style="color:red"><b>Description</b></span> <br>
     * Trims the string and removes the surrounding quotes if it starts and ends with double quotes or with single quotes.
     */
    public static String removeQuotesOnQuoted( String string )
    {
	if ( string != null && string.length() != 0 )
	{
	    // The result is trimmed even when no quotes are removed.
	    string = string.trim();
	    if ( string.startsWith( "\"" ) && string.endsWith( "\"" ) )
	    {
		string = string.substring( 1, string.length() );
		string = string.substring( 0, string.length() - 1 );
	    }
	    else if ( string.startsWith( "\'" ) && string.endsWith( "\'" ) )
	    {
		string = string.substring( 1, string.length() );
		string = string.substring( 0, string.length() - 1 );
	    }
	    return string;
	}
	else
	{
	    return string;
	}
    }
    
    /**
     * extractMessage
     * <br><span style="color:red"><b>Description</b></span> <br>
     * Returns the message of the exception, else the message of its cause, else the simple class name of the exception.
     */
    public static String extractMessage( Exception e )
    {
	// Empty messages count as missing. Only one cause level is checked, and the fallback is the
	// outer class name, not the cause's.
	if ( e == null )
	    return "null";

	return ( e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() :
	    (
		e.getCause() != null ?
		    (
			(
			  e.getCause().getMessage() != null &&
			    !e.getCause().getMessage().isEmpty() ?
			    e.getCause().getMessage() :
				e.getClass().getSimpleName()
			)
		    )
		: e.getClass().getSimpleName()
	    )
	    );
    }

    
    /**
     * extractMessage
     * <br><span style="color:red"><b>Description</b></span> <br>
     * Returns the message of the throwable, else the message of its cause, else the simple class name of the throwable.
     */
    public static String extractMessage( Throwable t )
    {
	if ( t == null )
	    return "null";

	return ( t.getMessage() != null && !t.getMessage().isEmpty() ? t.getMessage() :
	    (
		t.getCause() != null ?
		    (
			(
			  t.getCause().getMessage() != null &&
			    !t.getCause().getMessage().isEmpty() ?
			    t.getCause().getMessage() :
				t.getClass().getSimpleName()
			)
		    )
		: t.getClass().getSimpleName()
	    )
	    );
    }
    
    
    /**
     * extractCompoundMessage
     * <br><span style="color:red"><b>Description</b></span> <br>
     *  Extracts a compound message from the passed exception e.
     *  This compound message contains the message of the exception itself and (if present) the cause
     *  and (if present) the cause of the cause of the passed exception e.
     *
     * @param e The exception to produce the messages of.
     * @return The compound message as String produces of messages from the passed exception, the cause and (if present) the cause's cause.
     */
    public static String extractCompoundMessage( Exception e )
    {
	if ( e == null )
	    return "null";

	Throwable cause = e.getCause();
	Throwable causesCause = null;

	if ( cause != null )
	    causesCause = cause.getCause();

	// Causes appear in square brackets: message "x" with cause "y" gives "x [y]". The overload is
	// picked by the static argument type, so a Throwable-typed Exception goes to the round-bracket
	// version.
	return ( extractMessage( e ) +
	    ( cause != null ? (" [" + extractMessage( cause ) + "]") : "") +
	    ( causesCause != null ? (" [" + extractMessage( causesCause ) + "]") : "")
		);
    }

    /**
     * extractCompoundMessage
     * <br><span style="color:red"><b>Description</b></span> <br>
     *  Extracts a compound message from the passed exception e.
     *  This compound message contains the message of the exception itself and (if present) the cause
     *  of a passed exception e.
     *
     * @param e Produces messages of the exception e.
     * @return The compound message as String produces of messages from the passed exception, the cause if present.
     */
    public static String extractCompoundMessage( Throwable e )
    {
	if ( e == null )
	    return "null";

	return ( extractMessage( e ) +
	    ( e.getCause() != null ?
		    (" (" + extractMessage( e.getCause() ) + ")")
		: "")
	    );
    }

    /**
     * extractCauseMessage
     * <br><span style="color:red"><b>Description</b></span> <br>
     *  Extracts the message of the cause of the passed exception.
     *  If the cause has no message, the simple class name of the cause is produced instead.
     *  If no cause is present, the message of the exception itself is extracted.
     *
     * @param e Produces messages of the cause of the exception e.
     * @return The message as String produced from the cause of the passed exception.
     */
    public static String extractCauseMessage( Exception e )
    {
	// Unlike extractMessage, an empty cause message is returned as is.
	if ( e.getCause() != null )
	{
	    return
		(
		 e.getCause().getMessage() != null ?
		    e.getCause().getMessage() :
			e.getCause().getClass().getSimpleName()
		);
	}
	else
	    return extractMessage( e );
    }

    /**
     * extractCauseMessage
     * <br><span style="color:red"><b>Description</b></span> <br>
     *  Extracts the message of the cause of the passed throwable.
     *  If the cause has no message, the simple class name of the cause is produced instead.
     *  If no cause is present, the message of the throwable itself is extracted.
     *
     * @param e Produces messages of the cause of the exception e.
     * @return The message as String produced from the cause of the passed exception.
     */
    public static String extractCauseMessage( Throwable e )
    {
	if ( e.getCause() != null )
	{
	    return
		(
		 e.getCause().getMessage() != null ?
		    e.getCause().getMessage() :
			e.getCause().getClass().getSimpleName()
		);
	}
	else
	    return extractMessage( e );
    }

    public static String getLineSeparator()
    {
	return System.getProperty( "line.separator" );
    }
    
    
    /**
     * isEqualIgnoreCase
     * <br><span style="color:red"><b>Description</b></span> <br>
     * This method is similar to the static String method equalsIgnoreCase of Java.
     * However, this method also supports the Turkish case conversions, hence the issues
     * of uppercase letter I with dotted and dotless and lowercase i with dotted and dotless versions.
     *
     * @param s1 One string to compare.
     * @param s2 A second string to compare.
     */
    public static boolean isEqualIgnoreCase( String s1, String s2 )
    {
	// Lengths are compared in chars before any case mapping, so a character that would upper-case
	// to several letters never matches them.
	if ( s1 == null || s2 == null || s1.length() != s2.length() )
	{
	    return false;
	}

	char[] sa1 = s1.toCharArray();
	char[] sa2 = s2.toCharArray();

	for ( int i = 0; i < s1.length(); i++ )
	{
	    if ( elevateCase( sa1[i] ) != ( elevateCase( sa2[i] ) ) )
	    {
		return false;
	    }
	}

	return true;
    }

    
    /**
     * elevateCase
     * <br><span style="color:red"><b>Description</b></span> <br>
     * Converts the character to upper case.
     * For some special characters (such as the dotted capital I, the Ohm, Kelvin and Angstrom signs)
     * the character is first converted to lower case, so equal letters get the same upper case.
     *
     * @param c The character to convert.
     * @return The upper case character.
     */
    public static char elevateCase( char c )
    {
	if ( c >= '\u0130' &&
		c <= '\u212B' &&
			(
			    (
				c == '\u0130' ||
				c == '\u03F4' ||
				c == '\u2126' ||
				c >= '\u212A'
				)
				 ) )
	{
	    return
		Character.toUpperCase(
		    Character.toLowerCase( c )
		);
	}
	else
	{
	    return Character.toUpperCase( c );
	}
    }

    /**
     * Convert case of str to upper case... This method supports the Turkish alphabet.
     */
    public static String toUpperCase( String str )
    {
	// This method supports the Turkish alphabet
	if ( str == null || str.isEmpty() )
	{
	    return str;
	}

	// Maps char by char, so the length never changes. String.toUpperCase can expand characters and
	// depends on the default locale.
	char[] sa = new char[str.length()];
	char[] stra = str.toCharArray();

	for ( int i = 0; i < stra.length; i++ )
	{
	    sa[i] = elevateCase( stra[i] );
	}
	return String.valueOf( sa );
    }
    
    /**
     * Implodes the given array with the given delimiter. <p>
     * The delimiter is not filtered in anyway and can have any length. <p>
     * If the array is empty, an empty String is returned.
     * Example: delimiter = "," and Array = [1, 2, 3] would return 1,2,3
     */
    public static String join( String pDelimiter, Object[] pArray ) 
    {
        try
        {
            // Each element is followed by the delimiter, and the final delimiter is cut off again.
            // Null elements print as "null". Any exception, such as a null array or delimiter,
            // gives null.
            if ( pArray.length > 0 )
            {
        	final StringBuilder builder = new StringBuilder();
        	for ( final Object object : pArray )
        	{
        	    builder.append( object ).append( pDelimiter );
        	}
        	builder.delete( builder.length() - pDelimiter.length(), builder.length() );
        	return builder.toString();
            }
            else
                return "";
        }
        catch ( final Exception e )
        {
            return null;
        }
    }
    
    
 
    /**
     * Converts a domain name to DC=com,DC=example,DC=tld -notation.
     * 
     * @param domainName A domain string (can be null).
     * @return The string in DC notation, or the input unchanged if it contains no dot.
     */
    public static String toDC(String domainName)
    {
	if (domainName == null || !domainName.contains( "." ))
	    return domainName;
	
	StringBuilder buf = new StringBuilder();
	
	// Empty labels are skipped: "example..com" gives "DC=example,DC=com".
	for (String token : domainName.split( "\\." ))
	{
	    if (token.length() == 0)
		continue;
	    
	    if (buf.length() > 0)
		buf.append( "," );
	    
	    buf.append( "DC=" ).append( token );
	}
	
	return buf.toString();
    }
    
    /**
     * isEqual
     * <br><span style="color:red"><b>Description</b></span> <br>
     * Checks if two strings are equal by comparing the SHA-256 digests of each string followed by pass.
     * The digests are compared with MessageDigest.isEqual.
     *
     * @throws NoSuchAlgorithmException if SHA-256 is not available
     */
    public static boolean isEqual( String pass, String string1,
	    String string2 )
		    throws NoSuchAlgorithmException
		    {
	final MessageDigest md = MessageDigest.getInstance( "SHA-256" );

	final byte[] bytesStr1 = string1.getBytes();
	final byte[] bytesStr2 = string2.getBytes();

	md.reset();

	// Each digest covers the string bytes followed by the pass bytes. digest(input) applies the
	// input and then completes the hash.
	md.update( bytesStr1 );
	final byte[] digest1 = md.digest( pass.getBytes() );

	md.reset();

	md.update( bytesStr2 );
	final byte[] digest2 = md.digest( pass.getBytes() );

	return MessageDigest.isEqual( digest1, digest2 );
		    }
    
    /**
     * locationNameToBasePath
     * <br><span style="color:red"><b>Description</b></span> <br>
     * This method converts a location name to a base path.
     * Characters that are not valid in a path (and spaces) are replaced by an underscore,
     * and runs of underscores are collapsed into one.
     *
     * @param location The name of the location, must not be empty.
     * @return The base path as concatenated string from the location name.
     */
    public static String locationNameToBasePath( String location)
    {
	Validate.isNotEmpty( location, "location-name must be set" );
	
	// For example, "My Loc: A/B" becomes "My_Loc__A_B", then "My_Loc_A_B".
	return location.replaceAll("[:\\\\/*?|<> \"]", "_").replaceAll( "_+" , "_");
    }

    /**
     * getOccurrences
     * <br><span style="color:red"><b>Description</b></span> <br>
     * This method accepts a string for which every occurrence of the regular expression is return.
     * The order of the returning result is the same order of occurrence in the string.
     * By definition every "special-word" occurs only once in the result set.
     * Example: getOccurrences("[2022] user1 did something with character C, such as C for name", "\\b[cC]\\b") will return "C".
     *
     * @param pString The string to be examined how many elements occur.
     * @param pRegex The regular expression to be used.
     * @return The result of the string occurrences.
     */
    public static List<String> getOccurrences(String pString, String pRegex)
    {
	final Pattern p = Pattern.compile( pRegex );
	final Matcher m = p.matcher(pString);
	
	final ArrayList<String> result = new ArrayList<>();
	
	while (m.find())
	{
	    // Keeps the first occurrence of each distinct match, in order of appearance.
	    if (!result.contains( m.group() ))
		result.add( m.group() );
	}
	
	return result;
    }

    /**
     * getFirstLogicalName
     * <br><span style="color:red"><b>Description</b></span> <br>
     * This Method returns the (first) first logical path name.
     * "/example/path" returns example
     * "\example\path" returns example
     * "C://example/path" returns C:
     */
    public static String getFirstLogicalName( String path )
    {
        if ( path == null || path.isEmpty() )
        {
            return "";
        }
        // Unlike getFirstSegment(String), a path with no separator is returned whole.
        while ( !( !path.startsWith( "\\" ) && !path.startsWith( "/" ) ) )
        {
            path = path.substring( 1 );
        }
        final int index = getIndexOfFirstSeparator( path );
        if ( -1 == index )
        {
            return path;
        }
        return path.substring( 0, index );
    }
    
    public static String toTitelCase(String word)
    {
	final StringBuilder converted;
	boolean convertNext = true;
	char ch;
	if(word != null && !word.isEmpty())
	{
		converted = new StringBuilder();
		for( char cs : word.toCharArray())
		{
			ch = cs;
			// Only space characters start a new word. A tab does not, since Character.isSpaceChar
			// is false for it. For example, "hELLO wORLD" gives "Hello World".
			if( Character.isSpaceChar( ch))
			{
				convertNext = true;
			}
			else if( convertNext)
			{
				ch = Character.toTitleCase( ch);
				convertNext = false;
			}
			else
			{
				ch = Character.toLowerCase( ch);
			}
			converted.append( ch);
		}
		return converted.toString();
	}
	return word;
    }
    
    /**
     * extractQueryParameters
     * <br><span style="color:red"><b>Description</b></span> <br>
     * Extracts the query parameters out of a query string.
     * For example test=true could return {'test':'true'} 
     * @param query is the query string to parse 
     * @return a hash map with the name and values accordingly
     */
    public static Map<String,String> extractQueryParameters( String query )
    {

        Map<String,String> parms = new LinkedHashMap<>();	//Keep the order as we go

         if (query==null) {
             return parms;		
         } else {
            String pairs[] = query.split( "&" );
            for ( String pair : pairs )
            {
        	String key = pair;
        	String value = "";
        		
        	int idx = pair.indexOf("=");
        	// Without '=', or with '=' in first position, the whole pair is the key and the value
        	// is "".
        	if ( idx > 0 )
        	{
        	    key = pair.substring( 0 , idx );
        	    value = pair.substring(idx+1);
        	}

                try
                {
        	    // URLDecoder turns '+' into a space, and a malformed '%' escape throws
        	    // IllegalArgumentException, which is not caught here. A repeated key keeps its
        	    // first position but takes the last value.
        	    parms.put( URLDecoder.decode( key, "UTF-8" ), URLDecoder.decode( value, "UTF-8" ) );
                }
                catch ( UnsupportedEncodingException e )
                {
        	    logger.error( "failed to decode URI query key: " + key + " with value: " + value + " for query: " + query, e );
                }
            }
         }

        return parms;
    }
}
