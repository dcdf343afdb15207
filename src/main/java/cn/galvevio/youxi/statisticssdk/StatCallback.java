/*
 * Receives postData's outcome: either a reply string or the exception that stopped the request.
 */
package cn.galvevio.youxi.statisticssdk;

public interface StatCallback {
	void onFailure(Exception e);

	void onResponse(String response);
}
