package com.rallelio.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallelio.sdk.internal.util.ButtonLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LineItems are used to represent products sold within a {@link Checkout}.
 */
public class LineItem {

    private static final String TAG = "LineItem";
    private JSONObject mData;

    /**
     * Create a new instance of LineItem.
     *
     * @param identifier unique identifier of the product
     * @param amount sale amount totals the line item
     */
    public LineItem(@NonNull String identifier, int amount) {
        this(identifier, amount, 1);
    }

    /**
     * Create a new instance of LineItem.
     *
     * @param identifier unique identifier of the product
     * @param amount unit amount of the line item
     * @param quantity quantity of items on the line item
     */
    public LineItem(@NonNull String identifier, int amount, int quantity) {
        this(identifier, amount, quantity, null);
    }

    /**
     * Create a new instance of LineItem.
     *
     * @param identifier unique identifier of the product
     * @param amount unit amount of the line item
     * @param quantity quantity of items on the line item
     * @param description optional description used to further describe the product
     */
    public LineItem(@NonNull String identifier, int amount, int quantity,
                    @Nullable String description) {

        mData = new JSONObject();
        // The three fields above are always written, so the object has identifier, amount and
        // quantity even when a description is not given.
        try {
            mData.put("identifier", identifier);
            mData.put("amount", amount);
            mData.put("quantity", quantity);
            // putOpt skips a null description, so the key is absent rather than holding a JSON
            // null.
            mData.putOpt("description", description);

        } catch (JSONException e) {
            // A failed put is only logged; the item keeps whatever fields were written before the
            // failure.
            ButtonLog.warn(TAG, "Exception while building line item.", e);
        }
    }

    /**
     * Returns the live object, so changes made through it also change this line item.
     */
    public JSONObject getData() {
        return mData;
    }

    /**
     * Sets a product attribute. Attributes are descriptive properties of
     * the product line item. May include attributes such as brand, size, category, etc.
     *
     * @param name   unique name of the attribute
     * @param value  value of the attribute
     * @return       self, for chaining.
     */
    public LineItem setAttribute(@NonNull String name, @NonNull String value) {
        // The attributes object is created on first use and reused afterwards, so repeated calls
        // add to one shared map.
        JSONObject attributes = mData.optJSONObject("attributes");

        try {
            if (attributes == null) {
                attributes = new JSONObject();
                mData.put("attributes", attributes);
            }

            // Setting the same name again replaces the earlier value.
            attributes.put(name, value);

        } catch (JSONException e) {
            ButtonLog.warn(TAG, "Exception while building line item.", e);
        }

        return this;
    }
}
