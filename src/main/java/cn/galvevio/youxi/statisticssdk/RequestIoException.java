/*
 * The failure passed to onFailure when postData's request throws an IOException.
 */
package cn.galvevio.youxi.statisticssdk;

public final class RequestIoException extends StatException {
	public RequestIoException(String msg, Exception e) {
		super(msg, e);
	}
}
