package de.dorbedor.lorlario.inappbilling;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the billing service (here the stand-in com.android.vending.billing.InAppBillingService)
 * and hands its answers to listeners. The stand-in answers at once on the calling thread.
 */
public class IabHelper {
	public static final int RESPONSE_OK = InAppBillingService.RESPONSE_OK;
	public static final int RESPONSE_BILLING_UNAVAILABLE = InAppBillingService.RESPONSE_BILLING_UNAVAILABLE;
	public static final int RESPONSE_ERROR = InAppBillingService.RESPONSE_ERROR;
	/** The service's answer could not be read. */
	public static final int RESPONSE_BAD_ANSWER = -1;

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		/** purchase is null unless the result is a success. */
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final String mPackageName;
	private final InAppBillingService mService = new InAppBillingService();

	public IabHelper(Context context) {
		mPackageName = context.getPackageName();
	}

	/**
	 * Asks for the owned purchases. On success the inventory holds them (possibly none), on failure
	 * it is null.
	 */
	public void queryInventory(QueryInventoryFinishedListener listener) {
		Bundle answer = mService.getPurchases(mPackageName);
		int response = answer.getInt(InAppBillingService.KEY_RESPONSE_CODE, RESPONSE_ERROR);
		if (response != RESPONSE_OK) {
			listener.onQueryInventoryFinished(new IabResult(response, describe(response)), null);
			return;
		}

		Inventory inventory = new Inventory();
		ArrayList<String> purchases = answer.getStringArrayList(InAppBillingService.KEY_PURCHASE_DATA_LIST);
		try {
			if (purchases != null) {
				for (String json : purchases) {
					inventory.addPurchase(new Purchase(json));
				}
			}
		} catch (JSONException e) {
			listener.onQueryInventoryFinished(new IabResult(RESPONSE_BAD_ANSWER, describe(RESPONSE_BAD_ANSWER)), null);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, describe(RESPONSE_OK)), inventory);
	}

	/**
	 * Buys the SKU; developerPayload goes with the purchase and comes back in it.
	 */
	public void launchPurchaseFlow(String sku, String developerPayload, OnIabPurchaseFinishedListener listener) {
		Bundle answer = mService.purchase(mPackageName, sku, developerPayload);
		int response = answer.getInt(InAppBillingService.KEY_RESPONSE_CODE, RESPONSE_ERROR);
		if (response != RESPONSE_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, describe(response)), null);
			return;
		}

		Purchase purchase = null;
		String json = answer.getString(InAppBillingService.KEY_PURCHASE_DATA);
		try {
			if (json != null) {
				purchase = new Purchase(json);
			}
		} catch (JSONException e) {
			purchase = null;
		}
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_BAD_ANSWER, describe(RESPONSE_BAD_ANSWER)), null);
			return;
		}
		listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, describe(RESPONSE_OK)), purchase);
	}

	private static String describe(int response) {
		switch (response) {
		case RESPONSE_OK:
			return "OK";
		case RESPONSE_BILLING_UNAVAILABLE:
			return "Billing unavailable";
		case RESPONSE_BAD_ANSWER:
			return "Unreadable answer of the billing service";
		default:
			return "Billing error";
		}
	}
}
