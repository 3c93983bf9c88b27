package choice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import product.ChoiceProduct;

import java.util.ArrayList;

// The billing flow's report of a user's alternative-billing choice, read from its JSON.
public class ChoiceDetails {
  public final JSONObject json;
  public final ArrayList<ChoiceProduct> products = new ArrayList<>();

  public ChoiceDetails(String originalJson) throws JSONException {
    json = new JSONObject(originalJson);
    JSONArray array = json.optJSONArray("products");
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        products.add(new ChoiceProduct(array.getJSONObject(i)));
      }
    }
  }
}
