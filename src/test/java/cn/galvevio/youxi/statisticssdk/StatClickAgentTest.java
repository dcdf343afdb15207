/*
 * Runs StatClickAgent under Robolectric and uploads to a local StatsServer. That server is built
 * with the SDK's DES key and records the lines it can read. The system proxy properties and a
 * cmwap APN on the active network route uploads to it. The tests check that login and game-enter
 * logs reach the server and their files are then deleted. They check that event and error logs
 * begin with exactly one device line. They also check that an offline device, a wrong key, no
 * listener or a 500 answer all leave the log file in place.
 */
package cn.galvevio.youxi.statisticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.galvevio.youxi.util.EncryptUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class StatClickAgentTest {
	/**
	 * Static and shared by all tests; aRefusedOrFailedUploadKeepsTheLog stops it and puts a new
	 * one on the same port at its end.
	 */
	private static StatsServer server;
	private Context context;
	private ConnectivityManager connectivity;

	/** Uploads go through CustomerHttpClient's APN proxy support to the stats stand-in, never to stats.example. */
	@BeforeClass
	public static void startStatsServer() throws Exception {
		// Port 0 lets the server take a free port, and the proxy properties below are pointed at
		// that port.
		server = new StatsServer(0, EncryptUtil.getDESKey());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric resets its shadows between tests, so the APN name is set again before each
		// one.
		shadowOf(connectivity.getActiveNetworkInfo()).setExtraInfo("cmwap");
	}

	@Test
	public void onLoginSuccessUploadsTheLogAndDeletesIt() throws Exception {
		StatClickAgent.onLoginSuccess(context, "login-uid", "ch1");
		// The login log file is named loginsuccess; its uploaded line starts with loginsuccess|
		// and ends with the uid.
		awaitUploaded("loginsuccess|", "|login-uid", "loginsuccess");
	}

	@Test
	public void postGameEnterLogUploadsTheLogAndDeletesIt() throws Exception {
		StatClickAgent.postGameEnterLog(context, "enter-uid", "ch1");
		awaitUploaded("enter|", "|enter-uid", "enter");
	}

	/**
	 * Waits first for a matching uploaded line, then for both the plain and the .gz file to
	 * disappear. It then requires that a device line carrying channel ch1 and the package
	 * org.pelmenix.game was uploaded too.
	 */
	private void awaitUploaded(String prefix, String suffix, String logName) throws Exception {
		await(() -> server.getLines().stream().anyMatch(l -> l.startsWith(prefix) && l.endsWith(suffix)));
		await(() -> !new File(StatClickAgent.getLogPath(context), logName).exists()
				&& !new File(StatClickAgent.getLogPath(context), logName + ".gz").exists());
		assertTrue(server.getLines().stream().anyMatch(l -> l.startsWith("device|") && l.contains("|1|1.0|ch1|org.pelmenix.game|")));
	}

	@Test
	public void onEventWritesTheDeviceLineOnceThenJoinedValues() throws Exception {
		StatClickAgent.onEvent(context, values("click", "", "7"), "ch1");
		StatClickAgent.onEvent(context, values("open", "x"), "ch1");
		// Event logs sit in a file named by StatUtils.md5Hex("log"). The values are joined with |
		// in insertion order, and an empty value leaves an empty field, as in click||7.
		assertEquals(List.of("click||7", "open|x"), logLines(StatUtils.md5Hex("log")));
	}

	@Test
	public void onErrorWritesTheDeviceLineOnceThenJoinedValues() throws Exception {
		StatClickAgent.onError(context, values("crash", "npe"), "ch1");
		StatClickAgent.onError(context, values("crash", "oom"), "ch1");
		// Error logs use md5Hex("error") and the same layout; identical first values still give
		// one line per call.
		assertEquals(List.of("crash|npe", "crash|oom"), logLines(StatUtils.md5Hex("error")));
	}

	@Test
	public void aDeviceWithNoIdGetsARandomImei() throws Exception {
		// With a null Wi-Fi MAC, the device line's second field must still hold an id, and the
		// test checks that it is 36 characters long.
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress(null);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
		StatClickAgent.onEvent(context, values("click"), "ch1");
		String device = Files.readAllLines(new File(StatClickAgent.getLogPath(context), StatUtils.md5Hex("log")).toPath()).get(0);
		assertEquals(36, device.split("\\|")[1].length());
	}

	/** The file's lines after its one leading device line. */
	private List<String> logLines(String logName) throws Exception {
		// Requires exactly one device line, as the first line, and returns the remaining lines.
		List<String> lines = Files.readAllLines(new File(StatClickAgent.getLogPath(context), logName).toPath());
		assertTrue(lines.get(0).startsWith("device|"));
		assertFalse(lines.subList(1, lines.size()).stream().anyMatch(l -> l.startsWith("device|")));
		return lines.subList(1, lines.size());
	}

	@Test
	public void withoutNetworkNothingIsWrittenOrSent() throws Exception {
		// Marks the mobile network disconnected, so the agent sees no usable connection.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		int requests = server.getRequests();
		StatClickAgent.onLoginSuccess(context, "offline-uid", "ch1");
		StatClickAgent.postGameEnterLog(context, "offline-uid", "ch1");
		// Gives any background work half a second. Neither log file may appear, and the server's
		// request count must stay where it was.
		Thread.sleep(500);
		assertFalse(new File(StatClickAgent.getLogPath(context), "loginsuccess").exists());
		assertFalse(new File(StatClickAgent.getLogPath(context), "enter").exists());
		assertEquals(requests, server.getRequests());
	}

	@Test
	public void aRefusedOrFailedUploadKeepsTheLog() throws Exception {
		int port = server.getPort();
		// A server with a different key takes over the port. The upload arrives and is counted,
		// but yields no readable lines.
		server.stop();
		StatsServer wrongKey = new StatsServer(port, "otherkey".getBytes());
		try {
			// run() is called directly, so the upload happens on the test thread and can be
			// checked right after it.
			new LoginLogTask(context, "ch1", "refused-uid").run();
			assertEquals(1, wrongKey.getRequests());
			assertTrue(wrongKey.getLines().isEmpty());
			assertTrue(new File(StatClickAgent.getLogPath(context), "loginsuccess").exists());
		} finally {
			wrongKey.stop();
		}
		// Nothing listens on the port any more, so the connection fails and the enter log stays.
		new EnterLogTask(context, "ch1", "unanswered-uid").run();
		assertTrue(new File(StatClickAgent.getLogPath(context), "enter").exists());
		// Non-200 answers keep the log and give their pooled connection back, so each later upload is sent.
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		AtomicInteger answered = new AtomicInteger();
		// Answers every request with 500 and a five-byte body, and counts how many requests came
		// in.
		failing.createContext("/", exchange -> {
			answered.incrementAndGet();
			exchange.sendResponseHeaders(500, 5);
			exchange.getResponseBody().write("error".getBytes());
			exchange.close();
		});
		failing.start();
		try {
			for (int i = 0; i < 3; i++) {
				new EnterLogTask(context, "ch1", "failing-uid").run();
			}
			// All three runs reached the server, and the log still exists after them.
			assertEquals(3, answered.get());
			assertTrue(new File(StatClickAgent.getLogPath(context), "enter").exists());
		} finally {
			failing.stop(0);
		}
		// Puts back a server with the SDK key on the same port, which the proxy properties still
		// name, so later tests upload as before.
		server = new StatsServer(port, EncryptUtil.getDESKey());
	}

	/**
	 * The keys k0, k1 and so on keep insertion order in the LinkedHashMap, and the joined log
	 * lines depend on that order.
	 */
	private static LinkedHashMap<String, String> values(String... values) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < values.length; i++) {
			map.put("k" + i, values[i]);
		}
		return map;
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds. It then asserts once more, so a timeout
	 * fails on the condition's last value.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
