/*
 * Tests CacheManager, CacheUtils and CacheDBHelper under Robolectric against a local HttpServer.
 * Before each test the CacheDBHelper singleton and the hit counter are reset. A manager is then
 * built over a CacheConfig with param a=1 and a chosen strategy, and a Recorder captures what it
 * delivers. Network results arrive through the main looper, so await idles the looper while it
 * polls. hits counts the requests that reached the server, which lets a test tell a cached answer
 * from a fresh one. Some deliveries are checked right after construction, which shows they happen
 * synchronously.
 */
package lanvirel.yu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import lanvirel.yu.database.Page;
import lanvirel.yu.task.TaskResult;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    /**
     * Written by the server's handler threads and read by the test thread, hence atomic; setUp
     * resets it to 0.
     */
    private static final AtomicInteger hits = new AtomicInteger();
    private static HttpServer server;
    private static String url;
    private Context context;

    /** Answers each request with its hit number, method and params; /fail answers 500, /slow after a second. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Loopback on port 0; the chosen port is read back into url below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // The echo lets an assertion name the request that produced a body. A first GET with
            // a=1 answers {"hit":1,"method":"GET","params":"a=1"}, and a POST echoes its form body
            // instead of the query.
            String answer = "{\"hit\":" + hits.incrementAndGet() + ",\"method\":\"" + method + "\",\"params\":\""
                    + ("GET".equals(method) ? exchange.getRequestURI().getRawQuery() : body) + "\"}";
            String path = exchange.getRequestURI().getPath();
            // /slow holds its answer for one second, which gives cancel or destroy time to act
            // first. An interrupt leaves the exchange unanswered.
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // The length passed is answer.length(), which equals the byte count only while every
            // answer stays ASCII.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, answer.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.getBytes("UTF-8"));
            }
        });
        // A cached pool lets a sleeping /slow request run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Dropping the singleton makes each test open its helper against the current test's
        // application.
        CacheDBHelper.instance = null;
        hits.set(0);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Collects delivered bodies and error results in the order they arrive.
     */
    static class Recorder implements CacheResponse {
        final List<Object> data = new ArrayList<Object>();
        final List<TaskResult> errors = new ArrayList<TaskResult>();

        public void doResonse(Object data) {
            this.data.add(data);
        }

        public void doError(TaskResult data) {
            errors.add(data);
        }
    }

    /**
     * Builds a config for url plus path, with the single param a=1 and the given strategy.
     */
    private static CacheConfig config(String path, int strategy) {
        CacheConfig config = new CacheConfig(url + path, new BasicNameValuePair("a", "1"));
        config.setStrategy(strategy);
        return config;
    }

    /**
     * Polls up to 100 times at 50 ms and idles the main looper on each pass, so results posted to
     * it are delivered. It then asserts once more.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void loadsFromTheNetworkStoresTheBodyAndRefreshServesItFirst() throws Exception {
        Recorder response = new Recorder();
        CacheManager manager = new CacheManager(context, new CacheConfig(url + "/data", new BasicNameValuePair("a", "1")), response);
        // The first load goes to the network. Its body is stored under the lowercase type get, the
        // full url and the encoded params a=1.
        await(() -> response.data.size() == 1);
        assertEquals("{\"hit\":1,\"method\":\"GET\",\"params\":\"a=1\"}", response.data.get(0));
        assertEquals(response.data.get(0), CacheDBHelper.getInstance(context).getBody("get", url + "/data", "a=1"));

        // refresh delivers the stored body at once and reloads in the background. The row soon
        // holds hit 2, but the recorder still has only two bodies, so the reloaded one is stored
        // without being delivered.
        manager.refresh();
        assertEquals(response.data.get(0), response.data.get(1));
        await(() -> CacheDBHelper.getInstance(context).getBody("get", url + "/data", "a=1").contains("\"hit\":2"));
        assertEquals(2, response.data.size());
    }

    @Test
    public void strategyThreeServesAFreshRowAndReloadsAStaleOne() throws Exception {
        Recorder first = new Recorder();
        new CacheManager(context, config("/data", CacheConfig.STRATEGY3), first);
        await(() -> first.data.size() == 1);

        // A second strategy 3 manager is served from the fresh row without a new request. With
        // setUpdataTime(0) the row counts as stale at once, so the third manager reloads and gets
        // hit 2.
        Recorder fresh = new Recorder();
        new CacheManager(context, config("/data", CacheConfig.STRATEGY3), fresh);
        assertEquals(first.data, fresh.data);
        assertEquals(1, hits.get());

        Recorder stale = new Recorder();
        CacheConfig staleConfig = config("/data", CacheConfig.STRATEGY3);
        staleConfig.setUpdataTime(0);
        new CacheManager(context, staleConfig, stale);
        await(() -> stale.data.size() == 1);
        assertTrue(stale.data.get(0).toString().contains("\"hit\":2"));
    }

    @Test
    public void strategyFourServesAnyCachedRowWithoutTheNetwork() throws Exception {
        // Strategy 4 delivers a stored row during construction and makes no request at all.
        CacheDBHelper.getInstance(context).add("get", url + "/data", "a=1", "{\"cached\":true}");
        Recorder response = new Recorder();
        new CacheManager(context, config("/data", CacheConfig.STRATEGY4), response);
        assertEquals(List.of("{\"cached\":true}"), response.data);
        assertEquals(0, hits.get());
    }

    @Test
    public void offlineAndHttpErrorsReachDoError() throws Exception {
        Recorder failed = new Recorder();
        // /fail answers 500, and the error reaches doError with resultCode 2 instead of reaching
        // doResonse.
        new CacheManager(context, config("/fail", CacheConfig.STRATEGY1), failed);
        await(() -> failed.errors.size() == 1);
        assertEquals(2, failed.errors.get(0).resultCode);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the mobile network disconnected, doError is called synchronously with "network
        // error" and nothing is sent, so hits stays at 1 from the /fail request.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        Recorder offline = new Recorder();
        new CacheManager(context, config("/data", CacheConfig.STRATEGY1), offline);
        assertEquals("network error", offline.errors.get(0).errorMsg);
        assertEquals(1, hits.get());
    }

    @Test
    public void anyOtherTypeIsPostedAndStoredUnderIt() throws Exception {
        CacheConfig config = config("/data", CacheConfig.STRATEGY1);
        // Type POST is sent as a form body, and the row is stored under the lowercase type post.
        config.setType("POST");
        Recorder response = new Recorder();
        new CacheManager(context, config, response);
        await(() -> response.data.size() == 1);
        assertEquals("{\"hit\":1,\"method\":\"POST\",\"params\":\"a=1\"}", response.data.get(0));
        assertEquals(response.data.get(0), CacheDBHelper.getInstance(context).getBody("post", url + "/data", "a=1"));
    }

    @Test
    public void pagingAndNewParamsReload() throws Exception {
        Recorder response = new Recorder();
        CacheManager manager = new CacheManager(context, config("/data", CacheConfig.STRATEGY1), response);
        await(() -> response.data.size() == 1);
        // Page(10, 1) starts at page 1. loadNext moves currentpagenum to 2 and appends p=2 after
        // the config's own params.
        Page page = new Page(10, 1);

        manager.loadNext(page);
        await(() -> response.data.size() == 2);
        assertEquals(2, page.currentpagenum);
        assertTrue(response.data.get(1).toString().contains("\"params\":\"a=1&p=2\""));

        // loadNextRefresh loads the current page 2 again instead of moving forward.
        manager.loadNextRefresh(page);
        await(() -> response.data.size() == 3);
        assertTrue(response.data.get(2).toString().contains("\"params\":\"a=1&p=2\""));

        // A next page asked for while the previous one's result still waits replaces it.
        manager.loadNext(page);
        // Waits until the page-3 request has reached the server (hit 4). The next loadNext then
        // moves to page 4, and only the p=4 result is delivered and stored.
        for (int i = 0; i < 100 && hits.get() < 4; i++) Thread.sleep(50);
        manager.loadNext(page);
        await(() -> response.data.size() == 4);
        assertTrue(response.data.get(3).toString().contains("\"params\":\"a=1&p=4\""));
        assertEquals(response.data.get(3), CacheDBHelper.getInstance(context).getBody("get", url + "/data", "a=1&p=4"));

        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("b", "2"));
        Recorder other = new Recorder();
        // updateUrlParams swaps a=1 for b=2 and delivers to the new recorder; the old recorder
        // stays at four bodies.
        manager.updateUrlParams(params, other);
        await(() -> other.data.size() == 1);
        assertTrue(other.data.get(0).toString().contains("\"params\":\"b=2\""));
        assertEquals(4, response.data.size());
    }

    @Test
    public void cancelAndDestroyDropARunningLoadAndClearEmptiesTheCache() throws Exception {
        Recorder cancelled = new Recorder();
        // Both managers start a /slow load and drop it before the answer comes. After 1.5 seconds
        // and an idle looper, neither recorder has a body.
        new CacheManager(context, config("/slow", CacheConfig.STRATEGY1), cancelled).cancel();
        Recorder destroyed = new Recorder();
        new CacheManager(context, config("/slow", CacheConfig.STRATEGY1), destroyed).destroy();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.data.isEmpty() && destroyed.data.isEmpty());

        CacheDBHelper.getInstance(context).add("get", url + "/data", "a=1", "{}");
        // clear on one manager empties the whole table, not just this config's row.
        new CacheManager(context, config("/data", CacheConfig.STRATEGY4), new Recorder()).clear();
        assertTrue(CacheDBHelper.getInstance(context).getCacheAll().isEmpty());
    }

    @Test
    public void cacheUtilsThrottleDownloadsAndShareRowsWithGetRequests() throws Exception {
        // A name that has never been set is invalid. After setCacheTime it is valid, and the
        // stored value is a millisecond time no later than now. Moving cache_games in
        // gamehall_account back six minutes makes isCacheInvalid true, while isCacheInvalidByDay
        // stays false.
        assertTrue(CacheUtils.isCacheInvalid(context, "games"));
        CacheUtils.setCacheTime(context, "games");
        assertTrue(Long.parseLong(CacheUtils.getCacheTime(context, "games")) <= System.currentTimeMillis());
        assertEquals(false, CacheUtils.isCacheInvalid(context, "games"));
        assertEquals(false, CacheUtils.isCacheInvalidByDay(context, "games"));
        context.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE).edit()
                .putString("cache_games", String.valueOf(System.currentTimeMillis() - 6 * 60 * 1000L)).commit();
        assertTrue(CacheUtils.isCacheInvalid(context, "games"));
        assertEquals(false, CacheUtils.isCacheInvalidByDay(context, "games"));

        Bundle params = new Bundle();
        params.putString("a", "1");
        // saveCache with a Bundle writes the same row that a strategy 4 GET config reads for this
        // url and a=1, because both sides encode the params alike.
        CacheUtils.saveCache(context, url + "/data", params, "{\"saved\":1}");
        assertEquals("{\"saved\":1}", CacheUtils.getCache(context, url + "/data", params));
        Recorder response = new Recorder();
        new CacheManager(context, config("/data", CacheConfig.STRATEGY4), response);
        assertEquals(List.of("{\"saved\":1}"), response.data);
    }

    @Test
    public void cacheDBHelperReadsAndWritesRows() throws Exception {
        CacheDBHelper db = CacheDBHelper.getInstance(context);
        long before = System.currentTimeMillis();
        // Rows are keyed by type, url and params together. The same url and params under post
        // finds nothing, so getBody returns "". After delAll, getCache returns null.
        db.add("get", "u", "x=1", "{\"n\":1}");
        db.add("post", "u", "x=2", "{\"n\":2}");
        assertEquals("{\"n\":1}", db.getBody("get", "u", "x=1"));
        assertEquals("", db.getBody("post", "u", "x=1"));
        assertEquals(2, db.getBodyJson("post", "u", "x=2").getInt("n"));
        // lastTime is taken from the clock at add time, so it falls between before and now.
        long lastTime = db.getCache("get", "u", "x=1").getLastTime();
        assertTrue(lastTime >= before && lastTime <= System.currentTimeMillis());
        assertEquals(2, db.getCacheAll().size());
        db.delAll();
        assertEquals(null, db.getCache("get", "u", "x=1"));
    }
}
