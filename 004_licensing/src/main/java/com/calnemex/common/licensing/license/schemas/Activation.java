/*
 * Gives typed read access to an activation record held as a JSON object, adding the activation
 * type to the machine and product fields inherited from Touch.
 */
package com.calnemex.common.licensing.license.schemas;

import org.json.JSONObject;

public class Activation extends Touch {

	public static final String ACTIVATION_TYPE_COMMERCIAL = "Commercial";
	public static final String ACTIVATION_TYPE_TRIAL = "Trial";
	
	public interface Keys extends Touch.Keys {
		String ACTIVATION_TYPE = "activation_type";
	}

	public Activation(JSONObject data) {
		super(data);
	}

	public String getActivationType() {
		if (data != null && data.has(Keys.ACTIVATION_TYPE))
			return (String) data.get(Keys.ACTIVATION_TYPE);
		return null;
	}
}
