/*
 * Parses a product's JSON details once, at construction, into string fields read through getters,
 * and keeps the raw JSON for toString.
 */
package net.elrenor.gobrowserkiosklockdown.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        // optString returns an empty string for any absent key, so these fields are never null.
        // Malformed JSON throws JSONException from the JSONObject constructor.
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Shows the raw input JSON, not the parsed fields.
        return "SkuDetails:" + json;
    }
}
