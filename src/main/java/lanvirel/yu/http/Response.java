package lanvirel.yu.http;

/**
 * The body of a request that answered 200.
 */
public class Response {

	private final String body;

	/**
	 * Package-private, so only code in this package builds one.
	 */
	Response(String body) {
		this.body = body;
	}

	public String asString() {
		return body;
	}
}
