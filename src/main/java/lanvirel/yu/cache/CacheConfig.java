/*
 * Holds the request settings a CacheManager reads on every load: the url, the HTTP method, the
 * loading strategy, the refresh interval and the request parameters. The lowercased method, the
 * url and the encoded parameter string from getParamsStr together form the key for the cache
 * table. Two configs therefore share a cached row only when all three match.
 */
package lanvirel.yu.cache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 *
 * 缓存管理器的配置文件，大多数是网络参数
 */
public class CacheConfig {

    /**
     * 一直默认加载网络
     */
    public static final int STRATEGY1 = 0;
    /**
     * 若缓存有数据取用缓存数据，但还会加载网络刷新缓存，若缓存没有数据则加载网络，这种策略是默认的缓存加载策略
     */
    public static final int STRATEGY2 = 1;
    /**
     * 若缓存数据在指定内，取缓存数据，否则加载网络
     */
    public static final int STRATEGY3 = 2;
    /**
     * 若缓存中有数据，则不加载网络取缓存数据，若缓存没有数据则加载网络
     */
    public static final int STRATEGY4 = 3;

    /**
     * 网络请求地址
     */
    private String url = "";
    /**
     * 请求方法（默认get请求）
     */
    private String type = "get";

    /**
     * Must be one of the four STRATEGY constants; CacheManager.execute matches no branch for any
     * other value and loads nothing.
     */
    private int strategy = STRATEGY2;

    public CacheConfig() {

    }

    public CacheConfig(String url) {
        this.url = url;
    }

    /**
     * The params list is built only here, in addParams or in setParams; the other constructors
     * leave it null.
     */
    public CacheConfig(String url, BasicNameValuePair... basicNameValuePairs) {
        this.url = url;
        params = new ArrayList<BasicNameValuePair>();
        for (BasicNameValuePair basicNameValuePair : basicNameValuePairs) {
            params.add(basicNameValuePair);
        }
    }

    /**
     * 是否尝试访问网络
     */
    private boolean tryCache = false;

    public boolean isTryCache() {
        return tryCache;
    }

    /**
     * 当开启缓存 自动刷新的时间(毫秒)
     */
    private int updataTime = 24 * 60 * 60 * 1000;

    /**
     * 请求的参数
     */
    private ArrayList<BasicNameValuePair> params;

    public void setTryCache(boolean tryCache) {
        this.tryCache = tryCache;
    }

    /**
     * In milliseconds; the default 24*60*60*1000 is 86,400,000, which fits in an int, and
     * strategy3 reloads from the network once the cached row is at least this old.
     */
    public int getUpdataTime() {
        return updataTime;
    }

    public void setUpdataTime(int updataTime) {
        this.updataTime = updataTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        // Lowercased so that "GET" still takes the get branch in CacheTask, which compares against
        // "get".
        return type.toLowerCase();
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<BasicNameValuePair> getParams() {
        return params;
    }

    public String getParamsStr() throws UnsupportedEncodingException {
        // Encodes as application/x-www-form-urlencoded in UTF-8; for example, pairs (a,1),(p,2)
        // give "a=1&p=2". A null list skips encoding altogether.
        return params == null ? "" : URLEncodedUtils.format(getParams(), "UTF-8");
    }

    public void addParams(String key, Object value) {
        if (params == null) params = new ArrayList<BasicNameValuePair>();
        // The list is created on first use, and the value goes through String.valueOf, so 3
        // becomes "3".
        params.add(new BasicNameValuePair(key, String.valueOf(value)));
    }

    public void setParams(ArrayList<BasicNameValuePair> params) {
        this.params = params;
    }

    public int getStrategy() {
        return strategy;
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }
}
