/*
 * Holds string constants for composing request URLs. PathParameters are brace-wrapped placeholders
 * that are replaced inside URL templates, QueryParameters are names written before EQUAL in query
 * strings, and the top-level separators join the pieces. For example, QUERY, PAGE_SIZE, EQUAL and
 * 20 together form "?page_size=20".
 */
package com.calnemex.common.licensing.requester;

public interface Parameters {
  
  public interface PathParameters {
  
    /**
     * Each placeholder must match the template text exactly, because filling is a plain
     * String.replace.
     */
    public static final String MACHINE_ID = "{machine_id}";
    public static final String LICENSE_KEY = "{license_key}";
    public static final String STUDIO_VERSION = "{studio_version}";
    public static final String MACHINE_STATUS = "{status}";
  
  }
  
  public interface QueryParameters {
  
    public static final String LICENSE_KEY = "license_key";
    public static final String PAGE_SIZE = "page_size";
    public static final String CREATION_DATE = "creation_date";
    public static final String IS_ASCENDING = "is_ascending";
    public static final String MACHINE_ID = "machine_id";
    public static final String STUDIO_VERSION = "studio_version";
  
  }
  
  public static final String SLASH = "/";
  public static final String EQUAL = "=";
  public static final String AND = "&";
  public static final String QUERY = "?";

}
