package de.dorbedor.lorlario.inappbilling;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.lorlario.R;

import de.dorbedor.lorlario.utils.AdvancedSettings;
import de.dorbedor.lorlario.utils.Utils;

/**
 * Says what premium gives and buys it through IabHelper; the answer of the billing service is shown
 * in txtPurchaseResult. Only a successful purchase with our payload stores the premium state.
 */
public class BuyPremiumActivity extends SherlockActivity {
	public static final String SKU_PREMIUM = "de.dorbedor.lorlario.premium";
	// Geht mit dem Kauf an den Billing-Service und kommt im Purchase zurück
	private static final String DEVELOPER_PAYLOAD = "de.dorbedor.lorlario.premium.upgrade";

	private IabHelper mHelper;
	private TextView mTxtPurchaseResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Utils.getTheme(PreferenceManager.getDefaultSharedPreferences(this), this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_premium);
		getSupportActionBar().setTitle(R.string.premium_title);

		mHelper = new IabHelper(this);
		mTxtPurchaseResult = (TextView) findViewById(R.id.txtPurchaseResult);

		findViewById(R.id.btnPurchasePremium).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				purchasePremium();
			}
		});
	}

	private void purchasePremium() {
		mHelper.launchPurchaseFlow(SKU_PREMIUM, DEVELOPER_PAYLOAD, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					Utils.complain("Error purchasing: " + result, BuyPremiumActivity.this);
					mTxtPurchaseResult.setText(getString(R.string.purchase_failed, result.toString()));
				} else if (!SKU_PREMIUM.equals(purchase.getSku()) || !verifyDeveloperPayload(purchase)) {
					Utils.complain("Error purchasing. Authenticity verification failed.", BuyPremiumActivity.this);
					mTxtPurchaseResult.setText(getString(R.string.purchase_failed, "developer payload"));
				} else {
					// Premium gekauft
					AdvancedSettings.setLastUpgradeState(BuyPremiumActivity.this, true);
					mTxtPurchaseResult.setText(R.string.purchase_success);
				}
			}
		});
	}

	/**
	 * True only if the purchase carries the payload this activity sends with the purchase.
	 */
	public static boolean verifyDeveloperPayload(Purchase purchase) {
		return purchase != null && DEVELOPER_PAYLOAD.equals(purchase.getDeveloperPayload());
	}
}
