/*
 * Holds string constants for HTTP scheme names and licensing-server request paths, grouped in
 * nested classes so they read as Urls.LicensingServer.Paths.LICENSES_PATH.
 */
package com.calnemex.common.licensing.util;

public class Urls {
	/**
	 * These are upper-case scheme names, and Preferences uses HTTP as the default proxy scheme.
	 */
	public static final String HTTP = "HTTP";
	public static final String HTTPS = "HTTPS";

	public class LicensingServer {
		/**
		 * These inner, non-static classes may still declare such fields because each is a static
		 * final String initialized from a literal, which makes it a compile-time constant. No
		 * instance is needed to read them.
		 */
		public class Paths {
			public static final String LICENSES_PATH = "/licenses";
			public static final String LICENSED_MACHINE_PATH = "/licenses/machines";
			public static final String LICENSES_RENEWAL_PATH = "/licenses/renew";
			/**
			 * Segments in braces, such as {license_key}, {machine_id} and {status}, are template
			 * markers kept as literal text in the string.
			 */
			public static final String LICENSED_MACHINES_BY_LICENSE_PATH = "/licenses/{license_key}/machines";
			public static final String LICENSED_MACHINE_BY_ID_AND_LICENSE_PATH = "/licenses/{license_key}/machines/{machine_id}";
			public static final String LICENSED_MACHINES_COUNT_BY_LICENSE_AND_STATUS_PATH = "/licenses/{license_key}/machines/{status}/count";
			public static final String DE_ACTIVATION_PATH = "/licenses/{license_key}/machines/deactivate/{machine_id}";
			public static final String RATING_PATH = "/rating";
			public static final String RATING_REVIEWED_PATH = "/rating/reviewed";
			public static final String RATING_REVIEWED_COUNT_PATH = "/rating/reviewed/count";
			/**
			 * This path and the next end with a slash, unlike the others, so a segment appended
			 * directly forms the next path level.
			 */
			public static final String RATING_MSCHINES_PATH = "/rating/machines/";
			public static final String RATING_REVIEWD_PAGES_DATES_PATH = "/rating/reviewed/pages/dates/";
			public static final String TOUCH_PATH = "/touch";
			public static final String TOUCH_BY_LICENSES_PATH = "/touch/{license_key}";
			public static final String TOUCH_BY_LICENSES_AND_MACHINE_PATH = "/touch/{license_key}/{machine_id}";
			public static final String ACTIVATION_PATH = "/licenses/machines/activate";
			public static final String PRODUCT_PATH = "/meta/product";
			public static final String CONVERTER_PATH = "/convert";
			public static final String SWAGGER_CONVERTER_PATH = "/convert/swagger";
			public static final String PRODUCT_CONFIG_PATH = "/configuration/product";
			public static final String CANCELLATION_MAIL_PATH = "/licenses/subscription/mail/cancel-request";
		}

		public static final String ACCESS_TOKEN_KEY = "access_token";
		public static final String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";
	}
}
