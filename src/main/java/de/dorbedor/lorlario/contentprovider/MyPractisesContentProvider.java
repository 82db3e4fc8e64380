package de.dorbedor.lorlario.contentprovider;

import android.database.Cursor;
import android.net.Uri;

import de.dorbedor.lorlario.database.TablePractises;

public class MyPractisesContentProvider extends MyTableContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://de.dorbedor.lorlario.contentprovider.practises/"
			+ TablePractises.TABLE_NAME);

	/**
	 * CONTENT_URI/TITLE gives one row per distinct practise title (columns _id and title), e.g. for
	 * the title spinner of the statistics.
	 */
	public static final String TITLE = "TITLE";

	public MyPractisesContentProvider() {
		super(TablePractises.TABLE_NAME, CONTENT_URI);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (TITLE.equals(uri.getLastPathSegment())) {
			// Die kleinste _id je Titel steht für alle Übungen mit diesem Titel
			return query(new String[] { "MIN(_id) AS _id", TablePractises.COLUMN_TITLE }, selection, selectionArgs,
					TablePractises.COLUMN_TITLE, sortOrder);
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
