/*
 * Wraps product metadata in a JSONObject and reads its version and its creation and update dates,
 * giving null where the record or key is missing.
 */
package com.calnemex.common.licensing.license.schemas;

import org.json.JSONObject;

public class ProductInfo {

	protected JSONObject data;

	public ProductInfo(JSONObject data) {
		this.data = data;
	}
	
	public interface Keys {
		String CREATION_DATE      = "creation_date";
		String PRODUCT_VERSION    = "product_version";
		String PRODUCT_NAME       = "product_name";
		String PRODUCT_COMPONENT  = "product_component";
		String UPDATE_DATE        = "update_date";
	}

	/**
	 * Both dates must be stored as Double; any other value type throws ClassCastException.
	 */
	public Double getCreationDate() {
		if (data != null && data.has(Keys.CREATION_DATE))
			return (Double) data.get(Keys.CREATION_DATE);
		return null;
	}
	
	public String getProductVersion() {
		if (data != null && data.has(Keys.PRODUCT_VERSION))
			return (String) data.get(Keys.PRODUCT_VERSION);
		return null;
	}
	
	public Double getUpdateDate() {
		if (data != null && data.has(Keys.UPDATE_DATE))
			return (Double) data.get(Keys.UPDATE_DATE);
		return null;
	}
	
}
