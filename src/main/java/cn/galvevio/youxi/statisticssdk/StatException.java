/*
 * The base checked exception for request failures; it keeps the original cause.
 */
package cn.galvevio.youxi.statisticssdk;

public class StatException extends Exception {
	public StatException(String msg, Exception e) {
		super(msg, e);
	}
}
