/*
 * SQLiteOpenHelper creates the login table on first open: an integer id plus text columns named by
 * User's keys, with the email unique. Each method opens the database, performs one operation and
 * closes it again, so an instance holds no connection between calls. Callers clear the table
 * before adding a user, which keeps it to a single row.
 */
package cat.greensmartnet.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cat.greensmartnet.webservice.User;

import java.util.HashMap;

/**
 * The local SQLite table of the signed-in user.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade drop and recreate the table, which loses the stored
	 * user.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "greensmartnet";
	private static final String TABLE_LOGIN = "login";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_LOGIN + "(id INTEGER PRIMARY KEY, "
				+ User.KEY_FIRSTNAME + " TEXT, " + User.KEY_LASTNAME + " TEXT, "
				+ User.KEY_EMAIL + " TEXT UNIQUE, " + User.KEY_USERNAME + " TEXT, "
				+ User.KEY_UID + " TEXT, " + User.KEY_CREATED_AT + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading keeps no data; the table is simply rebuilt with the current columns.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
		onCreate(db);
	}

	public void addUser(String fname, String lname, String email, String uname, String uid, String created_at) {
		ContentValues values = new ContentValues();
		values.put(User.KEY_FIRSTNAME, fname);
		values.put(User.KEY_LASTNAME, lname);
		values.put(User.KEY_EMAIL, email);
		values.put(User.KEY_USERNAME, uname);
		values.put(User.KEY_UID, uid);
		values.put(User.KEY_CREATED_AT, created_at);
		SQLiteDatabase db = getWritableDatabase();
		// A second row with the same email breaks the UNIQUE constraint. SQLiteDatabase.insert
		// reports that by returning -1 instead of throwing, so the existing row stays.
		db.insert(TABLE_LOGIN, null, values);
		db.close();
	}

	/** The stored user's row by column name, empty when nobody is signed in. */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_LOGIN, null);
		// Only the first row is read; with no rows the map comes back empty.
		if (cursor.moveToFirst()) {
			// Starting at 1 skips the id column. The keys are the column names, which are the
			// User.KEY_* values, so callers look values up with those constants.
			for (int i = 1; i < cursor.getColumnCount(); i++)
				user.put(cursor.getColumnName(i), cursor.getString(i));
		}
		cursor.close();
		db.close();
		return user;
	}

	public void resetTables() {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row.
		db.delete(TABLE_LOGIN, null, null);
		db.close();
	}
}
