/*
 * Gives read and partial write access to a license record held in one JSONObject, which getData
 * and asJson both return by reference. Each getter checks that the object exists and has the key,
 * then casts or converts the stored value; missing data gives null or false, except getSendMeInfo,
 * which gives true. Date fields go through BigDecimal so any numeric form becomes a long, and
 * hasExpired compares that with the current clock. The two setters write straight into the shared
 * object, so they need a non-null object and their changes show to anyone holding it.
 */
package com.calnemex.common.licensing.license.schemas;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;

public class License {

	/**
	 * Status strings as stored in the record; LicensedMachine compares them, ignoring case,
	 * against both the machine status and the license status fields.
	 */
	public interface Statuses {
		String NEW                          = "New";
		String ACTIVE                       = "Active";
		String EXPIRED                      = "Expired";
		String PENDING_APPROVAL             = "Pending_Approval";
		String INVALID                      = "Invalid";
		String DEACTIVATED                  = "Deactivated";
		String DELETED                      = "Deleted";
		String CANCELLED                    = "Cancelled";
		String PENDING_EMAIL_VERIFICATION	= "Pending Email Verification";
	}

	public static final String PRODUCT_COMPONENT_STUDIO = "studio";
	
	public interface Types {
		String TRIAL      = "TRIAL";
		String COMMERCIAL = "Commercial";
	}

	public interface ActivationMode {
		String NORMAL   = "Normal";
		String BROWSER  = "Browser";
	}

	public interface Keys {
		String ID                         		= "_id";
		String LICENSE_KEY                		= "license_key";
		String CREATION_DATE              		= "creation_date";
		String LICENSE_CREATION_DATE      		= "license_creation_date";
		String DESCRIPTION                		= "description";
		String PERIOD                     		= "period";
		String LICENSE_STATUS             		= "license_status";
		String SUMMARY                    		= "summary";
		String EXPIRATION_DATE            		= "expiration_date";
		String LICENSE_VERSION            		= "license_version";
		String LICENSEE_ADDRESS           		= "licensee_address";
		String LICENSEE_COMPANY_NAME      		= "licensee_company_name";
		String LICENSEE_EMAIL             		= "licensee_email";
		String LICENSEE_FIRST_NAME        		= "licensee_first_name";
		String LICENSEE_LAST_NAME         		= "licensee_last_name";
		String LICENSEE_PHONE             		= "licensee_phone";
		String IS_FLOATING                		= "is_floating";
		String IS_SUBSCRIPTION            		= "is_subscription";   
		String SEATS                      		= "seats";  
		String PRODUCT_COMPONENT          		= "product_component";
		String TYPE                       		= "type";
		String ACTIVATION_MODE            		= "activation_mode";
		String SEATS_MANAGER_ACCESS_TOKEN 		= "seats_manager_access_token";
		String IS_SEND_ME_PRODUCT_INFO	  		= "is_send_me_product_info"; 
		String IS_EMAIL_VERIFIED		  		= "is_email_verified"; 
	}

	/**
	 * The wrapped record; it may be null, which each typed getter treats as a missing key, while
	 * the setters then throw NullPointerException.
	 */
	protected JSONObject data;

	public License(JSONObject data) {
		this.data = data;
	}

	public String getId() {
		if (data != null && data.has(Keys.ID))
			return (String) data.get(Keys.ID);
		return null;
	}

	/**
	 * Converting through the string form accepts an Integer, Long, Double or numeric string alike:
	 * a stored 1.7E12 becomes 1700000000000, and a fractional part such as 12.9 is cut to 12. A
	 * non-numeric string throws NumberFormatException.
	 */
	public Long getLicenseCreationDate() {
		if (data != null && data.has(Keys.LICENSE_CREATION_DATE))
			return new BigDecimal("" + data.get(Keys.LICENSE_CREATION_DATE)).longValue();
		return null;
	}

	public String getDescription() {
		if (data != null && data.has(Keys.DESCRIPTION))
			return (String) data.get(Keys.DESCRIPTION);
		return null;
	}

	public String getSummary() {
		if (data != null && data.has(Keys.SUMMARY))
			return (String) data.get(Keys.SUMMARY);
		return null;
	}

	public String getType() {
		if (data != null && data.has(Keys.TYPE))
			return (String) data.get(Keys.TYPE);
		return null;
	}

	public String getLicenseVersion() {
		if (data != null && data.has(Keys.LICENSE_VERSION))
			return (String) data.get(Keys.LICENSE_VERSION);
		return null;
	}

	public String getLicenseeAddress() {
		if (data != null && data.has(Keys.LICENSEE_ADDRESS))
			return (String) data.get(Keys.LICENSEE_ADDRESS);
		return null;
	}

	public String getLicenseeCompnayName() {
		if (data != null && data.has(Keys.LICENSEE_COMPANY_NAME))
			return (String) data.get(Keys.LICENSEE_COMPANY_NAME);
		return null;
	}

	public String getLicenseeEmail() {
		if (data != null && data.has(Keys.LICENSEE_EMAIL))
			return (String) data.get(Keys.LICENSEE_EMAIL);
		return null;
	}

	public String getLicenseeFirstName() {
		if (data != null && data.has(Keys.LICENSEE_FIRST_NAME))
			return (String) data.get(Keys.LICENSEE_FIRST_NAME);
		return null;
	}

	public String getLicenseeLastName() {
		if (data != null && data.has(Keys.LICENSEE_LAST_NAME))
			return (String) data.get(Keys.LICENSEE_LAST_NAME);
		return null;
	}

	/**
	 * The cast needs the value stored as Integer; any other type, including a JSON null, throws
	 * ClassCastException.
	 */
	public Integer getSeats() {
		if (data != null && data.has(Keys.SEATS))
			return (Integer) data.get(Keys.SEATS);
		return null;
	}

	public String getStudioComponent() {
		if (data != null && data.has(Keys.PRODUCT_COMPONENT))
			return (String) data.get(Keys.PRODUCT_COMPONENT);
		return null;
	}

	public String getLicenseKey() {
		if (data != null && data.has(Keys.LICENSE_KEY))
			return (String) data.get(Keys.LICENSE_KEY);
		return null;
	}

	public JSONObject getData() {
		return data;
	}

	/**
	 * Uses the same BigDecimal conversion as getLicenseCreationDate; hasExpired reads the result
	 * as milliseconds since the epoch.
	 */
	public Long getExpirationDate() {
		if (data != null && data.has(Keys.EXPIRATION_DATE))
			return new BigDecimal("" + data.get(Keys.EXPIRATION_DATE)).longValue();
		return null;
	}

	public Integer getPeriod() {
		// Unlike the cast getters, getInt also converts a numeric string such as "30" or another
		// Number type, and throws JSONException for anything else.
		if (data != null && data.has(Keys.PERIOD)) return data.getInt(Keys.PERIOD);
		return null;
	}

	public String getLicenseStatus() {
		if (data != null && data.has(Keys.LICENSE_STATUS)) return (String) data.get(Keys.LICENSE_STATUS);
		return null;
	}

	/**
	 * The comparison is strict, so at the exact expiration millisecond the license has not yet
	 * expired; a missing date never counts as expired.
	 */
	public boolean hasExpired() {
		if (getExpirationDate() != null) {
			if (new Date().after(new Date(getExpirationDate()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The match ignores case, so "browser" or "BROWSER" both count; any other mode, or none, gives
	 * false.
	 */
	public boolean isBrowserActivation() {
		if (data != null && data.has(Keys.ACTIVATION_MODE)) {
			String activationMode = (String) data.get(Keys.ACTIVATION_MODE);
			return ActivationMode.BROWSER.equalsIgnoreCase(activationMode);
		}
		return false;
	}

	/**
	 * A missing key means false; a stored non-Boolean value fails the cast. isSubscription follows
	 * the same rule.
	 */
	public boolean isFloating() {
		if (data != null && data.has(Keys.IS_FLOATING))
			return (Boolean) data.get(Keys.IS_FLOATING);
		return false;
	}

	public boolean isSubscription() {
		if (data != null && data.has(Keys.IS_SUBSCRIPTION))
			return (Boolean) data.get(Keys.IS_SUBSCRIPTION);
		return false;
	}

	public JSONObject asJson() {
		return data;
	}

	/**
	 * Reads the same licensee_email key as getLicenseeEmail.
	 */
	public String getEmail() {
		if (data != null && data.has(Keys.LICENSEE_EMAIL))
			return (String) data.get(Keys.LICENSEE_EMAIL);
		return null;
	}

	/**
	 * Writes into the shared record, so getEmail and getLicenseeEmail return the new value at
	 * once; passing null removes the key, and a null record throws NullPointerException.
	 */
	public void setEmail(String email) {
		data.put(Keys.LICENSEE_EMAIL, email);
	}

	/**
	 * Defaults to true when the key or record is missing, the opposite of the default in the other
	 * boolean getters here.
	 */
	public boolean getSendMeInfo(){
		if (data != null && data.has(Keys.IS_SEND_ME_PRODUCT_INFO))
			return (Boolean) data.get(Keys.IS_SEND_ME_PRODUCT_INFO);
		return true;
	}
	
	public void setSendMeInfo(boolean isSendMeInfo){
		data.put(Keys.IS_SEND_ME_PRODUCT_INFO,isSendMeInfo);
	}

	/**
	 * getBoolean accepts a Boolean or the strings "true" and "false" in any case, and throws
	 * JSONException for other values.
	 */
	public boolean isEmailVerified() {
		if (data != null && data.has(Keys.IS_EMAIL_VERIFIED))
			return data.getBoolean(Keys.IS_EMAIL_VERIFIED);
		return false;
	}
}
