/*
 * Reads and writes rows of the app_cache table. Each row holds a response body for one method, url
 * and parameter string, plus the time it was stored. The first getInstance call creates the only
 * instance, and its DatabaseHelper, SQLiteTemplate and Query are used by every caller, including
 * CacheManager and CacheUtils. getCache returns the first matching row as a CacheModel or null,
 * getBody reduces that to the body text, and add writes a row stamped with the current time.
 */
package lanvirel.yu.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import lanvirel.yu.database.Query;
import lanvirel.yu.database.SQLiteTemplate;

public class CacheDBHelper {

    public final static String FIELD_LAST_TIME = "lastTime";
    public final static String TABLE_NAME = "app_cache";
    public final static String FIELD_BODY = "body";
    public final static String FIELD_URL = "url";
    public final static String FIELD_PARAM = "param";
    public final static String FIELD_TYPE = "type";


    /**
     * Set once under the class lock in getInstance, so the context from the first call is the one
     * used to open the database; contexts passed later are ignored.
     */
    public static CacheDBHelper instance;
    public Query query;
    public DatabaseHelper helper;
    public SQLiteTemplate template;

    private CacheDBHelper(final Context context) {
        helper = new DatabaseHelper(context);
        template = new SQLiteTemplate(helper);
        // The Query is built once on this database handle and reused by every method below rather
        // than built per call.
        query = new Query(template.getDb(true));
    }

    public static CacheDBHelper getInstance(final Context context) {
        // Locking on the class makes concurrent first calls create only one helper.
        synchronized (CacheDBHelper.class) {
            if (instance == null) {
                instance = new CacheDBHelper(context);
            }
            return instance;
        }
    }

    /**
     * @param type http请求类型
     * @param url  请求地址
     * @param param Post请求的时候这个参数不能少，否则无法获取缓存的数据
     * @return 当前的JSON字符串
     */
    public String getBody(String type, String url, String param) {
        // A missing row yields an empty string instead of null.
        CacheModel cm = getCache(type, url, param);
        return cm == null ? "" : cm.getBody();
    }

    public JSONObject getBodyJson(String type, String url, String param) throws JSONException {
        String body = getBody(type, url, param);
        return new JSONObject(body);
    }

    /**
     * @return null(没有缓存) 否则返回CacheModel
     */
    public CacheModel getCache(String type, String url, String param)throws RuntimeException  {
        // Rows match on all three of type, url and param. A query failure is printed and treated
        // as no cache, so callers see null rather than an exception.
        CacheModel cm = null;
        Cursor c = null;
        try {
             c = query.from(TABLE_NAME)
                    .whereEqual(FIELD_TYPE, type)
                    .whereEqual(FIELD_URL, url)
                    .whereEqual(FIELD_PARAM, param)
                    .select();
            // Only the first matching row is read; a null cursor or an empty result leaves cm
            // null.
            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex(FIELD_BODY);
                String body = c.getString(index);
                index = c.getColumnIndex(FIELD_LAST_TIME);
                long lastTime = c.getLong(index);
                index = c.getColumnIndex(FIELD_URL);
                String rowUrl = c.getString(index);
                index = c.getColumnIndex(FIELD_PARAM);
                String rowParam = c.getString(index);

                cm = new CacheModel();
                // The type comes from the argument rather than the row, since it was already part
                // of the match.
                cm.setType(type);
                cm.setUrl(rowUrl);
                cm.setParam(rowParam);
                cm.setBody(body);
                cm.setLastTime(lastTime);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }finally {
            // Closed in finally on both the success and the failure path.
            if (c != null) c.close();
        }
        return cm;
    }

    /**
     * Unlike getCache, a failure here is rethrown wrapped in RuntimeException. On an empty table
     * moveToFirst leaves the cursor after the last row, so the loop never runs and an empty list
     * is returned.
     */
    public List<CacheModel> getCacheAll() {
        List<CacheModel> cmList = new ArrayList<CacheModel>();
        Cursor c = null;
        try {
            c = query.from(TABLE_NAME)
                    .select();
            CacheModel cm = null;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int index = c.getColumnIndex(FIELD_BODY);
                String body = c.getString(index);
                index = c.getColumnIndex(FIELD_LAST_TIME);
                long lastTime = c.getLong(index);
                index = c.getColumnIndex(FIELD_URL);
                String url = c.getString(index);
                index = c.getColumnIndex(FIELD_TYPE);
                String type = c.getString(index);
                index = c.getColumnIndex(FIELD_PARAM);
                String param = c.getString(index);

                cm = new CacheModel();
                cm.setType(type);
                cm.setUrl(url);
                cm.setParam(param);
                cm.setBody(body);
                cm.setLastTime(lastTime);
                cmList.add(cm);
                c.moveToNext();
            }

        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (c != null) c.close();
        }
        return cmList;
    }


    public long add(String type, String url, String param, String body) {
        ContentValues values = new ContentValues();
        values.put(FIELD_TYPE, type);
        values.put(FIELD_URL, url);
        values.put(FIELD_PARAM, param);
        values.put(FIELD_BODY, body);
        // lastTime is epoch milliseconds, the same unit getCache reads back with getLong and
        // CacheManager.strategy3 compares against System.currentTimeMillis.
        values.put(FIELD_LAST_TIME, System.currentTimeMillis());
        // The table's primary key is (url, param), so a second add for the same pair collides with
        // the existing row; the call issued here is replace.
        return query.into(TABLE_NAME)
                .values(values)
                .replace();
    }

    /**
     * Removes every cached row for all callers, not only the rows one manager wrote.
     */
    public long delAll() {
        return query.from(TABLE_NAME)
                .delete();
    }

}
