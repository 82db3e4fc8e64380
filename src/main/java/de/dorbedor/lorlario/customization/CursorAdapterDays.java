package de.dorbedor.lorlario.customization;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorlario.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Listet die Trainingstage (FragmentTrainings): Titel wie gespeichert, das Datum (Millisekunden)
 * im Datumsformat der Sprache und das Gesamtgewicht in kg.
 */
public class CursorAdapterDays extends SimpleCursorAdapter {

	private final DateFormat mDateFormat;
	private final NumberFormat mWeightFormat;

	public CursorAdapterDays(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		Locale locale = context.getResources().getConfiguration().locale;
		mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		mWeightFormat = NumberFormat.getNumberInstance(locale);
		mWeightFormat.setMaximumFractionDigits(2);
	}

	@Override
	public void setViewText(TextView v, String text) {
		if (v.getId() == R.id.dayDate) {
			text = mDateFormat.format(new Date(Long.parseLong(text)));
		} else if (v.getId() == R.id.dayWeight) {
			// Ein Tag ohne Sätze hat noch kein total (null -> "").
			double total = text.length() == 0 ? 0 : Double.parseDouble(text);
			text = mWeightFormat.format(total) + " kg";
		}
		super.setViewText(v, text);
	}
}
