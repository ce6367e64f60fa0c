/*
 * Reads and updates the product metadata and configuration records kept on the server. It decides
 * whether a release is pending by comparing the server's product_version with the local
 * product.getVersion(). Replies are turned into JSON with buildJsonObject, and updates go through
 * put.
 */
package com.calnemex.common.licensing.requester;

import com.calnemex.common.licensing.config.Config;

import org.eclipse.core.runtime.Assert;
import org.json.JSONObject;

@SuppressWarnings({"javadoc", "boxing"})
public class ProductInfoRequester extends AbstractRequester {

  public ProductInfoRequester(Config.Product product) {
    super(product);
  }


  public String getProductUrl() {
    return getServerUrl() + "/meta/product";
  }


  public String getProductConfigUrl() {
    return getServerUrl() + "/configuration/product";
  }


  public boolean isNewStudioAvailable() throws Exception {
    JSONObject productInfo = getProduct();
    if (productInfo != null && productInfo.has("product_version")) {
      String publishedVersion = productInfo.getString("product_version");
      String[] pvs = publishedVersion.split("\\.");
      // drop the qualifier segment of a four-part version
      if (pvs.length == 4) {
        publishedVersion = publishedVersion.substring(0, publishedVersion.lastIndexOf('.'));
      }
      return !product.getVersion().equals(publishedVersion);
    }
    // A null reply, or one without product_version, is reported as no new version.
    return false;
  }


  public JSONObject getProduct() throws Exception {
    return buildJsonObject(get(getProductUrl()));
  }


  public JSONObject updatProduct(JSONObject data) throws Exception {
    Assert.isNotNull(data);
    return put(getProductUrl(), data);
  }


  /**
   * Updates the product info with the current product version.
   */
  public JSONObject updatProduct() throws Exception {
    return put(getProductUrl(), buildProductRequestBody());
  }


  // The body carries only the local version string, under product_version.
  public JSONObject buildProductRequestBody() {
    JSONObject requestBody = new JSONObject();
    requestBody.put("product_version", product.getVersion());
    return requestBody;
  }


  public JSONObject getProductConfig() throws Exception {
    return buildJsonObject(get(getProductConfigUrl()));
  }

}
