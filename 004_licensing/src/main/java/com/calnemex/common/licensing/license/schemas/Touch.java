/*
 * Base reader for a machine's usage record held as a JSONObject, which subclasses such as
 * Activation share through the protected field. Each getter checks that the record and key exist
 * and returns null otherwise, casting the value to its expected type.
 */
package com.calnemex.common.licensing.license.schemas;

import org.json.JSONObject;

public class Touch {

	/**
	 * Subinterfaces such as Activation.Keys extend this one, so the keys listed here are also
	 * reachable through them.
	 */
	public static interface Keys {
		String CREATION_DATE      = "creation_date";
		String IP_ADDRESS         = "ip_address";
		String PUBLIC_IP_ADDRESS  = "public_ip_address";
		String LICENSE_KEY        = "license_key"; 
		String MACHINE_ID         = "machine_id";
		String HARDWARE_ID        = "hardware_id";
		String OS                 = "os";
		String OS_USERNAME        = "os_user_name";
		String MAC_ADDRESS        = "mac_address";
		String LAST_USAGE         = "last_usage";
		String PRODUCT_NAME       = "product_name";
		String PRODUCT_VERSION    = "product_version";
		String PRODUCT_COMPONENT  = "product_component";
	}
	
	protected JSONObject data;

	public Touch(JSONObject data) {
		this.data = data;
	}

	/**
	 * The timestamp must be stored as a Double; an integer-typed value throws ClassCastException.
	 */
	public Double getLastUsage() {
		if (data != null && data.has(Keys.LAST_USAGE))
			return (Double) data.get(Keys.LAST_USAGE);
		return null;
	}

	/**
	 * Each string getter throws ClassCastException if its key holds a non-string, including a JSON
	 * null.
	 */
	public String getMachineId() {
		if (data != null && data.has(Keys.MACHINE_ID)) return (String) data.get(Keys.MACHINE_ID);
		return null;
	}

	public String getIpAddress() {
		if (data != null && data.has(Keys.IP_ADDRESS)) return (String) data.get(Keys.IP_ADDRESS);
		return null;
	}
	
	public String getPublicIpAddress() {
		if (data != null && data.has(Keys.PUBLIC_IP_ADDRESS)) return (String) data.get(Keys.PUBLIC_IP_ADDRESS);
		return null;
	}

	public String getMacAddress() {
		if (data != null && data.has(Keys.MAC_ADDRESS)) return (String) data.get(Keys.MAC_ADDRESS);
		return null;
	}

	public String getOs() {
		if (data != null && data.has(Keys.OS)) return (String) data.get(Keys.OS);
		return null;
	}

	public String getOsUsername() {
		if (data != null && data.has(Keys.OS_USERNAME)) return (String) data.get(Keys.OS_USERNAME);
		return null;
	}

	public String getStudioVersion() {
		if (data != null && data.has(Keys.PRODUCT_VERSION)) return (String) data.get(Keys.PRODUCT_VERSION);
		return null;
	}

	/**
	 * Reads product_name, not the product_component key that Keys also defines.
	 */
	public String getStudioComponent() {
		if (data != null && data.has(Keys.PRODUCT_NAME)) return (String) data.get(Keys.PRODUCT_NAME);
		return null;
	}

	public String getLicenseKey() {
		if (data != null && data.has(Keys.LICENSE_KEY)) return (String) data.get(Keys.LICENSE_KEY);
		return null;
	}

	public JSONObject getData() {
		return data;
	}

}
