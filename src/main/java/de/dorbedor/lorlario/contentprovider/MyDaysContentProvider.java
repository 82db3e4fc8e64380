/*
 * Content provider for the days table; all queries, inserts, updates and deletes come from the
 * shared base class, bound to CONTENT_URI.
 */
package de.dorbedor.lorlario.contentprovider;

import android.net.Uri;

import de.dorbedor.lorlario.database.TableDays;

public class MyDaysContentProvider extends MyTableContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://de.dorbedor.lorlario.contentprovider.days/"
			+ TableDays.TABLE_NAME);

	public MyDaysContentProvider() {
		super(TableDays.TABLE_NAME, CONTENT_URI);
	}
}
