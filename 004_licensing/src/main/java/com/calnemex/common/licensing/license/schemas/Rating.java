/*
 * Reads one user rating record held as a JSONObject: the score, the comment, the review flag, and
 * the license, machine, version and user fields it is tied to. Missing data gives null from the
 * object getters and 0 from getRating.
 */
package com.calnemex.common.licensing.license.schemas;

import org.json.JSONObject;

public class Rating {

	public static interface Keys {
		String LICENSE_KEY        = "license_key"; 
		String MACHINE_ID         = "machine_id";
		String HARDWARE_ID        = "hardware_id";
		String PRODUCT_VERSION    = "product_version";
		String PRODUCT_NAME       = "product_name";
		String RATE               = "rate";
		String COMMENT            = "comment";
		String CREATION_DATE      = "creation_date";
		String UPDATE_DATE        = "update_date";
		String OS_USER_NAME       = "os_user_name";
		String USER_NAME          = "user_name";
		String IS_REVIEWED        = "is_reviewed";
	}
	
	protected JSONObject data;

	public Rating(JSONObject data) {
		this.data = data;
	}
	
	/**
	 * Returns 0 for a missing score, so a missing rating and a stored 0 look the same; a
	 * non-Integer value fails the cast.
	 */
	public int getRating() {
		if (data != null && data.has(Keys.RATE))
			return (Integer) data.get(Keys.RATE);
		return 0;
	}
	
	public String getComment() {
		if (data != null && data.has(Keys.COMMENT))
			return (String) data.get(Keys.COMMENT);
		return null;
	}
	
	public String getLicenseKey() {
		if (data != null && data.has(Keys.LICENSE_KEY)) return (String) data.get(Keys.LICENSE_KEY);
		return null;
	}
	
	/**
	 * The creation and update dates are read as Double and fail the cast for other number types.
	 */
	public Double getCreationDate() {
		if (data != null && data.has(Keys.CREATION_DATE))
			return (Double) data.get(Keys.CREATION_DATE);
		return null;
	}
	
	public Double getUpdateDate() {
		if (data != null && data.has(Keys.UPDATE_DATE))
			return (Double) data.get(Keys.UPDATE_DATE);
		return null;
	}
	
	public String getMachineId() {
		if (data != null && data.has(Keys.MACHINE_ID)) return (String) data.get(Keys.MACHINE_ID);
		return null;
	}
	
	public String getHardwareId() {
		if (data != null && data.has(Keys.HARDWARE_ID)) return (String) data.get(Keys.HARDWARE_ID);
		return null;
	}
	
	/**
	 * Returns the product_version value.
	 */
	public String getStudionVersion() {
		if (data != null && data.has(Keys.PRODUCT_VERSION)) return (String) data.get(Keys.PRODUCT_VERSION);
		return null;
	}
	
	public String getOsUserName() {
		if (data != null && data.has(Keys.OS_USER_NAME)) return (String) data.get(Keys.OS_USER_NAME);
		return null;
	}
	
	public String getUserName() {
		if (data != null && data.has(Keys.USER_NAME)) return (String) data.get(Keys.USER_NAME);
		return null;
	}
	
	/**
	 * Returns a Boolean so that a missing flag stays null, distinct from a stored false.
	 */
	public Boolean isReviewed() {
		if (data != null && data.has(Keys.IS_REVIEWED)) return (Boolean) data.get(Keys.IS_REVIEWED);
		return null;
	}
	
	public JSONObject getData() {
		return data;
	}
}
