/*
 * Lets SimpleCursorAdapter bind the cursor columns but supplies its own layout for the spinner's
 * drop-down entries.
 */
package de.dorbedor.lorlario.customization;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlario.R;

public class StatisticsCursorAdapter extends SimpleCursorAdapter {

private Context mContext;
	
	public StatisticsCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		
		mContext = context;
		
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		View view;

		// mDataValid and mCursor are the base class's fields; without valid data no view is built
		// and null is returned.
		if (mDataValid) {
			 
			Cursor cursor = mCursor;
			// The cursor must point at the requested row before bindView copies its columns into
			// the views.
			cursor.moveToPosition(position);
			if (convertView == null)
				convertView = ((LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.statistic_spinner_dropdown_item,
								parent, false);

			view = convertView;
			
			bindView(view, mContext, cursor);
		} else
			view = null;

		return view;
	}

}
