/*
 * Sends requests through one DefaultHttpClient per instance and turns each answer into a Response
 * that holds the UTF-8 body. get puts the params in the url's query and post sends them as a form
 * body. Both pass through execute, which reads the whole entity before it looks at the status.
 * That keeps the shared client's connection consumed even when an error is thrown next.
 */
package lanvirel.yu.http;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * GET and POST of url-encoded params; a failed request or a status other than 200 is thrown as
 * HttpRequestException.
 */
public class HttpClient {

	/**
	 * Shared by every call on this instance, so connection handling and the default cookie store
	 * carry over between requests.
	 */
	private final DefaultHttpClient client = new DefaultHttpClient();

	public Response get(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		if (params != null && !params.isEmpty()) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, HTTP.UTF_8);
		}
		return execute(new HttpGet(url));
	}

	public Response post(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		HttpPost post = new HttpPost(url);
		try {
			// A null list posts an empty form instead of failing.
			post.setEntity(new UrlEncodedFormEntity(params != null ? params : new ArrayList<BasicNameValuePair>(), HTTP.UTF_8));
		} catch (IOException e) {
			throw new HttpRequestException(e);
		}
		return execute(post);
	}

	private Response execute(HttpUriRequest request) throws HttpException {
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// A response without an entity is treated as an empty body.
			String body = entity == null ? "" : EntityUtils.toString(entity, HTTP.UTF_8);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only exactly 200 counts as success; 204 or any other 2xx code is thrown too, and the
			// body read above is discarded.
			if (statusCode != HttpStatus.SC_OK) {
				throw new HttpRequestException("HTTP status " + statusCode, statusCode);
			}
			return new Response(body);
		} catch (IOException e) {
			throw new HttpRequestException(e);
		}
	}
}
