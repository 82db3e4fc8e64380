package de.dorbedor.lorlario.activitys.baseactivities;

import android.os.Bundle;
import android.view.View;

import de.dorbedor.lorlario.inappbilling.IabHelper;
import de.dorbedor.lorlario.inappbilling.IabResult;
import de.dorbedor.lorlario.inappbilling.Inventory;

/**
 * Base of the landing page: once the screen is created (onPostCreate, after onCreate has set the
 * content view) it asks the billing service for the owned purchases and hands the answer to
 * checkForPremium.
 */
public class BaseBillingActivity extends BaseNavDrawerActivity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		new IabHelper(this).queryInventory(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				checkForPremium(result, inventory);
			}
		});
	}

	/**
	 * Answer of the inventory query; inventory is null when result is a failure.
	 */
	public void checkForPremium(IabResult result, Inventory inventory) {
	}

	/**
	 * onClick of the go-pro banner.
	 */
	public void onGoProBannerClicked(View view) {
	}
}
