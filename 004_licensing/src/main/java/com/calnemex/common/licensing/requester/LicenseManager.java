/*
 * Keeps one manager per product name, each caching the license record that the product stores as
 * an encrypted file in its license directory. read decrypts the file, or takes it as plain text if
 * decryption fails, into a JSONObject and wraps it in a LicensedMachine. setLicenseData replaces
 * both and can save, which encrypts and rewrites the whole file. Activation and deactivation fetch
 * new data through LicenseRequester and carry the trial counter across. Most read paths log
 * failures through LicensingLogger and return null rather than throw.
 */
package com.calnemex.common.licensing.requester;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.encrypt.Encryptor;
import com.calnemex.common.licensing.license.schemas.License;
import com.calnemex.common.licensing.license.schemas.LicensedMachine;
import com.calnemex.common.licensing.util.LicensingLogger;

import java.io.File;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.Assert;
import org.json.JSONObject;

public class LicenseManager {

	/**
	 * Static, so a single flag serves every manager in the process; once true, isProductLicensed
	 * returns true without reading anything.
	 */
	private static boolean isProductLicensed =  false;	
	private String dataFile;
	private static final String ERR_MSG = "err_msg";
	private JSONObject licenseData;
	private LicensedMachine licensedMachine;
	private boolean isLicenseRead;
	private Encryptor encryptor = new Encryptor();
	private Config.Product product;
	/**
	 * Filled lazily by of and keyed by product.name(), so each product name keeps one manager for
	 * the life of the process.
	 */
	private static final Map<String, LicenseManager > licenseManagers = new HashMap<>();
	
	private LicenseManager(Config.Product product) {
		this.product = product;
		this.dataFile =  Config.getDataFile(this.product);
	}
	
	public static LicenseManager of(Config.Product product) {
		Assert.isNotNull(product);
		LicenseManager lm = LicenseManager.licenseManagers.get(product.name());
		if (lm == null) {
			lm = new LicenseManager(product);
			LicenseManager.licenseManagers.put(product.name(), lm);
		}
		return lm;
	}

	/**
	 * With no readable data, creates a random UUID, stores it as machine_id and saves it, so later
	 * calls and later runs return the same id. Failures are only logged.
	 */
	public String getMachineId() {

		try {
			read(false);
			if (licenseData == null) {
				// First time initialization
				String machineId = UUID.randomUUID().toString();
				licenseData = new JSONObject();
				licenseData.put("machine_id", machineId);
				setLicenseData(licenseData, true);
			}
		} catch (Throwable t) {
			LicensingLogger.log(t);
		}
		return getLicense().getMachineId();
	}

	public String getLicenseKey() {
		try {
			read(false);
			// there is no license data
			if ((licensedMachine == null))
				return null;
			return licensedMachine.getLicenseKey();
		} catch (Throwable t) {
			LicensingLogger.log(t);
			return null;
		}
	}
	
	/**
	 * An Active license on a machine whose hardware id is flagged corrupt is rejected outright.
	 * Otherwise the product counts as licensed when the record is unexpired and both license
	 * status and machine status are Active, or when it is a subscription whose license status is
	 * Cancelled. The result is stored in the shared static flag.
	 */
	public boolean isProductLicensed() {

		if (isProductLicensed) {
			return true;
		}

		if (licensedMachine == null) {
			read(false);
		}

		if (licensedMachine != null && licensedMachine.hasCorruptHardwareId()
				&& "Active".equals(licensedMachine.getLicenseStatus())) {
			isProductLicensed = false;
			return false;
		}

		isProductLicensed = ((licensedMachine != null && !licensedMachine.hasExpired()
				&& "Active".equals(licensedMachine.getLicenseStatus()) && "Active".equals(licensedMachine.getStatus()))
				|| (licensedMachine != null && licensedMachine.isSubscription()
						&& "Cancelled".equals(licensedMachine.getLicenseStatus())));
		return isProductLicensed;
	}
	
	public void enableProducut() {
		isProductLicensed = true;
	}

	public void disableProducut() {
		isProductLicensed = false;
	}
	
	/**
	 * Parses the file only until one read succeeds, unless noCache forces a reread. A missing file
	 * returns null and leaves the cached fields untouched. When decryption fails, the raw bytes
	 * are kept so a plain JSON file still loads. An existing licensedMachine is reused rather than
	 * rebuilt, so a forced reread refreshes only licenseData.
	 */
	public License read(boolean noCache) {
		if (!isLicenseRead || noCache) {
			try {
				File file = new File(com.calnemex.common.licensing.util.Files.getLicenseDirectory(this.product), dataFile);
				if (!file.exists()) {
					return null;
				}
				byte[] in = java.nio.file.Files
						.readAllBytes(Paths.get(new File(com.calnemex.common.licensing.util.Files.getLicenseDirectory(this.product), dataFile).getAbsolutePath()));
				byte[] descrypted = null;
				try {
					descrypted = encryptor.decrypt(in);
					in = descrypted;
				} catch (GeneralSecurityException e) {
					// Try to read values those are not encrypted.
					LicensingLogger.log(e, "Old un-encrypted file, will be encrypted in the next touch.");
				}
				// An empty file leaves licenseData as it was.
				if (in != null && in.length > 0) {
					this.licenseData = new JSONObject(new String(in));
				}
				if (this.licenseData == null) {
					this.licensedMachine = null;
					return null;
				}
				if (this.licensedMachine == null) {
					this.licensedMachine = new LicensedMachine(this.licenseData);
				}
				this.isLicenseRead = true;
			} catch (Throwable e) {
				LicensingLogger.log(e);
			}
		}
		return this.licensedMachine;
	}

	/**
	 * Encrypts the whole record and overwrites the file; errors are only logged, so callers are
	 * not told of a failed write. getBytes uses the platform default charset, as does new String
	 * in read.
	 */
	public void save() {
		if (licenseData == null) {
			return;
		}
		try {
			java.nio.file.Files.write(Paths.get(new File(com.calnemex.common.licensing.util.Files.getLicenseDirectory(this.product), dataFile).getAbsolutePath()),
					encryptor.encrypt(licenseData.toString().getBytes()));
		} catch (Throwable e) {
			LicensingLogger.log(e);
		}
	}

	public LicensedMachine getLicense() {
		read(false);
		return licensedMachine;
	}

	/**
	 * Data carrying err_msg is ignored so that a server error does not overwrite what is stored.
	 * If the new data has no trials_count, the old count is copied in, e.g. an old count of 2
	 * stays 2. Passing null clears licenseData but leaves licensedMachine as it was.
	 */
	public void setLicenseData(JSONObject data, boolean doSave) {
		if ((data != null) && (data.has(ERR_MSG)))
			return; // try not ruin the already stored data.
		// copy the old trials count to the new data
		if ((this.licenseData != null) && (data != null) && (!data.has("trials_count"))) {
			data.put("trials_count", this.licenseData.optInt("trials_count"));
		}
		// just replace the keys,
		this.licenseData = data;
		// and marshall
		if (this.licenseData != null) {
			this.licensedMachine = new LicensedMachine(this.licenseData);
			if (doSave) {
				save();
			}
		}
	}

	/**
	 * For a trial, the count becomes the count held before the call plus one and is then saved,
	 * e.g. 2 becomes 3, or 1 when there was no prior record. A non-trial activation is saved
	 * inside setLicenseData.
	 */
	public License activate(boolean isTrial) throws Exception {
		int trialsCount = 0;
		if (isTrial && (this.licensedMachine != null)) {
			trialsCount = this.licensedMachine.getTrialsCount();
		}
		setLicenseData(new LicenseRequester(this.product).activate(isTrial), !isTrial || (this.licensedMachine == null));
		if (isTrial && (this.licensedMachine != null)) {
			// increase counts from old data
			this.licensedMachine.setTrialsCount(1 + trialsCount);
			save();
		}
		return this.licensedMachine;
	}
	
	/**
	 * Same trial-count handling as activate(boolean), with an explicit license key that must not
	 * be null.
	 */
	public License activate(boolean isTrial, String licenseKey) throws Exception {
		Assert.isNotNull(licenseKey);
		int trialsCount = 0;
		if (isTrial && (this.licensedMachine != null)) {
			trialsCount = this.licensedMachine.getTrialsCount();
		}
		setLicenseData(new LicenseRequester(this.product).activate(isTrial, licenseKey), !isTrial || (this.licensedMachine == null));
		if (isTrial && (this.licensedMachine != null)) {
			// increase counts from old data
			this.licensedMachine.setTrialsCount(1 + trialsCount);
			save();
		}
		return this.licensedMachine;		
	}
	
		
	/**
	 * Applies data obtained elsewhere with the same trial-count handling as both activate methods.
	 */
	public License activateWithData(JSONObject data, boolean isTrial) throws Exception {
		int trialsCount = 0;
		if (isTrial && (this.licensedMachine != null)) {
			trialsCount = this.licensedMachine.getTrialsCount();
		}
		
		setLicenseData(data, !isTrial || (this.licensedMachine == null));
		
		if (isTrial && (this.licensedMachine != null)) {
			// increase counts from old data
			this.licensedMachine.setTrialsCount(1 + trialsCount);
			save();
		}
		return this.licensedMachine;
	}

	/**
	 * Sends the current key and machine id, then stores and saves the reply; a reply with err_msg
	 * leaves the stored data unchanged.
	 */
	public License deactivate() throws Exception {
		setLicenseData(new LicenseRequester(this.product).deactivate(getLicenseKey(), getMachineId()), true);
		return this.licensedMachine;
	}

	/**
	 * Clears only in-memory state and the shared licensed flag; the file stays on disk, and the
	 * next read reloads it because isLicenseRead is false.
	 */
	public void nullifyDataFile() {
		this.licenseData = null;
		isProductLicensed = false;
		this.licensedMachine = null;
		this.isLicenseRead = false;
	}

	/**
	 * Marks the cached data Deleted in memory only; nothing is saved here.
	 */
	public void setStatusDeleted() {
		read(false);
		if (this.licenseData == null)
			return;
		this.licenseData.put("license_status", "Deleted");
		if (this.licensedMachine != null) {
			this.licenseData.put("status", "Deleted");
		}
	}

	public void requestCancellation() throws Exception {
		new LicenseRequester(this.product).requestSubscriptionCancellation();
	}

	public String getProductVersion() {
		return Config.getProductVersion(this.product);
	}

	public Encryptor getEncryptor() {
		return this.encryptor;
	}

	/**
	 * Removes hardware_id from the cached JSON only, leaving licensedMachine as it was; doSave
	 * writes the change immediately.
	 */
	public void resetHardwareId(boolean doSave) {
		if (this.licenseData != null) {
			this.licenseData.remove("hardware_id");
		}
		if (doSave) {
			save();
		}
	}
}
