/*
 * Defines the practiseTitles table with _id, title and language; onCreate runs its CREATE
 * statement, whose language column matches the one upgrade step two adds to older databases.
 */
package de.dorbedor.lorlario.database;

import android.database.sqlite.SQLiteDatabase;

public class TablePractiseTitles {

	public static final String TABLE_NAME = "practiseTitles";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_LANGUAGE = "language";

	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME
			+ " ("+COLUMN_ID+" INTEGER PRIMARY KEY autoincrement," + 
			COLUMN_TITLE +  			" TEXT," + 
			COLUMN_LANGUAGE +  			" TEXT " + 
			")";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
}
