/*
 * Static helpers for the rest of the program: resolving a theme from a stored preference, drawing
 * random numbers, checking for a running service, copying files, checking external storage,
 * showing messages, converting between pixel units, seeding two database tables and testing the
 * Android SDK level. The methods are independent of each other. The only shared state is the
 * RANDOMIZER instance used by both randomValueBetween overloads. firstFillDB opens and closes its
 * own database helper, so callers need no setup or teardown order.
 */
package de.dorbedor.lorlario.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.github.johnpersano.supertoasts.SuperToast;
import com.lorlario.R;

import de.dorbedor.lorlario.database.MySQLightHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Random;

/**
 * Some Utils-Methods
 * getTheme(SharedPreferences, Context)
 * randomValueBetween(long, long)
 * randomValueBetween(int, int)
 * isMyServiceRunning(Context, Class)
 * copyFile(File, File)
 * isExtStorageAvailable()
 * makeToast(String, Context)
 */
public class Utils {
	/**
	 * Style resource ids; getTheme returns one of these three, and DEFAULT_THEME is also the
	 * fallback for unknown preference values.
	 */
	public static final int LIGHT_THEME = R.style.AndroidLightTheme;
	public static final int DARK_THEME = R.style.AndroidDarkTheme;
	public static final int DEFAULT_THEME = R.style.Theme_Styled;
	
	//Activity codes
	public static final int KRAFTSPORTTAGEBUCHACTIVITY = 1;
	public static final int TRAININGSACTIVITY = 2;
	public static final int PRACTISESACTIVITY = 3;
	
	/**
	 * One shared Random instance, so successive calls to either randomValueBetween overload draw
	 * from a single sequence instead of reseeding each time.
	 */
	static final Random RANDOMIZER = new Random();
	
	/**
	 * Reads the theme choice stored as a string under the key held in the pref_theme_selection_key
	 * resource, with "0" as the default when nothing is stored, and maps it to a style id.
	 */
	public static int getTheme(SharedPreferences pref, Context context) {
		int theme;
		String curTheme = pref.getString(context.getString(R.string.pref_theme_selection_key), "0");
		// The string is parsed before the switch, so a stored value that is not a number throws
		// NumberFormatException here rather than reaching the default branch.
		switch (Integer.valueOf(curTheme)) {
			case 0:
				theme = DEFAULT_THEME;
				break;
			case 1:
				theme = LIGHT_THEME;
				break;
			case 2:
				theme = DARK_THEME;
				break;
			// Any numeric value outside 0 to 2, for example "5", falls back to the default style.
			default:
				theme = DEFAULT_THEME;
				break;
		}
		return theme;
	}
	
	/**
	 * Create a long random value between two values.
	 * @param lowerValue Low value
	 * @param upperValue High value
	 * @return random long
	 */
	public static long randomValueBetween(long lowerValue, long upperValue) {
		// nextDouble is in [0,1), so the result lies in [lowerValue, upperValue) and upperValue
		// itself is never returned. The cast truncates toward zero. Example: bounds 10 and 20 with
		// a draw of 0.57 give 10 + (long)5.7 = 15. If the bounds are swapped, the result lies in
		// (upperValue, lowerValue]. A difference that overflows long wraps before the
		// multiplication.
		return lowerValue + (long)((upperValue-lowerValue)*RANDOMIZER.nextDouble());
	}
	
	/**
	 * Same method for int. Example: bounds 1 and 7 can return 1 through 6, never 7.
	 */
	public static int randomValueBetween(int lowerValue, int upperValue) {
		return lowerValue + (int)((upperValue-lowerValue)*RANDOMIZER.nextDouble());
	}
	
	/**
	 * Check if a Service is running(online).
	 * @param context
	 * @param serviceClass Service to check if run
	 * @return true or false
	 */
	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
	    // Integer.MAX_VALUE is passed as the limit so that the list of running services is not cut
	    // short before the match is found.
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // Matching is on the fully qualified class name, and the method returns on the first
	        // match.
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Copy a file to a destination file.
	 * @param src Source-file
	 * @param dst Destination-file
	 * @throws IOException
	 */
	public static void copyFile(File src, File dst) throws IOException {
	    // The input is opened first. If opening the output fails, the input is closed before the
	    // exception is rethrown, so no stream is left open.
	    FileInputStream inStream = new FileInputStream(src);
	    FileOutputStream outStream;
	    try {
	        outStream = new FileOutputStream(dst);
	    } catch (IOException e) {
	        inStream.close();
	        throw e;
	    }
	    FileChannel inChannel = inStream.getChannel();
	    FileChannel outChannel = outStream.getChannel();
	    
	    // The whole source is handed over in one transferTo call from position 0. The finally
	    // block closes both channels even if the transfer throws.
	    try {
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    } finally {
	        if (inChannel != null)
	           inChannel.close();
	        if (outChannel != null)
	           outChannel.close();
	    }
	    
	    // These closes run only when the transfer succeeded; on an exception the channels were
	    // already closed in the finally block.
	    inStream.close();
	    outStream.close();
	}
	
	public static boolean isExtStorageAvailable() {
		// Only the fully mounted state counts, so states such as MEDIA_MOUNTED_READ_ONLY return
		// false.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}
	
	public static void makeToast(String message, Context context) {
		SuperToast superToast = new SuperToast(context);
		superToast.setText(message);
		// Shows the message for 1000 ms.
		superToast.setDuration(1000);
		superToast.show();
	}

	public static void complain(String message, Context context) {
	        // Only writes an error-level log line with a fixed tag and prefix; nothing is shown to
	        // the user.
	        Log.e("de.dorbedor.lorlario", "**** InAppBilling Error: " + message);
	}

	public static void alert(String message, Context context) {
	        // Passes a null title, so the dialog is built without a title.
	        alert(null, message, context);
	}
	
	/**
	 * Builds and shows a dialog with the message and a single neutral "OK" button. The title is
	 * set only when it is non-null. The button has a null listener, so pressing it just dismisses
	 * the dialog. The message is logged at debug level before the dialog is shown.
	 */
	public static void alert(String title, String message, Context context) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        
        if(title != null) {
            bld.setTitle(title);
        }
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("de.dorbedor.lorlario", "Showing alert dialog: " + message);
        bld.create().show();
	}
	
	public static float pixelsToSp(Context context, Float px) {
	    // scaledDensity includes the user's font scale. Example: with a scaledDensity of 3, 48 px
	    // gives 16 sp. A null px throws NullPointerException when it is unboxed.
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return px/scaledDensity;
	}
	
	public static float spToPx(Context context, Float sp) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Inverse of pixelsToSp: 16 sp at a scaledDensity of 3 gives 48 px.
        return sp*scaledDensity;
    }
    
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Uses the physical horizontal dpi (xdpi) over the 160 dpi baseline rather than the
        // density bucket, then rounds. Example: an xdpi of 320 turns 10 dp into 20 px.
        return Math.round(dp*(displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }
    
    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Inverse of dpToPx: 20 px at an xdpi of 320 gives 10 dp, rounded to the nearest int.
        return Math.round(px/(displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }
    
    /**
     * Opens a writable database and inserts 11 rows into dayTitles and 24 rows into
     * practiseTitles. Each title is resolved from a string resource in the context's current
     * locale, and each row is tagged with the given language. Nothing checks for existing rows,
     * the inserts run outside a transaction, and their return values are ignored, so a failed
     * insert is silently skipped.
     */
    public static void firstFillDB(Context context, String language) {    
    	Log.i("FILLDB_LANGUAGE", language);
		MySQLightHelper mySQLightHelper = new MySQLightHelper(context);
        SQLiteDatabase db = mySQLightHelper.getWritableDatabase(); 
            
        // A single ContentValues is reused for every row: language is set once and title is
        // overwritten before each insert, so every row carries the same language.
        ContentValues values = new ContentValues();
        values.put("language", language);
        values.put("title", context.getString(R.string.brust_bizeps));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.brust_trizeps));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.ruecken_trizeps));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.ruecken_bizeps));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.schulter_nacken));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.brust));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.bizeps));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.ruecken));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.schulter));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.nacken));
        db.insert("dayTitles", null, values);
        values.put("title", context.getString(R.string.bauch));
        db.insert("dayTitles", null, values);
         
        // A separate values object for the second table, following the same reuse pattern as
        // above.
        ContentValues practiseValues = new ContentValues();
        practiseValues.put("language", language);
        practiseValues.put("title", context.getString(R.string.bankdruecken_langhantel));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.bankdruecken_kurzhantel));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.schraegbankdruecken_langhantel_positiv));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.schraegbankdruecken_langhantel_negativ));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.schraegbankdruecken_kurzhantel_positiv));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.schraegbankdruecken_kurzhantel_negativ));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.kabelziehen));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.butterfly));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.fliegende));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.ueberzuege));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.dips));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.kreuzheben));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.latzug_breit_zur_brust));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.latzug_eng_zur_brust));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.latzug_breit_zum_nacken));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.rudern_sitzend_kabelzug));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.seitheben_vorgebeugt));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.duale_rudermaschine));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.rueckenstrecker));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.kurzhantel_schulterdruecken));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.langhantel_schulterdruecken));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.kurzhantel_seitheben));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.rudern_stehend));
        db.insert("practiseTitles", null, practiseValues);
        practiseValues.put("title", context.getString(R.string.kurzhantel_frontheben));
        db.insert("practiseTitles", null, practiseValues);
        
        // Closes the database before its helper.
        db.close();
        mySQLightHelper.close();
    }
    
    public static boolean isKitKatOrHigher() {
    	// Each of these checks compares the running SDK_INT with a version constant and is true on
    	// that release and every later one.
    	return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }
    
    public static boolean isJellyBeanMR1OrHigher() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
    
    public static boolean isJellyBeanOrHigher() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }
    
    public static boolean isICSOrHigher() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
    
    public static boolean isHoneycombOrHigher() {
    	return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }
    
    public static boolean isGingerbreadOrHigher() {
    	return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }
    
    public static boolean isFroyoOrHigher() {
    	return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
    }
    
    /**
     * Regex building blocks that are concatenated into fpRegex below.
     */
    static final String Digits      = "(\\p{Digit}+)";
    static final String HexDigits   = "(\\p{XDigit}+)";
    // an exponent is 'e' or 'E' followed by an optionally 
    // signed decimal integer.
    static final String Exp         = "[eE][+-]?"+Digits;
    /**
     * Matches the floating-point text forms Java's Double parsing accepts: surrounding control or
     * space characters, an optional sign, NaN, Infinity, decimal with an optional fraction and
     * exponent, or hex with a binary exponent, plus an optional f/F/d/D suffix. A string can be
     * tested with it before parsing, so that a NumberFormatException is avoided.
     */
    public static final String fpRegex =
        ("[\\x00-\\x20]*" +  // Optional leading "whitespace"
         "[+-]?" + // Optional sign character
         "(NaN|" + // "NaN" string
         "Infinity|" + // "Infinity" string

         // A decimal floating-point string representing a finite positive
         // number without a leading sign has at most five basic pieces:
         // Digits . Digits ExponentPart FloatTypeSuffix

         // Digits ._opt Digits_opt ExponentPart_opt FloatTypeSuffix_opt
         "((("+Digits+"(\\.)?("+Digits+"?)("+Exp+")?)|"+

         // . Digits ExponentPart_opt FloatTypeSuffix_opt
         "(\\.("+Digits+")("+Exp+")?)|"+

         // Hexadecimal strings
         "((" +
          // 0[xX] HexDigits ._opt BinaryExponent FloatTypeSuffix_opt
          "(0[xX]" + HexDigits + "(\\.)?)|" +

          // 0[xX] HexDigits_opt . HexDigits BinaryExponent FloatTypeSuffix_opt
          "(0[xX]" + HexDigits + "?(\\.)" + HexDigits + ")" +

         ")[pP][+-]?" + Digits + "))" +
         "[fFdD]?))" +
         "[\\x00-\\x20]*");// Optional trailing "whitespace"

}
