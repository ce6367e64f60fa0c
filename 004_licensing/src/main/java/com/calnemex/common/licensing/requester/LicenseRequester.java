/*
 * Builds endpoint addresses on the base from getServerUrl and sends license requests through the
 * inherited get, put and post helpers; string replies are turned into JSON with buildJsonObject or
 * buildJsonArray. Activation bodies start from buildTouchRequestBody and gain the activation type,
 * licensee email and info opt-in flag, read from the current license of
 * LicenseManager.of(product). The activate overloads then add an activation mode and, in one case,
 * a lower-cased key. Some URL templates carry placeholders such as {license_key} that callers fill
 * with String.replace before sending. Argument checks use Eclipse Assert, which throws on a null
 * or false condition.
 */
package com.calnemex.common.licensing.requester;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.license.schemas.LicensedMachine;

import java.net.UnknownHostException;

import org.eclipse.core.runtime.Assert;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseRequester extends AbstractRequester {

  public LicenseRequester(Config.Product product) {
    super(product);
  }


  public String getActivationUrl() {
    return getServerUrl() + "/licenses/machines/activate";
  }


  public String getDeactivationUrl() {
    // Holds the {license_key} and {machine_id} placeholders that deactivate fills in.
    return getServerUrl() + "/licenses/{license_key}/machines/deactivate/{machine_id}";
  }


  public String getCancellationMailUrl() {
    return getServerUrl() + "/licenses/subscription/mail/cancel-request";
  }


  public String getLicensesUrl() {
    return getServerUrl() + "/licenses";
  }


  public String getLicenseRenewalUrl() {
    return getServerUrl() + "/licenses/renew";
  }


  /**
   * The key is inserted exactly as given, not lower-cased as activate and deactivate do.
   */
  public String getSeatsManagerTokenUrl(String licenseKey) {
    return getLicensesUrl() + "/" + licenseKey + "/seats/manager/token";
  }


  public String getSendMailSeatsManagerTokenUrl() {
    return getLicensesUrl() + "/seats/manager/token/mail/send";
  }


  public String getEmailVerificationSendMailUrl() {
    return getLicensesUrl() + "/email/verification/send";
  }


  /**
   * Adds no license_key here, and for a trial buildActivationRequestBody also removes any key the
   * touch body carried.
   */
  public JSONObject activate(boolean isTrial) throws Exception {
    return put(
        getActivationUrl(),
        buildActivationRequestBody(isTrial).put("activation_mode", "Normal"));
  }


  /**
   * The key is lower-cased, so "AB12-CD" is sent as "ab12-cd". It is put after
   * buildActivationRequestBody has run, so even with isTrial true the key stays in the body.
   */
  public JSONObject activate(boolean isTrial, final String licenseKey) throws Exception {
    Assert.isNotNull(licenseKey);
    return put(
        getActivationUrl(),
        buildActivationRequestBody(isTrial).put("license_key", licenseKey.toLowerCase())
            .put("activation_mode", "Normal"));
  }


  /**
   * Sends the machine's own JSON form unchanged, with no activation mode or touch fields added.
   */
  public JSONObject activate(LicensedMachine licensedMachine) throws Exception {
    Assert.isNotNull(licensedMachine);
    return put(getActivationUrl(), licensedMachine.asJson());
  }


  /**
   * Both path values are lower-cased before being substituted into the template, and the body is
   * an empty JSON object.
   */
  public JSONObject deactivate(final String licenseKey, final String machineId) throws Exception {
    Assert.isNotNull(licenseKey);
    Assert.isNotNull(machineId);
    return put(
        getDeactivationUrl()
            .replace(PathParameters.LICENSE_KEY, licenseKey.toLowerCase())
            .replace(PathParameters.MACHINE_ID, machineId.toLowerCase()),
        new JSONObject());
  }


  public JSONObject createLicense(JSONObject requestBody) throws Exception {
    Assert.isNotNull(requestBody);
    return post(getLicensesUrl(), requestBody);
  }


  public JSONObject getLicenseByKey(final String licenseKey) throws Exception {
    Assert.isNotNull(licenseKey);
    return buildJsonObject(get(getLicensesUrl() + "/" + licenseKey));
  }


  /**
   * Writes a query parameter only for a non-null argument and puts & before it only when an
   * earlier parameter was written. With creationDate null, isAscending true and pageSize 20, this
   * builds "/licenses?is_ascending=true&page_size=20". With all three null, the URL is plain
   * "/licenses" with no question mark.
   */
  public JSONArray getLicenses(
      final Long creationDate, final Boolean isAscending, final Integer pageSize) throws Exception {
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
        get(getLicensesUrl() + (params.length() > 0 ? "?" + params.toString() : "")));
  }


  public JSONObject updateLicense(final JSONObject requestBody) throws Exception {
    Assert.isNotNull(requestBody);
    return put(getLicensesUrl(), requestBody);
  }


  /**
   * numOfDays must be at least 1, and the key and period are sent in the body.
   */
  public JSONObject renewLicense(final String licenseKey, final int numOfDays) throws Exception {
    Assert.isNotNull(licenseKey);
    Assert.isTrue(numOfDays > 0);

    return put(
        getLicenseRenewalUrl().replace("{license_key}", licenseKey),
        new JSONObject().put("license_key", licenseKey).put("period", numOfDays));
  }


  /**
   * The current license is fetched twice from LicenseManager.of(product): once for the email and
   * once for the opt-in flag.
   */
  public JSONObject buildActivationRequestBody(final boolean isTrial) throws UnknownHostException {
    JSONObject requestBody =
        buildTouchRequestBody()
            .put("activation_type", isTrial ? "Trial" : "Commercial")
            .put(
                "licensee_email",
                LicenseManager.of(product).getLicense().getLicenseeEmail())
            .put(
                "is_send_me_product_info",
                LicenseManager.of(product).getLicense().getSendMeInfo());
    // A trial activation must not carry a license key, so any key the touch body put in is
    // dropped. JSONObject.remove does nothing when the key is absent.
    if (isTrial) {
      requestBody.remove("license_key");
    }
    return requestBody;
  }


  public JSONObject requestSubscriptionCancellation() throws Exception {
    return post(getCancellationMailUrl(), buildTouchRequestBody());
  }


  public JSONObject getSeatsManagerAccessToken(final String licenseKey) throws Exception {
    Assert.isNotNull(licenseKey);
    return buildJsonObject(get(getSeatsManagerTokenUrl(licenseKey)));
  }


  public JSONObject requestSendSeatsManagerAccessTokenMail() throws Exception {
    return post(getSendMailSeatsManagerTokenUrl(), buildTouchRequestBody());
  }


  /**
   * put overwrites any licensee_email already present in the touch body with the given address.
   */
  public JSONObject requestResendEmailVerificationMail(String email) throws Exception {
    return post(
        getEmailVerificationSendMailUrl(), buildTouchRequestBody().put("licensee_email", email));
  }
}
