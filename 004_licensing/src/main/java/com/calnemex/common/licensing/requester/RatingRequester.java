/*
 * Posts ratings of the product and reads them back. The listings are filtered by optional creation
 * date, sort order and page size, assembled into a query string the same way as the license
 * listings. A new rating carries identifying fields for the license, machine, hardware, OS user
 * and product. An update names the rating only by machine id and product version. Numeric replies
 * for the page dates and the count are parsed from plain text rather than JSON.
 */
package com.calnemex.common.licensing.requester;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.machine.Machine;

import java.util.LinkedList;

import org.eclipse.core.runtime.Assert;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"javadoc", "boxing", "unused"})
public class RatingRequester extends AbstractRequester {

  public RatingRequester(Config.Product product) {
    super(product);
  }


  public String getRatingUrl() {
    return getServerUrl() + "/rating";
  }


  private String getRatingMachinesUrl() {
    return getServerUrl() + "/rating/machines/";
  }


  // Writes only the non-null arguments and puts & between them. For example, isAscending false
  // with pageSize 10 gives "/rating?is_ascending=false&page_size=10".
  public JSONArray getRatings(final Long creationDate, final Boolean isAscending, final Integer pageSize) throws Exception {
    StringBuilder params = new StringBuilder();
    if (creationDate != null) {
      params.append(QueryParameters.CREATION_DATE).append(EQUAL).append(creationDate);
    }

    if (isAscending != null) {
      if (creationDate != null) {
        params.append(AND);
      }
      params.append(QueryParameters.IS_ASCENDING).append(EQUAL).append(isAscending);
    }

    if (pageSize != null) {
      if (isAscending != null || creationDate != null) {
        params.append(AND);
      }
      params.append(QueryParameters.PAGE_SIZE).append(EQUAL).append(pageSize);
    }

    return buildJsonArray(get(getRatingUrl() + (params.length() > 0 ? "?" + params.toString() : "")));
  }


  // Assembles its parameters the same way as getRatings, but sends them to /rating/reviewed.
  public JSONArray getReviewedRatings(final Long creationDate, final Boolean isAscending, final Integer pageSize) throws Exception {
    StringBuilder params = new StringBuilder();
    if (creationDate != null) {
      params.append(QueryParameters.CREATION_DATE).append(EQUAL).append(creationDate);
    }

    if (isAscending != null) {
      if (creationDate != null) {
        params.append(AND);
      }
      params.append(QueryParameters.IS_ASCENDING).append(EQUAL).append(isAscending);
    }

    if (pageSize != null) {
      if (isAscending != null || creationDate != null) {
        params.append(AND);
      }
      params.append(QueryParameters.PAGE_SIZE).append(EQUAL).append(pageSize);
    }

    return buildJsonArray(get(getServerUrl() + "/rating/reviewed" + (params.length() > 0 ? "?" + params.toString() : "")));
  }


  // Has no creationDate, so & is needed only when both isAscending and pageSize are given.
  public LinkedList<Long> getReviewedRatingsPagesStartDates(final Boolean isAscending, final Integer pageSize) throws Exception {
    StringBuilder params = new StringBuilder();

    if (isAscending != null) {
      params.append(QueryParameters.IS_ASCENDING).append(EQUAL).append(isAscending);
    }

    if (pageSize != null) {
      if (isAscending != null) {
        params.append(AND);
      }
      params.append(QueryParameters.PAGE_SIZE).append(EQUAL).append(pageSize);
    }

    String pagesDates = get(getServerUrl() + "/rating/reviewed/pages/dates/" + (params.length() > 0 ? "?" + params.toString() : ""));
    // strip the surrounding brackets of the returned list
    String[] ar = pagesDates.substring(1, pagesDates.length() - 1).split(",");
    LinkedList<Long> list = new LinkedList<>();
    for (String d : ar) {
      if (!d.isEmpty()) {
        list.add(Long.parseLong(d));
      }
    }
    return list;
  }


  // The reply is parsed as a decimal int, and non-numeric text throws NumberFormatException.
  public Integer getReviewedRatingsCount() throws Exception {
    return Integer.parseInt(get(getServerUrl() + "/rating/reviewed/count"));
  }


  // pageSize is a primitive, so it is always sent. For example, machine "m1" with 10 gives
  // "/rating/machines/m1?page_size=10".
  public JSONArray getRatingsByMachine(final String machineId, int pageSize) throws Exception {
    Assert.isNotNull(machineId);
    return buildJsonArray(
        get(getRatingMachinesUrl() + machineId + QUERY + QueryParameters.PAGE_SIZE + EQUAL + pageSize));
  }


  public JSONObject getRatingByMachineAndProductVersion(final String machineId, final String productVersion)
      throws Exception {
    Assert.isNotNull(machineId);
    Assert.isNotNull(productVersion);
    // The path is the machine id followed by the version, for example "/rating/machines/m1/2.5.1".
    return buildJsonObject(get(getRatingMachinesUrl() + machineId + SLASH + productVersion));
  }


  // Only a lower bound of 1 is checked for stars.
  public JSONObject rate(final int stars, final String comment, final String userName) throws Exception {
    Assert.isTrue(stars > 0);
    return post(getRatingUrl(), buildRatingRequestBody(stars, comment, userName));
  }


  public JSONObject updateRating(final String machineId, final String productVersion, final Integer stars,
      final String comment, final String userName) throws Exception {
    Assert.isNotNull(machineId);
    Assert.isNotNull(productVersion);
    return put(getRatingUrl(),
        buildRatingRequestBody(machineId, productVersion, stars, comment, userName));
  }


  // license_key is added only when isValidLicenseKey() holds. The machine id comes from
  // LicenseManager, and the hardware id from Machine.getID(). org.json's put removes a key when
  // the value is null, so a null comment or userName is left out of the body.
  public JSONObject buildRatingRequestBody(final Integer stars, final String comment, final String userName) {
    JSONObject requestBody = new JSONObject();

    if (isValidLicenseKey()) {
      requestBody.put(QueryParameters.LICENSE_KEY, LicenseManager.of(product).getLicenseKey());
    }
    requestBody.put(QueryParameters.MACHINE_ID, LicenseManager.of(product).getMachineId());
    requestBody.put("hardware_id", Machine.getID());
    requestBody.put("os_user_name", System.getProperty("user.name"));
    requestBody.put("product_name", product.getName());
    requestBody.put("product_version", product.getVersion());
    requestBody.put("rate", stars);
    requestBody.put("comment", comment);
    requestBody.put("user_name", userName);
    // ratings above two stars are marked as reviewed
    if (stars > 2) {
      requestBody.put("is_reviewed", true);
    }
    else {
      requestBody.put("is_reviewed", false);
    }

    return requestBody;
  }


  // Updates carry no license, hardware, OS user or product name fields. A null stars is sent as
  // not reviewed, and because put with null removes the key, the rate key is left out.
  private JSONObject buildRatingRequestBody(final String machineId, final String version, final Integer stars,
      final String comment, final String userName) {
    JSONObject requestBody = new JSONObject();

    requestBody.put(QueryParameters.MACHINE_ID, machineId);
    requestBody.put("product_version", version);
    requestBody.put("rate", stars);
    requestBody.put("comment", comment);
    requestBody.put("user_name", userName);
    // ratings above two stars are marked as reviewed
    if (stars != null && stars > 2) {
      requestBody.put("is_reviewed", true);
    }
    else {
      requestBody.put("is_reviewed", false);
    }
    return requestBody;
  }

}
