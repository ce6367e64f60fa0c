/*
 * Extends LicenseRequester with queries and edits of activated machines. Each call fills the
 * {license_key}, {machine_id} or {status} placeholders of a URL template and passes the result to
 * the inherited get, put or delete helpers. Here the key and machine id are substituted as given,
 * without the lower-casing that activate and deactivate apply. isValidLicensedMachine is a static
 * shape check on a machine record and needs no instance.
 */
package com.calnemex.common.licensing.requester;

import com.calnemex.common.licensing.config.Config;

import org.eclipse.core.runtime.Assert;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicensedMachineRequester extends LicenseRequester {

  public LicensedMachineRequester(Config.Product product) {
    super(product);
  }


  public String getLicensedMachinesUrl() {
    return getServerUrl() + "/licenses/machines";
  }


  public String getLicensedMachinesByLicenseUrl() {
    return getServerUrl() + "/licenses/{license_key}/machines";
  }


  public String getLicensedMachineByIdAndLicenseUrl() {
    return getServerUrl() + "/licenses/{license_key}/machines/{machine_id}";
  }


  public String getLicensedMachinesByStatusAndLicenseUrl() {
    return getServerUrl() + "/licenses/{license_key}/machines/{status}/count";
  }


  /**
   * Builds its query the same way as getLicenses. For example, creationDate 1000 with pageSize 50
   * gives "/licenses/machines?creation_date=1000&page_size=50".
   */
  public JSONArray getLicensedMachines(
      final Long creationDate, final Boolean isAscending, final Integer pageSize)
      throws Exception {
    StringBuilder params = new StringBuilder();
    if (creationDate != null) {
      params
          .append(QueryParameters.CREATION_DATE)
          .append(Parameters.EQUAL)
          .append(creationDate);
    }
    if (isAscending != null) {
      if (creationDate != null) {
        params.append(Parameters.AND);
      }
      params
          .append(QueryParameters.IS_ASCENDING)
          .append(Parameters.EQUAL)
          .append(isAscending);
    }
    if (pageSize != null) {
      if (isAscending != null || creationDate != null) {
        params.append(Parameters.AND);
      }
      params
          .append(QueryParameters.PAGE_SIZE)
          .append(Parameters.EQUAL)
          .append(pageSize);
    }
    return buildJsonArray(
        get(getLicensedMachinesUrl() + (params.length() > 0 ? "?" + params.toString() : "")));
  }


  public JSONArray getLicensedMachinesByLicense(
      final String licenseKey,
      final Long creationDate,
      final Boolean isAscending,
      final Integer pageSize)
      throws Exception {
    Assert.isNotNull(licenseKey);
    return buildJsonArray(
        get(getLicensedMachinesByLicenseUrl().replace(PathParameters.LICENSE_KEY, licenseKey)));
  }


  /**
   * Has no Assert checks, so a null licenseKey or machineId makes String.replace throw
   * NullPointerException.
   */
  public JSONObject getLicensedMachineByIdAndLicense(
      final String licenseKey, final String machineId) throws Exception {
    return buildJsonObject(
        get(
            getLicensedMachineByIdAndLicenseUrl()
                .replace(PathParameters.LICENSE_KEY, licenseKey)
                .replace(PathParameters.MACHINE_ID, machineId)));
  }


  /**
   * The reply body is parsed as a decimal long: a reply of "3" yields 3, and any non-numeric text
   * throws NumberFormatException.
   */
  public long countMachinesByStatusAndLicense(final String licenseKey, final String status)
      throws Exception {
    return Long.parseLong(
        get(
            getLicensedMachinesByStatusAndLicenseUrl()
                .replace(PathParameters.LICENSE_KEY, licenseKey)
                .replace(PathParameters.MACHINE_STATUS, status)));
  }


  /**
   * Uses the same template as getLicensedMachineByIdAndLicense, but sends it through delete
   * instead of get.
   */
  public JSONObject deleteLicensedMachine(final String licenseKey, final String machineId)
      throws Exception {
    Assert.isNotNull(licenseKey);
    Assert.isNotNull(machineId);
    return delete(
        getLicensedMachineByIdAndLicenseUrl()
            .replace(PathParameters.LICENSE_KEY, licenseKey)
            .replace(PathParameters.MACHINE_ID, machineId));
  }


  /**
   * The machine to change is identified only by the contents of requestBody, because the URL
   * carries no placeholders.
   */
  public JSONObject updateLicensedMachine(final JSONObject requestBody) throws Exception {
    Assert.isNotNull(requestBody);
    return put(getLicensedMachinesUrl(), requestBody);
  }


  /**
   * Returns true only when json is non-null and has all six keys. Values are not inspected, so a
   * key mapped to JSONObject.NULL still counts as present.
   */
  public static boolean isValidLicensedMachine(JSONObject json) {
    if (json != null
        && json.has("license_status")
        && json.has("machine_id")
        && json.has("license_key")
        && json.has("activation_date")
        && json.has("expiration_date")
        && json.has("status")) {
      return true;
    }
    return false;
  }
}
