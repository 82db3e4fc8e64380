package de.dorbedor.lorlario.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import de.dorbedor.lorlario.database.MySQLightHelper;

/**
 * Gemeinsame Logik der Content Provider: jeder bedient genau eine Tabelle. CONTENT_URI meint die
 * ganze Tabelle, CONTENT_URI/<id> nur die Zeile mit dieser _id (zusätzlich zur Selection des
 * Aufrufers).
 */
public abstract class MyTableContentProvider extends ContentProvider {

	private final String mTable;
	private final Uri mContentUri;
	private MySQLightHelper mDatabase;

	// One helper for all providers of an application, so a new database is created and upgraded
	// only once even when two providers open it at the same time.
	private static MySQLightHelper sDatabase;
	private static Context sApplication;

	protected MyTableContentProvider(String table, Uri contentUri) {
		this.mTable = table;
		this.mContentUri = contentUri;
	}

	@Override
	public boolean onCreate() {
		if (sApplication != getContext().getApplicationContext()) {
			sApplication = getContext().getApplicationContext();
			sDatabase = new MySQLightHelper(sApplication);
		}
		mDatabase = sDatabase;
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = getRowId(uri);
		return query(projection, withId(selection, id), withId(selectionArgs, id), null, sortOrder);
	}

	/**
	 * Every cursor watches CONTENT_URI, so a change of any row (also through CONTENT_URI/<id>)
	 * makes the CursorLoaders reload.
	 */
	protected Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String sortOrder) {
		Cursor cursor = mDatabase.getReadableDatabase().query(mTable, columns, selection, selectionArgs, groupBy,
				null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), mContentUri);
		return cursor;
	}

	/**
	 * An _id in the values is kept, so a restore inserts the backed-up ids again.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDatabase.getWritableDatabase().insert(mTable, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(mContentUri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String id = getRowId(uri);
		int count = mDatabase.getWritableDatabase().update(mTable, values, withId(selection, id),
				withId(selectionArgs, id));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String id = getRowId(uri);
		int count = mDatabase.getWritableDatabase().delete(mTable, withId(selection, id), withId(selectionArgs, id));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	// Die _id aus CONTENT_URI/<id>, sonst null
	private static String getRowId(Uri uri) {
		return uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
	}

	// Die _id wird als erstes Argument vor die Argumente des Aufrufers gestellt
	private static String withId(String selection, String id) {
		if (id == null)
			return selection;
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] withId(String[] selectionArgs, String id) {
		if (id == null)
			return selectionArgs;
		if (selectionArgs == null)
			return new String[] { id };
		String[] args = new String[selectionArgs.length + 1];
		args[0] = id;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}
}
