/*
 * Builds a billing choice product from JSON.
 */
package product;

import org.json.JSONObject;

// One product of an alternative-billing choice.
public class ChoiceProduct {
  public final String id;
  public final String offerToken;
  public final String type;

  public ChoiceProduct(JSONObject json) {
    // optString gives "" for a missing key, so id and type are never null.
    id = json.optString("id");
    String token = json.optString("offerToken");
    // An empty or missing token becomes null, so callers test for null.
    offerToken = token.isEmpty() ? null : token;
    type = json.optString("productType");
  }
}
