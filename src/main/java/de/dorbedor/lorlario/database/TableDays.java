/*
 * Defines the trainingDays table; onCreate runs its CREATE statement, which already holds the
 * total and note columns that MySQLightHelper adds by ALTER TABLE to older databases.
 */
package de.dorbedor.lorlario.database;

import android.database.sqlite.SQLiteDatabase;

public class TableDays {

	
	public static final String TABLE_NAME = "trainingDays";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	/**
	 * SQLite has no DATE storage class; a column declared DATE gets NUMERIC affinity.
	 */
	public static final String COLUMN_DATE =  "date";
	public static final String COLUMN_TOTAL_WEIGHT =  "total";
	public static final String COLUMN_NOTE = "note";
	
	private static final String DATABASE_CREATE = "CREATE TABLE "+ TABLE_NAME +
			" (" + 
			COLUMN_ID +  				" INTEGER PRIMARY KEY autoincrement," + 
			COLUMN_TITLE +  			" TEXT," + 
			COLUMN_DATE + 				" DATE," + 
			COLUMN_TOTAL_WEIGHT +  		" REAL," + 
			COLUMN_NOTE +				" VARCHAR " +
			")";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
}
