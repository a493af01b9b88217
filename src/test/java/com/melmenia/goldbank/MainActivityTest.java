/*
 * Drives MainActivity and MainService under Robolectric against a local HttpServer, with Phone
 * starting the service and shifting the time zone so noon falls two seconds later. serve records
 * each path hit in asked; tests poll the status bar or asked, wait a further second for late
 * posts, then compare requests and notifications.
 */
package com.melmenia.goldbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebView;

import com.melmenia.goldbank.service.MainService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Vector because server handler threads append while the test thread reads.
	 */
	private final List<String> asked = new Vector<>();
	private HttpServer server;

	/** Answers status and body at path on 127.0.0.1, noting each request; returns the URL. */
	private String serve(String path, int status, String body) {
		server.createContext(path, exchange -> {
			asked.add(path);
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which serve reads back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void launchShowsTheWebViewAndStartsTheService() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(activity.findViewById(R.id.webView) instanceof WebView);
		assertEquals(MainService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void postsTheServersNotificationAtNoon() throws Exception {
		Phone.start(serve("/notification.php", 200, "{\"notify_id\":7,\"notify_ticker\":\"Gold up\","
				+ "\"notify_title\":\"Gold\",\"notify_content\":\"1 oz = 2000\"}"), 2).startCommand(0, 2);
		// Polls up to 100 times at 100 ms, ten seconds at most, for the first post; the extra
		// second after it lets any repeat request or post show up.
		for (int i = 0; i < 100 && Phone.statusBar().isEmpty(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		assertEquals(List.of("/notification.php"), asked);
		assertEquals(List.of("7 | Gold up | Gold | 1 oz = 2000 | " + MainActivity.class.getName()), Phone.statusBar());
		// Flags must be exactly auto-cancel, so a tap dismisses it.
		assertEquals(Notification.FLAG_AUTO_CANCEL, shadowOf(RuntimeEnvironment.getApplication()
				.getSystemService(NotificationManager.class)).getNotification(7).flags);
	}

	@Test
	public void postsNothingForAnErrorOrNotifyIdZero() throws Exception {
		// Covers an error status, a body that is not JSON and a notify_id of 0; each must be
		// fetched once yet post nothing.
		Phone.start(serve("/missing", 404, "{\"notify_id\":1}"), 2);
		Phone.start(serve("/broken", 200, "<html>"), 2);
		Phone.start(serve("/zero", 200, "{\"notify_id\":0,\"notify_ticker\":\"t\",\"notify_title\":\"t\",\"notify_content\":\"c\"}"), 2);
		for (int i = 0; i < 100 && asked.size() < 3; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		assertEquals(3, asked.size());
		assertEquals(List.of(), Phone.statusBar());
	}

	@Test
	public void delayEndsOnTheNextNoonBeforeAndAfterIt() {
		// Noon one hour ahead, and 73815 s ahead, a local time of 15:29:45, so today's noon has
		// passed.
		for (int seconds : new int[] {3600, 73815}) {
			long noon = Phone.noonIn(seconds);
			// Whole seconds, since noonIn returns a whole-second instant; before and after bracket
			// the call in case a second ticks over.
			long before = System.currentTimeMillis() / 1000 * 1000;
			int delay = new MainService().getDelayTime();
			long after = System.currentTimeMillis() / 1000 * 1000;
			assertTrue(before + delay == noon || after + delay == noon);
		}
	}
}
