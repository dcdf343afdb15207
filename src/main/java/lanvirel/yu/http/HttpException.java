package lanvirel.yu.http;

/**
 * A failed request; statusCode is the HTTP status, or -1 when none was given.
 */
public class HttpException extends Exception {

	/**
	 * Stays -1 for the constructors that take no status, such as failures before any response
	 * arrived.
	 */
	private int statusCode = -1;

	public HttpException(Exception cause) {
		super(cause);
	}

	public HttpException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public HttpException(String msg, Exception cause) {
		super(msg, cause);
	}

	public HttpException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public HttpException(String msg) {
		super(msg);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
