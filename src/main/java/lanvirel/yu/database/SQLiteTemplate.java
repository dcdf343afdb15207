/*
 * Returns the wrapped helper's writable or readable database on each call. Opening, creating and
 * upgrading the database stay with the SQLiteOpenHelper.
 */
package lanvirel.yu.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteTemplate {

	private final SQLiteOpenHelper helper;

	public SQLiteTemplate(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public SQLiteDatabase getDb(boolean writable) {
		return writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
	}
}
