/*
 * Edits a single exercise (Uebung) of a training day inside FragmentEditPractise. The intent
 * extras carry the serialized exercise and the day id. onCreate reads the day's title, note and
 * date from the days content provider, then places the fragment. Both the up button and back go
 * through goBack, which returns to ActivityEditTraining for the same day and asks it to update the
 * total weight.
 */
package de.dorbedor.lorlario.activitys;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.baseactivities.BaseAdsActivity;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.ui.FragmentEditPractise;
import de.dorbedor.lorlario.utils.backupmodel.Uebung;

public class ActivityEditPractise extends BaseAdsActivity {
	/**
	 * Public extra keys, also read by ActivityEditTraining when this screen navigates back to it.
	 */
	public static final String KEY_PRACTISE = "practise";
	public static final String KEY_DAY_ID = "dayID";
	public static final String KEY_DAY_DATE = "dayDate";
	public static final String KEY_DAY_TITLE = "dayTitle";
	public static final String KEY_DAY_NOTE = "dayNote";
	public static final String KEY_SHOULD_UPDATE_TOTAL_WEIGHT = "totalweight";

	private long dayDate;
	private long dayID;
	private String dayTitle;
	private String dayNote;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.activity_edit_practise, null));
		setupAds();

		Bundle extras = getIntent().getExtras();
		// Without extras nothing is loaded and no fragment is placed, leaving the placeholder
		// empty.
		if (extras != null) {
			Uebung curEditedPractise = (Uebung) extras.getSerializable(KEY_PRACTISE);
			// Bundle.getLong returns 0 when the key is missing.
			dayID = extras.getLong(KEY_DAY_ID);

			// The selection is built by concatenating a long, so it contains only digits. The day
			// row must exist: the moveToFirst result is not checked, so the reads below assume the
			// cursor is on a row.
			Cursor c = getContentResolver().query(MyDaysContentProvider.CONTENT_URI, null,
					"_id=" + dayID, null, null);
			c.moveToFirst();
			dayTitle = c.getString(c.getColumnIndexOrThrow("title"));
			dayNote = c.getString(c.getColumnIndexOrThrow("note"));
			dayDate = c.getLong(c.getColumnIndexOrThrow("date"));
			c.close();

			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.ic_nav_trainings);

			FragmentEditPractise editPractiseOfDayFragment = FragmentEditPractise.newInstance(curEditedPractise);
			// Not added to the back stack, so back reaches goBack instead of popping this
			// fragment.
			changeFragment(editPractiseOfDayFragment, FragmentEditPractise.TAG, false);

		}
	}

	private void changeFragment(Fragment newFragment, String tag, boolean isAddToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Animations apply only to operations added after them, so they are set before replace.
		ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		ft.replace(R.id.placeholder, newFragment, tag);
		if (isAddToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	public void goBack() {
		Intent upIntent = new Intent(this, ActivityEditTraining.class);
		upIntent.putExtra(KEY_DAY_ID, dayID);
		// ActivityEditTraining reads this flag and passes it to FragmentEditTraining.newInstance.
		upIntent.putExtra(KEY_SHOULD_UPDATE_TOTAL_WEIGHT, true);
		// Set before navigating, so a caller that started this screen for a result receives it.
		setResult(RESULT_FIRST_USER);
		// NavUtils.navigateUpTo starts ActivityEditTraining with FLAG_ACTIVITY_CLEAR_TOP, which
		// brings an existing instance to the front, and finishes this activity.
		NavUtils.navigateUpTo(this, upIntent);
		// overridePendingTransition has to come right after the activity switch so these
		// animations replace the default ones.
		overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fade_out);
		finish();
	}

}
