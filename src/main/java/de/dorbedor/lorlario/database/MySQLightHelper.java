/*
 * Opens the app's SQLite database at schema version 4. A new database gets all five tables from
 * their onCreate methods, which already hold the version 4 columns, while an older one is raised
 * one step at a time in onUpgrade.
 */
package de.dorbedor.lorlario.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLightHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "Lorlario.db";

	public static final int DATABASE_VERSION = 4;

	public MySQLightHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		TableDays.onCreate(db);
		TableDayTitles.onCreate(db);
		TablePractises.onCreate(db);
		TablePractiseTitles.onCreate(db);
		TableRepeats.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The cases have no break: from version 1 all three steps run in order, from version 2
		// steps three and four, from version 3 only step four.
		switch (oldVersion) {
		// Ruft das jeweilige Upgrade auf, um die Datenbank stufenweise im
		// Upgrade auszuführen.
		case 1:
			upgradeToVersionTwo(db);
		case 2:
			upgradeToVersionThree(db);
		case 3:
			upgradeToVersionFour(db);
		}
	}

	/**
	 * The empty override replaces SQLiteOpenHelper's default, which throws on a downgrade.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Ein Downgrade wird hier ignoriert.

	}

	private void upgradeToVersionTwo(SQLiteDatabase db) {

		// Existing rows receive 'de' through the column default.
		db.execSQL("ALTER TABLE dayTitles ADD COLUMN language TEXT DEFAULT 'de';");
		db.execSQL("ALTER TABLE practiseTitles ADD COLUMN language TEXT DEFAULT 'de';");

	}

	private void upgradeToVersionThree(SQLiteDatabase db) {

		db.execSQL("ALTER TABLE trainingDays ADD COLUMN total REAL DEFAULT 0;");
	}
	private void upgradeToVersionFour(SQLiteDatabase db) {
		
		db.execSQL("ALTER TABLE practises ADD COLUMN note VARCHAR DEFAULT '';");
		db.execSQL("ALTER TABLE trainingDays ADD COLUMN note VARCHAR DEFAULT '';");
		
	}
}
