/*
 * Wraps an SQLiteDatabase in a reusable builder whose state is the table, the values and the
 * conditions. from or into clears all three. whereEqual then adds conditions, values sets the row,
 * and select, replace or delete run against whatever has been gathered since that reset.
 * Conditions build up across calls until the next from or into.
 */
package lanvirel.yu.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Builds one statement at a time: from or into starts a new one, and values go in as parameters.
 */
public class Query {

	private final SQLiteDatabase db;
	private String table;
	private ContentValues values;
	private final StringBuilder where = new StringBuilder();
	private final ArrayList<String> whereArgs = new ArrayList<String>();

	public Query(SQLiteDatabase db) {
		this.db = db;
	}

	public Query from(String table) {
		this.table = table;
		// Clearing here stops a replace on a new table from reusing the previous statement's row.
		values = null;
		where.setLength(0);
		whereArgs.clear();
		return this;
	}

	public Query into(String table) {
		return from(table);
	}

	public Query values(ContentValues values) {
		this.values = values;
		return this;
	}

	/**
	 * The placeholder and its argument are added together, so they keep the same order:
	 * whereEqual("type","get").whereEqual("url","u") gives "type = ? AND url = ?" with
	 * ["get","u"].
	 */
	public Query whereEqual(String field, String value) {
		where.append(where.length() == 0 ? "" : " AND ").append(field).append(" = ?");
		whereArgs.add(value);
		return this;
	}

	public Cursor select() {
		return db.query(table, null, whereClause(), whereArgs(), null, null, null);
	}

	public long replace() {
		return db.replace(table, null, values);
	}

	public int delete() {
		return db.delete(table, whereClause(), whereArgs());
	}

	/**
	 * With no conditions this gives null rather than an empty string, so select and delete cover
	 * the whole table.
	 */
	private String whereClause() {
		return where.length() == 0 ? null : where.toString();
	}

	private String[] whereArgs() {
		return whereArgs.isEmpty() ? null : whereArgs.toArray(new String[whereArgs.size()]);
	}
}
