/*
 * Defines the practises table; onCreate runs its CREATE statement. The ID_TableDays column is a
 * plain INT with no foreign key clause, so SQLite checks no link between tables for its values.
 */
package de.dorbedor.lorlario.database;

import android.database.sqlite.SQLiteDatabase;

public class TablePractises {

	
	public static final String TABLE_NAME = "practises";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_ID_TABLEDAYS =  "ID_TableDays";
	public static final String COLUMN_NOTE = "note";
	
	private static final String DATABASE_CREATE = "CREATE TABLE "+ TABLE_NAME +
			" (" + 
			COLUMN_ID +  				" INTEGER PRIMARY KEY autoincrement," + 
			COLUMN_TITLE +  			" TEXT," + 
			COLUMN_ID_TABLEDAYS + 		" INT," + 
			COLUMN_NOTE +				" VARCHAR " +
			")";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
}
