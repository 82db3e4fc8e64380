package de.dorbedor.lorlario.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU, as the billing service reported them.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/** The owned purchase of the SKU, or null if it is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
