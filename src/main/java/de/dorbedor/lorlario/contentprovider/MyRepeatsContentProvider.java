/*
 * Content provider for the repeats table; in the shared base, CONTENT_URI addresses the whole
 * table and CONTENT_URI/<id> one row.
 */
package de.dorbedor.lorlario.contentprovider;

import android.net.Uri;

import de.dorbedor.lorlario.database.TableRepeats;

public class MyRepeatsContentProvider extends MyTableContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://de.dorbedor.lorlario.contentprovider.repeats/"
			+ TableRepeats.TABLE_NAME);

	public MyRepeatsContentProvider() {
		super(TableRepeats.TABLE_NAME, CONTENT_URI);
	}
}
