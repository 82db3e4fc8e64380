package de.dorbedor.lorlario.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned or just bought item, read from the JSON the billing service hands over
 * (sku, developerPayload).
 */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("sku");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
