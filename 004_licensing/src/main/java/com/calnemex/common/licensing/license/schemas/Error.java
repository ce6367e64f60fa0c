/*
 * Wraps a JSON error reply and reads its message, returning null when the object or its err_msg
 * key is missing.
 */
package com.calnemex.common.licensing.license.schemas;

import org.json.JSONObject;

public class Error {
	
	public interface Keys {
		String ERR_MSG = "err_msg";
	}
	
	protected JSONObject data;

	public Error(JSONObject data) {
		this.data = data;
	}

	public String getErrorMsg() {
		if (data != null && data.has(Keys.ERR_MSG))
			return (String) data.get(Keys.ERR_MSG);
		return null;
	}

	public JSONObject getData() {
		return data;
	}
	

}
