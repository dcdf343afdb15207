/*
 * Sends byte payloads by HTTP POST through one lazily built, shared Apache client and reports the
 * outcome to a StatCallback. postData is the entry point and calls getHttpClient. On first use,
 * getHttpClient sets HTTP/1.1, UTF-8, six-second timeouts, http and https schemes on a thread-safe
 * connection pool, and the HttpRetryHandler. It also sets the system default proxy when the active
 * network reports extra info. Later calls reuse that client unchanged, so the proxy choice
 * reflects the network at first use. The request runs on the calling thread, and the callback is
 * invoked before postData returns.
 */
package cn.galvevio.youxi.statisticssdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class CustomerHttpClient {
	/**
	 * Built once by getHttpClient and shared by every caller; it is guarded by the class lock of
	 * that synchronized method.
	 */
	private static DefaultHttpClient client = null;
	private static HttpRequestRetryHandler retryHandler = new HttpRetryHandler();

	/**
	 * Synchronized so that two threads posting at once cannot both see null and build two clients
	 * with separate pools.
	 */
	private static synchronized HttpClient getHttpClient(Context context) {
		if (null == client) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpProtocolParams.setUserAgent(params,
					new StringBuilder(String.valueOf(System.getProperties().getProperty("http.agent"))).append(" WeiyouxiAndroidSDK").toString());

			// Three six-second limits: waiting for a pooled connection, opening the socket, and
			// waiting for data on it.
			ConnManagerParams.setTimeout(params, 6000);
			HttpConnectionParams.setConnectionTimeout(params, 6000);
			HttpConnectionParams.setSoTimeout(params, 6000);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", createSslSocketFactory(), 443));
			// The thread-safe manager lets the upload threads share the one client concurrently.
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

			client = new DefaultHttpClient(conMgr, params);
			client.setHttpRequestRetryHandler(retryHandler);
			// 添加无线网络代理支持
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = manager.getActiveNetworkInfo();

			// The proxy is applied only when an active network exists, reports non-empty extra
			// info, and the platform has a default proxy host.
			if (!TextUtils.isEmpty(network != null ? network.getExtraInfo() : null)) {
				String proxyHost = Proxy.getDefaultHost();
				if (!StringUtil.isEmpty(proxyHost)) {
					HttpHost proxy = new HttpHost(proxyHost, Proxy.getDefaultPort(), "http");
					client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
		}

		return client;
	}

	private static SSLSocketFactory createSslSocketFactory() {
		// 使用系统默认的证书校验和主机名校验
		return SSLSocketFactory.getSocketFactory();
	}

	/**
	 * 以POST方式发送数据，结果通过回调返回
	 * 
	 * @param urlString
	 * @param data
	 */
	public static void postData(Context context, String urlString, byte[] data, StatCallback callback) {
		// Status 200 gives onResponse with the body decoded as UTF-8, or null when there is no
		// entity. Any other status gives onResponse with an empty string. An IOException gives
		// onFailure with a RequestIoException, and any other exception gives onFailure with a
		// RequestException. An exception thrown by onResponse itself is caught by the same
		// handlers.
		HttpPost post = new HttpPost(urlString);
		post.setEntity(new ByteArrayEntity(data));
		try {
			HttpResponse r = getHttpClient(context).execute(post);
			if (r.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity respEntity = r.getEntity();
				String response = (null == respEntity ? null : EntityUtils.toString(respEntity, HTTP.UTF_8));
				callback.onResponse(response);
			} else {
				// 释放连接，否则连接池被占满
				if (r.getEntity() != null) r.getEntity().consumeContent();
				callback.onResponse("");
			}

		} catch (IOException e) {
			Log.e("CustomerHttpClient", "error:" + e.getMessage());
			e.printStackTrace();
			callback.onFailure(new RequestIoException("request url IOException", e));
		}catch(Exception e) {
            Log.e("CustomerHttpClient", "error:" + e.getMessage());
            e.printStackTrace();
            callback.onFailure(new RequestException("request url IOException", e));
        }
	}
}
