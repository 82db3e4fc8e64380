/*
 * Drives the landing page's premium check directly with hand-built results and inventories, then
 * reads both the stored premium flag and the ad and goPro views. All calls share one activity and
 * its stored settings, so each step starts from the state the previous one left. The order is
 * significant: only the fourth call may grant premium, and the last call checks that the grant
 * survives a later failure.
 */
package de.dorbedor.lorlario.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.lorlario.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.dorbedor.lorlario.TestSupport;
import de.dorbedor.lorlario.activitys.ActivityLandingpage;
import de.dorbedor.lorlario.utils.AdvancedSettings;

/**
 * The landing page's premium check with answers the stand-in never gives: an owned premium purchase turns
 * premium on only with the payload BuyPremiumActivity sends, and a failed query changes nothing.
 * Here because Inventory.addPurchase is package-private.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckForPremiumTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<ActivityLandingpage> controller;

	@After
	public void tearDown() {
		// Runs the activity through the rest of its lifecycle so it is destroyed before the next
		// test.
		controller.pause().stop().destroy();
	}

	/**
	 * Builds a one-purchase inventory from JSON with only sku and developerPayload; the values are
	 * joined in unescaped, so they must not contain quotes.
	 */
	private static Inventory owning(String sku, String payload) throws Exception {
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase("{\"sku\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}"));
		return inventory;
	}

	private void assertShown(boolean premium, boolean ads) {
		ActivityLandingpage activity = controller.get();
		assertEquals(premium, AdvancedSettings.hasPurchasedX(context));
		assertEquals(ads, activity.findViewById(R.id.werbungsContainer).getVisibility() == View.VISIBLE);
		// goPro is expected hidden in every state, whether premium is on or off.
		assertFalse(activity.findViewById(R.id.goPro).getVisibility() == View.VISIBLE);
	}

	@Test
	public void premiumOnlyFromAVerifiedPurchaseAndUnchangedOnFailure() throws Exception {
		TestSupport.quietLandingpage(context);
		controller = Robolectric.buildActivity(ActivityLandingpage.class).setup();
		// Runs the tasks posted to the main looper during setup, so the checks below see a settled
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		ActivityLandingpage activity = controller.get();
		IabResult ok = new IabResult(IabHelper.RESPONSE_OK, "OK");
		IabResult failed = new IabResult(IabHelper.RESPONSE_ERROR, "Billing error");
		String sku = BuyPremiumActivity.SKU_PREMIUM;
		String payload = "de.dorbedor.lorlario.premium.upgrade";

		// Starts with a failure while premium is still off, fixing the baseline of no premium with
		// ads shown.
		activity.checkForPremium(failed, null);
		assertShown(false, true);

		activity.checkForPremium(ok, owning(sku, "forged"));
		assertShown(false, true);

		activity.checkForPremium(ok, owning("other.sku", payload));
		assertShown(false, true);

		activity.checkForPremium(ok, owning(sku, payload));
		assertShown(true, false);

		// Relies on the grant from the previous call; a failed query afterwards must not revoke
		// it.
		activity.checkForPremium(failed, null);
		assertShown(true, false);
	}
}
