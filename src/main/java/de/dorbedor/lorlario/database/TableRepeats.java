/*
 * Defines the repeats table; onCreate runs its CREATE statement. By SQLite's affinity rules
 * TINYINT gives number INTEGER affinity and DOUBLE gives weight REAL affinity, so number is not
 * limited to a byte-sized range.
 */
package de.dorbedor.lorlario.database;

import android.database.sqlite.SQLiteDatabase;

public class TableRepeats {

	
	public static final String TABLE_NAME = "repeats";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_NUMBER =  "number";
	public static final String COLUMN_WEIGHT =  "weight";
	public static final String COLUMN_ID_TABLEPRACTISES =  "ID_TablePractises";
	
	private static final String DATABASE_CREATE = "CREATE TABLE "+ TABLE_NAME +
			" (" + 
			COLUMN_ID +  							" INTEGER PRIMARY KEY autoincrement," + 
			COLUMN_TITLE +  						" TEXT," + 
			COLUMN_NUMBER + 						" TINYINT," + 
			COLUMN_WEIGHT +  						" DOUBLE," + 
			COLUMN_ID_TABLEPRACTISES + 		" INT " + 
			")";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
}
