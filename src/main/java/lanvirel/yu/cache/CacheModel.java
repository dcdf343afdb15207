/*
 * A plain holder that is filled through setters. Only body and lastTime can be read back; type,
 * url and param can be set but have no getter here.
 */
package lanvirel.yu.cache;

/**
 * One row of app_cache; lastTime is in milliseconds.
 */
public class CacheModel {

    private String type;

    private String url;

    private String param;

    private String body;

    /**
     * Milliseconds since the epoch, so it compares directly with System.currentTimeMillis().
     */
    private long lastTime;

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
