/*
 * Extends the license record with the fields of one machine activation, read from the same
 * JSONObject. Its Keys interface hides the inherited one, repeating two key names and adding
 * machine fields, while the status checks read either the machine status or the license status
 * field. hasCorruptHardwareId compares the stored machine fields with the values Machine currently
 * reports.
 */
package com.calnemex.common.licensing.license.schemas;

import com.calnemex.common.machine.Machine;

import java.math.BigDecimal;

import org.json.JSONObject;

public class LicensedMachine extends License {
	
	public static final String STUDIO_COMPONENT_STUDIO = "studio";
	
	/**
	 * Inside this class, Keys means this interface, so inherited names such as
	 * SEATS_MANAGER_ACCESS_TOKEN still resolve through it; ID and LICENSE_KEY hold the same
	 * strings as in License.
	 */
	public static interface Keys extends License.Keys {
		String ID                       = "_id";
		String LICENSE_KEY              = "license_key"; 
		String MACHINE_ID               = "machine_id";
		String IP_ADDRESS               = "ip_address";
		String MAC_ADDRESS              = "mac_address";
		String ACTIVATION_DATE          = "activation_date";
		String STATUS                   = "status";
		String PRODUCT_VERSION          = "product_version";
		String OS                       = "os";
		String OS_USERNAME              = "os_user_name";
		String TRIALS_COUNT             = "trials_count";
		String HARDWARE_ID              = "hardware_id";
	}
	
	public LicensedMachine(JSONObject data) {
		super(data);
	}
	
	public String getStatus() {
		if (data != null && data.has(Keys.STATUS)) 
			return (String) data.get(Keys.STATUS);
		return null;
	}
	
	public String getMachineId() {
		if (data != null && data.has(Keys.MACHINE_ID)) return (String) data.get(Keys.MACHINE_ID);
		return null;
	}
	
	public String getIpAddress() {
		if (data != null && data.has(Keys.IP_ADDRESS)) return (String) data.get(Keys.IP_ADDRESS);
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
	
	public Long getActivationDate() {
		if (data != null && data.has(Keys.ACTIVATION_DATE)) 
			return new BigDecimal(""+data.get(Keys.ACTIVATION_DATE)).longValue();
		return null;
	}
	
	public String getStudioVersion() {
		if (data != null && data.has(Keys.PRODUCT_VERSION)) return (String) data.get(Keys.PRODUCT_VERSION);
		return null;
	}
	
	/**
	 * Reads the machine's status key, not license_status; equalsIgnoreCase returns false for a
	 * null status, so a missing field is not active.
	 */
	public boolean isActive(){
		return Statuses.ACTIVE.equalsIgnoreCase(getStatus());
	}

	/**
	 * Unlike isActive and isDeativated, this checks the license_status field.
	 */
	public boolean isCancelled(){
		return Statuses.CANCELLED.equalsIgnoreCase(getLicenseStatus());
	}

	public boolean isDeativated(){
		return Statuses.DEACTIVATED.equalsIgnoreCase(getStatus());
	}

	public boolean isTrial() {
		return Types.TRIAL.equalsIgnoreCase(getType());
	}
	
	public boolean isCommercial() {
		return Types.COMMERCIAL.equalsIgnoreCase(getType());
	}
	
	/**
	 * Returns 0 when the key is missing; getInt also converts a numeric string.
	 */
	public int getTrialsCount() {
		if (data != null && data.has(Keys.TRIALS_COUNT))
			return data.getInt(Keys.TRIALS_COUNT);
		return 0;
	}
	
	/**
	 * Needs a non-null record, or it throws NullPointerException.
	 */
	public void setTrialsCount(int count) {
		data.put(Keys.TRIALS_COUNT, count);
	}

    public String getHardwareId() {
        if (data != null && data.has(Keys.HARDWARE_ID)) return (String) data.get(Keys.HARDWARE_ID);
        return null;
    }

    public boolean hasCorruptHardwareId() {
	    if (this.getMachineId() != null && getHardwareId() != null && this.getIpAddress() != null && Machine.getIpAddress() != null && !this.getIpAddress().equals(Machine.getIpAddress())) {
	        if (Machine.isSameHardwareIdVersion(this.getHardwareId(), Machine.getID())){
	            if (!getHardwareId().equals(Machine.getID())){
	                return true;
                }
            }
        }
	    return false;
    }

	/**
	 * Reads the creation_date key through License.Keys and converts it like the other dates, so
	 * 1.5E12 becomes 1500000000000.
	 */
	public Long getCreationDate() {
        if (data == null || !data.has(License.Keys.CREATION_DATE))
            return null;
        return new BigDecimal("" + data.get(License.Keys.CREATION_DATE)).longValue();
	}
	
	public String getSeatsManagerAccessToken() {
		if (data != null && data.has(Keys.SEATS_MANAGER_ACCESS_TOKEN)) 
			return (String) data.get(Keys.SEATS_MANAGER_ACCESS_TOKEN);
		return null;
	}
	
}
