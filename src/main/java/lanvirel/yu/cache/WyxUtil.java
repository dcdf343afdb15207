package lanvirel.yu.cache;

import android.os.Bundle;

import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class WyxUtil {

    /**
     * Encodes the bundle's pairs the way CacheConfig.getParamsStr() encodes its params, so both
     * meet in the same cache row; a null bundle gives "".
     */
    public static String encodeUrl(Bundle params) {
        ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        if (params != null) {
            for (String key : params.keySet()) {
                // String.valueOf turns a null value into "null" and any other object into its
                // toString text, so only string values encode exactly as stored.
                pairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
            }
        }
        return URLEncodedUtils.format(pairs, "UTF-8");
    }
}
