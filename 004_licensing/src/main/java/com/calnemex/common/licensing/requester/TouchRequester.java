/*
 * Sends touch requests for a product to the licensing server and lists the touches it has
 * recorded. touch posts the body from buildTouchRequestBody to the /touch URL. touch(boolean)
 * wraps that call: it copies a valid returned machine record into LicenseManager, and when the
 * error message reports a missing license it disables the product and marks it deleted. The async
 * variants run these calls on a new thread each time and report results through optional callbacks
 * or the log. The three getTouches methods build the same optional query string and fill
 * placeholders in URL templates.
 */
package com.calnemex.common.licensing.requester;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.util.LicensingLogger;

import java.util.function.Consumer;

import org.eclipse.core.runtime.Assert;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class TouchRequester extends AbstractRequester {

	/**
	 * The server URL and the post/get helpers come from AbstractRequester, set up for the given
	 * product.
	 */
	public TouchRequester(Config.Product product) {
		super(product);
	}
	
	public String getTouchUrl() {
		return getServerUrl() + "/touch";
	}
	
	public String getTouchByLicenseUrl() {
		// This is a template; getTouchesByLicense replaces {license_key} by plain string
		// replacement.
		return getServerUrl() + "/touch/{license_key}";
	}
	
	public String getTouchByLicenseAndMachineIdUrl() {
		return getServerUrl() + "/touch/{license_key}/{machine_id}";
	}
	

	/**
	 * Touch request against server to probe against possible deleted license
	 * @throws Exception
	 */
	public JSONObject touch() throws Exception {
		return post(getTouchUrl(), buildTouchRequestBody());
	}
	
	/**
	 * Returns at once. The result or any Throwable goes to the matching consumer on the worker
	 * thread, and either consumer may be null. Errors are logged before errConsumer receives them.
	 */
	public void touchAsync(Consumer<JSONObject> resultConsumer, Consumer<Throwable> errConsumer) {
		async(() -> {
			try {
				JSONObject j = post(getTouchUrl(), buildTouchRequestBody());
				if(resultConsumer != null)
					resultConsumer.accept(j);
			} catch (Throwable t) {
				LicensingLogger.log(t);
				if(errConsumer != null)
					errConsumer.accept(t);
			}
		});
	}
	
	public void touchAsync() {
		touchAsync(null, null);
	}
	
	/**
	 * Each call starts a new thread with no pool and no join, so callers cannot wait for it to
	 * finish.
	 */
	private void async(Runnable r) {
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Asynchronously call touch; errors are only logged
	 * @param overrideLicense if true then the current license data is updated 
	 */
	public void touchAsync(boolean overrideLicense) {
		// Nothing is handed back to the caller. Failures, including the license-not-found reset
		// inside touch(boolean), are only logged.
		async(() -> {
			try {
				touch(overrideLicense);
			} catch(Throwable t) {
				LicensingLogger.log(t);
			}
		});
		
	}
	
	/**
	 * See {@link #touch()}
	 * @param overrideLicense true to replace current licensed machine data with the one fetched by server 
	 * @throws Exception 
	 */
	public JSONObject touch(boolean overrideLicense) throws Exception {	
		JSONObject licensedMachine = null;
		try {
			licensedMachine = touch();
			// Local data is replaced only when the caller asks for it and the response passes
			// isValidLicensedMachine. Otherwise the response is returned unchanged.
			if(overrideLicense && LicensedMachineRequester.isValidLicensedMachine(licensedMachine)) {
				LicenseManager.of(product).setLicenseData(licensedMachine, true);
				LicenseManager.of(product).nullifyDataFile();
			}
			return licensedMachine;
		} catch(Throwable t) {
			// license not found on the server, reset local data 
			boolean hasError = t.getMessage() != null && t.getMessage().contains("err_msg") && t.getMessage().contains("License not found"); 
			// Detection depends on the exception message containing both "err_msg" and "License
			// not found". Any other failure leaves local state alone.
			if(hasError) {
				LicenseManager.of(product).disableProducut();
				LicenseManager.of(product).setStatusDeleted();
			}
			// The caught Throwable is rethrown in every case, so callers still see the failure
			// after any reset.
			throw t;
		}
	}
	
	/**
	 * Get all touches linked against all licenses
	 * @throws Exception
	 */
	public JSONArray getTouches(Long creationDate, Boolean isAscending, Integer pageSize) throws Exception {
		// Each non-null filter is appended, with "&" only when an earlier one was added. For
		// example, creationDate 5, isAscending null and pageSize 20 give
		// "creation_date=5&page_size=20". If the builder stays empty, no "?" is added.
		StringBuilder params = new StringBuilder();
		if(creationDate != null) {
			params.append("creation_date")
			.append("=")
			.append(creationDate);
		}
		if(isAscending != null) {
			if(creationDate != null)
				params.append("&");
			params.append("is_ascending")
			.append("=")
			.append(isAscending);
		}
		if(pageSize != null) {
			if(isAscending != null || creationDate != null)
				params.append("&");
			params.append("page_size")
			.append("=")
			.append(pageSize);
		}
		return buildJsonArray(get(getTouchUrl() + (params.length() > 0 ? "?" + params.toString() : "")));
	}
	
	public JSONArray getTouchesByLicense(String licenseKey, Long creationDate, Boolean isAscending, Integer pageSize) throws Exception {
		// Eclipse Assert rejects a null key before any request is made.
		Assert.isNotNull(licenseKey);
		
		StringBuilder params = new StringBuilder();
		if(creationDate != null) {
			params.append("creation_date")
			.append("=")
			.append(creationDate);
		}
		if(isAscending != null) {
			if(creationDate != null)
				params.append("&");
			params.append("is_ascending")
			.append("=")
			.append(isAscending);
		}
		if(pageSize != null) {
			if(isAscending != null || creationDate != null)
				params.append("&");
			params.append("page_size")
			.append("=")
			.append(pageSize);
		}
		return buildJsonArray(get(getTouchByLicenseUrl().replace("{license_key}", licenseKey) + (params.length() > 0 ? "?" + params.toString() : "")));
	}
	
	

	public JSONArray getTouchesByLicenseAndMachineId(String licenseKey, String machineId, Long creationDate, Boolean isAscending, Integer pageSize) throws Exception {
		Assert.isNotNull(licenseKey);
		Assert.isNotNull(machineId);
		
		
		StringBuilder params = new StringBuilder();
		if(creationDate != null) {
			params.append("creation_date")
			.append("=")
			.append(creationDate);
		}
		if(isAscending != null) {
			if(creationDate != null)
				params.append("&");
			params.append("is_ascending")
			.append("=")
			.append(isAscending);
		}
		if(pageSize != null) {
			if(isAscending != null || creationDate != null)
				params.append("&");
			params.append("page_size")
			.append("=")
			.append(pageSize);
		}
		// Both placeholders are filled by plain string replacement, and then the same optional
		// query string is appended.
		return buildJsonArray(get(getTouchByLicenseAndMachineIdUrl().replace("{license_key}", licenseKey).replace("{machine_id}", machineId) + (params.length() > 0 ? "?" + params.toString() : "")));
	}

	
}
