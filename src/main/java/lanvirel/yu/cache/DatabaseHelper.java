/*
 * Creates the app_cache table in the AppCache database at schema version 3. Any version change
 * drops the table and recreates it, discarding every cached row.
 */
package lanvirel.yu.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper   {
	
	/**
	 * type is not part of the primary key (url, param), so entries with the same url and param but
	 * different methods share one row. CacheDBHelper.add always supplies lastTime as epoch
	 * milliseconds.
	 */
	private final String TABLE_SQL_CACHE = new StringBuffer()
		.append("CREATE TABLE IF NOT EXISTS ")
		.append("app_cache(")
		.append("type char(5), ")
		.append("url varchar(30), ")
		.append("param varchar(30), ")
		.append("body text, ")
		.append("lastTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')),")
		.append("PRIMARY KEY (url, param)")
		.append(");").toString();

	
	public DatabaseHelper(Context context) {
		super(context, "AppCache", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(TABLE_SQL_CACHE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("DROP TABLE IF EXISTS app_cache");
		} catch (Exception e) {
			e.printStackTrace();
		}
		onCreate(db);
	}

}
