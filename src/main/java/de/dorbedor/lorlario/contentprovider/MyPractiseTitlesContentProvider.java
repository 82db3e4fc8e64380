/*
 * Content provider for the practise-titles table: it hands its table name and CONTENT_URI to the
 * shared base, which does all the database work.
 */
package de.dorbedor.lorlario.contentprovider;

import android.net.Uri;

import de.dorbedor.lorlario.database.TablePractiseTitles;

public class MyPractiseTitlesContentProvider extends MyTableContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://de.dorbedor.lorlario.contentprovider.practisetitles/"
			+ TablePractiseTitles.TABLE_NAME);

	public MyPractiseTitlesContentProvider() {
		super(TablePractiseTitles.TABLE_NAME, CONTENT_URI);
	}
}
