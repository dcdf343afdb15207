/*
 * Decides whether the shared HTTP client repeats a request after an IOException.
 */
package cn.galvevio.youxi.statisticssdk;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

final class HttpRetryHandler implements HttpRequestRetryHandler {

	HttpRetryHandler() {

	}

	@Override
	public final boolean retryRequest(IOException exception, int retryCount,
			HttpContext context) {
		// retryCount counts failed attempts, so after the third failure no retry happens. Failures
		// with no response retry, and handshake failures never do. Other errors retry only
		// requests without a body, which excludes the POSTs sent by postData.
		if (retryCount >= 3)
			return false;
		if (exception instanceof NoHttpResponseException) {
			return true;
		}
		if (exception instanceof SSLHandshakeException) {
			return false;
		}
		HttpRequest req = (HttpRequest) context
				.getAttribute(ExecutionContext.HTTP_REQUEST);
		if (!(req instanceof HttpEntityEnclosingRequest)) // 不带请求体的请求才重试
			return true;
		return false;
	}

}
