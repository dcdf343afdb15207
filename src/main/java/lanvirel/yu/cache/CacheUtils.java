/*
 * Offers two separate helpers. The first is a download throttle that keeps the last download time
 * per tag in SharedPreferences. The second stores GET responses in the shared cache table.
 * isCacheInvalid and isCacheInvalidByDay say whether a download is allowed by comparing the saved
 * time with now, and they only start limiting once setCacheTime has recorded a time. getCache and
 * saveCache key rows by url and the parameter string WyxUtil.encodeUrl builds from the Bundle.
 */
package lanvirel.yu.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * 底层缓存管理工具类
 */
public class CacheUtils {

    private static final String METHOD_GET = "get";
    /**
     * Minutes; isCacheInvalid turns this into 300,000 ms.
     */
    private static final int CACHE_TIME = 5;

    /**
     * 是否允许下载缓存
     *
     * @param context 上下文
     * @param tag     缓存常量的标记 (缓存KEY)
     * @return 是否允许下载
     */
    public static boolean isCacheInvalid(Context context, String tag) {
        boolean result = true;
        long currentTime = System.currentTimeMillis();
        String cacheTime = getCacheTime(context, tag);
        if (!TextUtils.isEmpty(cacheTime)) {
            // Example: a time saved 3 minutes ago gives 180,000 ms, under 300,000, so false is
            // returned. With no saved time the method returns true. Long.parseLong throws on a
            // stored value that is not a number.
            long timeDiff = currentTime - Long.parseLong(cacheTime);
            long cacheTimeDiff = CACHE_TIME * 60 * 1000L;
            if (timeDiff < cacheTimeDiff) {
                Log.i("CacheUtils", tag + "，不需要下载，时间差：" + timeDiff);
                return false;
            }
        }
        return result;
    }

    /**
     * 是否允许下载缓存--- 一天一次
     *
     * @param context
     * @param tag
     * @return 是否允许下载
     */
    public static boolean isCacheInvalidByDay(Context context, String tag) {
        boolean result = true;
        long currentTime = System.currentTimeMillis();
        String cacheTime = getCacheTime(context, tag);
        if (!TextUtils.isEmpty(cacheTime)) {
            long timeDiff = currentTime - Long.parseLong(cacheTime);
            long cacheTimeDiff = 24 * 60 * 60 * 1000L;
            if (timeDiff < cacheTimeDiff) {
                Log.i("CacheUtils", tag + "，不需要下载，时间差：" + timeDiff);
                return false;
            }
        }
        return result;
    }

    public static String getCacheTime(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
        return sharedPreferences.getString("cache_" + tag, "");
    }

    public static void setCacheTime(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
        SharedPreferences.Editor localEditor = sharedPreferences.edit();
        // Stored as decimal epoch milliseconds so that the checks above can parse it back with
        // Long.parseLong.
        localEditor.putString("cache_" + tag, String.valueOf(System.currentTimeMillis()));
        // commit writes synchronously on the calling thread.
        localEditor.commit();
    }


    public static String getCache(Context context, String url, Bundle params) {
        CacheDBHelper cacheDB = CacheDBHelper.getInstance(context);
        String paramString = WyxUtil.encodeUrl(params);
        // The method is fixed to get, so rows that CacheManager saved under another method are not
        // matched here.
        return cacheDB.getBody(METHOD_GET, url, paramString);
    }

    public static void saveCache(Context context, String url, Bundle params, String jsonString) {
        CacheDBHelper cacheDB = CacheDBHelper.getInstance(context);
        String paramString = WyxUtil.encodeUrl(params);
        cacheDB.add(METHOD_GET, url, paramString, jsonString);
    }

}
