/*
 * The failure passed to onFailure when postData hits a non-IO exception.
 */
package cn.galvevio.youxi.statisticssdk;

public final class RequestException extends StatException {
    public RequestException(String msg, Exception e) {
        super(msg, e);
    }
}
