/*
 * Stores two unlock states in the default shared preferences: a purchase flag kept as four integer
 * markers, and a trial start time kept as a transformed string. hasPurchasedX reads the markers
 * that setLastUpgradeState writes or removes. shouldShowStatisticsDetailFragment combines that
 * result with the trial start saved by setStatisticDetailTrialState, so until a setter has run the
 * check returns false. The private crypt and decrypt helpers wrap the Base64 class, and each
 * returns its input unchanged on any exception.
 */
package de.dorbedor.lorlario.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.dorbedor.lorlario.inappbilling.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AdvancedSettings {
	public static final String KEY_45u349578woefjw4 = "45u349578woefjw4";
	public static final String KEY_knrjr984jr9 = "knrjr984jr9";
	public static final String KEY_r893jfdiofdjfiosj939783458973489 = "r893jfdiofdjfiosj939783458973489";
	public static final String KEY_r8fjosdo9749f474ut5ug = "r8fjosdo9749f474ut5ug";
	public static final String KEY_2wskll2dsa3asd2asd32sas = "sadmqh378dhuiawd89qdniahi";
	public static final String KEY_NUMBER_OF_SHOWN_ADS = "numberOfShownAds";

	// The upgrade counts as purchased only if all four markers hold their expected values
	public static boolean hasPurchasedX(Context context) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing marker reads as 0, which matches none of the expected values, so a fresh
		// install counts as not purchased.
		return mPrefs
				.getInt(KEY_r893jfdiofdjfiosj939783458973489, 0) == 32847238
				&& mPrefs
						.getInt(KEY_knrjr984jr9, 0) == 5768347
				&& mPrefs
						.getInt(KEY_45u349578woefjw4, 0) == 43895739
				&& mPrefs
						.getInt(KEY_r8fjosdo9749f474ut5ug, 0) == 10394834;
	}

	public static void setLastUpgradeState(Context context,
			boolean hasXupgradePurchased) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		if (hasXupgradePurchased) {
			editor.putInt(KEY_r893jfdiofdjfiosj939783458973489, 32847238);
			editor.putInt(KEY_knrjr984jr9, 5768347);
			editor.putInt(KEY_45u349578woefjw4, 43895739);
			editor.putInt(KEY_r8fjosdo9749f474ut5ug, 10394834);
			// commit writes synchronously, so a hasPurchasedX call made right afterwards sees the
			// new markers.
			editor.commit();
		}
		if (!hasXupgradePurchased) {
			editor.remove(KEY_r893jfdiofdjfiosj939783458973489);
			editor.remove(KEY_knrjr984jr9);
			editor.remove(KEY_45u349578woefjw4);
			editor.remove(KEY_r8fjosdo9749f474ut5ug);
			editor.commit();
		}
	}

	public static boolean shouldShowStatisticsDetailFragment(Context context,
			long today) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String trailStart = prefs.getString(KEY_2wskll2dsa3asd2asd32sas, "");
		boolean hasPurchasedX = hasPurchasedX(context);

		// A purchase overrides the trial, so the stored start is never read in that case.
		if (hasPurchasedX) {
			return true;
		}
		// With no stored start, no trial has begun and the detail view stays locked.
		if (trailStart.length() == 0) {
			return false;
		}

		long trailStartMillis;
		try {
			trailStartMillis = Long.valueOf(decrypt(trailStart));
		} catch (Exception e) {
			// If decoding or parsing fails, the start is taken as today, which gives 0 days and a
			// result of true.
			trailStartMillis = today;
		}
		Log.i("de.dorbedor.lorlario", "Decrypted trailStart: " + trailStartMillis
				+ " and today: " + today);

		long diff = today - trailStartMillis;
		// One day is 86,400,000 ms, and the integer division truncates: 29.9 days counts as 29, so
		// access lasts until day 30 has fully passed.
		long diffInDays = diff / (24 * 3600 * 1000);
		Log.i("de.dorbedor.lorlario", "Bisher vergangene Tage: " + diffInDays);

		// Trial period lasts 30 days
		boolean returnb = diffInDays < 30;
		return returnb;
	}

	public static void setStatisticDetailTrialState(Context context,
			boolean hasUnlimitedStatisticDetailFragment,
			String trialStartMillis) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		// Removing the start means that, without a purchase, the check later returns false.
		if (hasUnlimitedStatisticDetailFragment) {
			editor.remove(KEY_2wskll2dsa3asd2asd32sas).commit();
		} else {
			editor.putString(KEY_2wskll2dsa3asd2asd32sas,
					crypt(trialStartMillis)).commit();
		}
	}

	private static String crypt(String strToCrypt) {
		String strToReturn;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The keyed encode writes into out, and its bytes are then Base64-encoded again to
			// give a string that can be stored.
			Base64.encode(strToCrypt.getBytes(), out, "CRYPT_KEY_PLACEHOLDER");
			strToReturn = Base64.encode(out.toByteArray());
		} catch (Exception e) {
			strToReturn = strToCrypt;
			e.printStackTrace();
		}
		return strToReturn;
	}

	private static String decrypt(String strToDecrypt) {
		String strToReturn;
		try {
			byte[] decBA = Base64.decode(strToDecrypt);
			InputStream is = new ByteArrayInputStream(decBA);
			// Applies the decode steps in the reverse order of crypt's encode steps, using the
			// same key string.
			strToReturn = new String(Base64.decode(is, "CRYPT_KEY_PLACEHOLDER"));
		} catch (Exception e) {
			strToReturn = strToDecrypt;
		}
		return strToReturn;
	}

}
