/*
 * Content provider for the day-titles table: the shared base class does all queries and writes on
 * TableDayTitles.TABLE_NAME under CONTENT_URI.
 */
package de.dorbedor.lorlario.contentprovider;

import android.net.Uri;

import de.dorbedor.lorlario.database.TableDayTitles;

public class MyDayTitlesContentProvider extends MyTableContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://de.dorbedor.lorlario.contentprovider.daytitles/"
			+ TableDayTitles.TABLE_NAME);

	public MyDayTitlesContentProvider() {
		super(TableDayTitles.TABLE_NAME, CONTENT_URI);
	}
}
