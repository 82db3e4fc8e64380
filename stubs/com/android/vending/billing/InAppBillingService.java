/*
 * Stand-in for the Google Play in-app billing service: not the real library and not its
 * interface. The Play billing service is not served by any registry and cannot be reached here,
 * so the app talks to this small class instead (through de.dorbedor.lorlario.inappbilling.IabHelper).
 * It always answers "unpaid": it owns no purchase and refuses every purchase as billing
 * unavailable. There is deliberately no setter, setting or key that makes it answer otherwise.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class InAppBillingService {

	/** Keys of the answers. */
	public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
	/** Owned purchases, one JSON object per purchase (sku, developerPayload). */
	public static final String KEY_PURCHASE_DATA_LIST = "PURCHASE_DATA_LIST";
	/** The purchase just made, as one JSON object like in KEY_PURCHASE_DATA_LIST. */
	public static final String KEY_PURCHASE_DATA = "PURCHASE_DATA";

	/** Response codes. */
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int RESPONSE_ERROR = 6;

	/**
	 * The purchases the package owns: the answer is OK with an empty list, since nothing was ever
	 * paid here.
	 */
	public Bundle getPurchases(String packageName) {
		Bundle answer = new Bundle();
		answer.putInt(KEY_RESPONSE_CODE, RESPONSE_OK);
		answer.putStringArrayList(KEY_PURCHASE_DATA_LIST, new ArrayList<String>());
		return answer;
	}

	/**
	 * Buys sku for the package: always refused with RESPONSE_BILLING_UNAVAILABLE and without
	 * purchase data.
	 */
	public Bundle purchase(String packageName, String sku, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt(KEY_RESPONSE_CODE, RESPONSE_BILLING_UNAVAILABLE);
		return answer;
	}
}
