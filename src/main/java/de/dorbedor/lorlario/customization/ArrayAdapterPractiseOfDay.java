/*
 * Builds one list row per exercise: getView inflates the row layout, shows the title and calls
 * addSet once per repeat, numbered from 1. addSet adds three TextViews per repeat (set label,
 * weight, count) to a RelativeLayout and places them through getLayoutParams by view id. The
 * methods share state in fields: getView must set practsieTitle and lastRow before addSet runs,
 * and textViewCount keeps handing out ids across all rows.
 */
package de.dorbedor.lorlario.customization;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlario.R;

import de.dorbedor.lorlario.utils.Utils;
import de.dorbedor.lorlario.utils.backupmodel.Repeat;
import de.dorbedor.lorlario.utils.backupmodel.Uebung;

import java.util.List;

public class ArrayAdapterPractiseOfDay extends ArrayAdapter<Uebung> {

	private static final int LAYOUT = R.layout.listview_item_practise_of_day;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private Uebung uebung;
	private TextView practsieTitle;
	private TextView lastRow;
	/**
	 * Pre-incremented, so the first id handed out is 1; it is never reset, so ids keep rising from
	 * row to row.
	 */
	private int textViewCount = 0;
	

	public ArrayAdapterPractiseOfDay(Context context, List<Uebung> objects) {
		super(context, LAYOUT, objects);

		mContext = context;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = mLayoutInflater.inflate(LAYOUT, null);

		uebung = getItem(position);

		
		// Anfang: Adapterview.
		practsieTitle = (TextView) view.findViewById(R.id.textViewPractsieTitle);
		practsieTitle.setText(uebung.titel);
		
		
		lastRow = null;
		for(int i = 0;i < uebung.repeats.size(); i++ ) {
			addSet((RelativeLayout) view.findViewById(R.id.containerPractiseDetails), uebung.repeats.get(i), i+1);
			
		}

		return view;
	}

	
	
	private void addSet(RelativeLayout convertView, Repeat repeat, int setCount) {
		
		// isFirstSet = true, wenn es sich um den ersten set handelt. Ist nötig um Layout
		// Parameter für das TextView entsprechend zu setzen.
		boolean isFirstSet = true;
		if(setCount > 1 )
			isFirstSet = false;
		
		// TextView für die Set-Nummer erstellen.
		TextView set = new TextView(mContext);
		set.setEms(4);
		set.setText("Set" + setCount + ":");
		set.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
		// The first row goes below the title and each later row below the previous set label; with
		// two repeats, row 1 gets ids n+1 to n+3 below the title and row 2 is placed below view
		// n+1.
		set.setLayoutParams(getLayoutParams(null, isFirstSet? practsieTitle:lastRow, true) );
		// The id must be set here, before the weight view's RIGHT_OF rule reads it.
		set.setId(++textViewCount);
		convertView.addView(set);

		// TextView für das Gewicht erstellen.
		TextView weight = new TextView(mContext);
		// Das Gewicht muss eventuell noch in das Format angepasst werden, in dem es im TextView
		// dargestellt werden soll. Wenn die ausgewählte Sprache deutsch ist, wird ein Komma
		// als Dezimaltrennzeichen verwendet, sonst ein Punkt.
		String gewicht;
		String language =	PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.pref_language_selection_key), "de");
		// Example: with "de" a stored "12.5" shows as "12,5 kg", with any other language "12,5"
		// shows as "12.5 kg"; a missing preference counts as "de".
		if(language.equals("de")) {
			// deutsch
			gewicht = repeat.gewicht.replace(".", ",");
		} else {
			gewicht = repeat.gewicht.replace(",", ".");
		}
		weight.setText(gewicht + " kg");
		weight.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
		weight.setLayoutParams(getLayoutParams(set,isFirstSet? practsieTitle:lastRow, false) );
		weight.setId(++textViewCount);
		convertView.addView(weight);
		
		// TextView für die Anzahl erstellen.
		TextView number = new TextView(mContext);
		number.setText("x" + repeat.anzahl );
		number.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
		number.setLayoutParams(getLayoutParams(weight, isFirstSet? practsieTitle:lastRow, false) );
		number.setId(++textViewCount);
		convertView.addView(number);
		
		// Weight and count share this row's BELOW anchor, so the set label alone serves as the
		// anchor for the next row.
		lastRow = set;
	}
	
	/**
	 * Every view gets an 80 dp width, an 8 dp left margin and a BELOW rule, so below must not be
	 * null.
	 */
	private RelativeLayout.LayoutParams getLayoutParams(View toRightOf, View below, boolean alignParentLeft) {
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(mContext, 80), RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(toRightOf != null)
			params.addRule(RelativeLayout.RIGHT_OF, toRightOf.getId());
		if(alignParentLeft)
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.BELOW, below.getId());
		params.setMargins(Utils.dpToPx(mContext, 8), 0, 0, 0);
		
		return params;
	}
}
