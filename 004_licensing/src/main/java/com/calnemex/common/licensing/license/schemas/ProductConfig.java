/*
 * Reads product settings from the nested properties object of a configuration record, which the
 * constructor extracts once and every getter then uses.
 */
package com.calnemex.common.licensing.license.schemas;

import org.json.JSONObject;

public class ProductConfig {

	protected JSONObject data;
	private JSONObject properties;
	
	public interface Keys {
		String PROPERTIES                                   = "properties";
		String TRIAL_PERIOD                                 = "trial_period";
		String MAX_TRIALS                                   = "max_trials";
		String SHOW_BUY_BUTTON                              = "show_buy_button";
		String DEPRECATED_VERSIONS                          = "deprecated_versions";
		String REQUIRE_EMAIL_VERIFICATION_OPTION			= "require_email_verification_option";
	}
	
	public ProductConfig(JSONObject data) {
		this.data = data;
		// getJSONObject throws JSONException when a non-null record lacks an object under
		// properties, so a bad record fails at construction rather than in the getters.
		this.properties = data == null ? null : data.getJSONObject(Keys.PROPERTIES);
	}

	public Integer getTrialPeriod() {
		if(properties != null && properties.has(Keys.TRIAL_PERIOD)) return (Integer) properties.get(Keys.TRIAL_PERIOD);
		return null;
	}
	
	public Integer getMaxTrialsPerPerson(){
		// Expects the count stored as a string: "3" gives 3, while a numeric value fails the cast
		// and a non-numeric string throws NumberFormatException.
		if(properties != null && properties.has(Keys.MAX_TRIALS)) return Integer.parseInt((String) properties.get(Keys.MAX_TRIALS));
		return null;
	}
	
	public Boolean isBuyButtonShown() {
		// parseBoolean gives true only for the string "true" in any case; every other string gives
		// false.
		if(properties != null && properties.has(Keys.SHOW_BUY_BUTTON)) return Boolean.parseBoolean(properties.getString(Keys.SHOW_BUY_BUTTON));
		return false;
	}
	
	public Boolean isVerfiyLicenseeEmailOn() {
		if(properties != null && properties.has(Keys.REQUIRE_EMAIL_VERIFICATION_OPTION)){
			// The value works as a flag: 1 or more turns verification on, and 0 or a negative
			// value turns it off.
			if(properties.getInt(Keys.REQUIRE_EMAIL_VERIFICATION_OPTION) > 0) return true; 
			else return false;
		}
		return false;
	}
}
