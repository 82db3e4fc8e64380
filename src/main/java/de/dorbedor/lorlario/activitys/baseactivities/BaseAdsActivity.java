package de.dorbedor.lorlario.activitys.baseactivities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorlario.R;

import de.dorbedor.lorlario.ui.FragmentAds;
import de.dorbedor.lorlario.utils.AdvancedSettings;
import de.dorbedor.lorlario.utils.Utils;

/**
 * Base of the screens with an ad container (R.id.werbungsContainer): applies the chosen theme and
 * shows the ads unless premium was bought.
 */
public class BaseAdsActivity extends SherlockFragmentActivity {
	private static final String TAG_ADS = "FragmentAds";
	private boolean mAdsAdded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme vor super.onCreate setzen, damit alle Views ihn schon benutzen
		setTheme(Utils.getTheme(PreferenceManager.getDefaultSharedPreferences(this), this));
		super.onCreate(savedInstanceState);
	}

	/**
	 * Call after setContentView. Premium users get the container hidden; everybody else gets it
	 * shown with a FragmentAds in it. Repeated calls add no second fragment.
	 */
	protected void setupAds() {
		View adsContainer = findViewById(R.id.werbungsContainer);

		if (AdvancedSettings.hasPurchasedX(this)) {
			adsContainer.setVisibility(View.GONE);
			return;
		}

		adsContainer.setVisibility(View.VISIBLE);

		// A fragment instance can belong to one activity only, so every screen gets its own
		// FragmentAds (not the shared FragmentAds.getInstance()).
		FragmentManager fm = getSupportFragmentManager();
		// The commit runs later, so a second call soon after is recognised by mAdsAdded; after a
		// recreation the restored fragment is found by its tag.
		if (!mAdsAdded && fm.findFragmentByTag(TAG_ADS) == null) {
			fm.beginTransaction().add(R.id.werbungsContainer, new FragmentAds(), TAG_ADS).commit();
			mAdsAdded = true;
		}
	}
}
