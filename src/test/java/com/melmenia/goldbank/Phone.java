package com.melmenia.goldbank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.melmenia.goldbank.service.MainService;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The app's start, with Robolectric as the host: mvn -q test -Dtest=Phone -Durl=URL (see README). */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	/** Sets the default time zone so that 12:00:00 local time comes in the given seconds; returns that instant. */
	static long noonIn(int seconds) {
		long now = System.currentTimeMillis() / 1000;
		TimeZone.setDefault(new SimpleTimeZone((int) Math.floorMod(43200 - seconds - now, 86400) * 1000, "phone"));
		return (now + seconds) * 1000;
	}

	/** Launches MainActivity and runs the service that it started, fetching from url at 12:00 in the given seconds. */
	static ServiceController<MainService> start(String url, int secondsToNoon) {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ServiceController<MainService> service = Robolectric.buildService(MainService.class,
				shadowOf(activity).getNextStartedService()).create();
		service.get().notification_url = url;
		noonIn(secondsToNoon);
		return service.startCommand(0, 1);
	}

	/** Each notification in the status bar: id, ticker, title, text and the activity that a tap opens. */
	static List<String> statusBar() {
		List<String> lines = new ArrayList<>();
		for (StatusBarNotification posted : RuntimeEnvironment.getApplication()
				.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification notification = posted.getNotification();
			lines.add(posted.getId() + " | " + notification.tickerText + " | "
					+ notification.extras.get(Notification.EXTRA_TITLE) + " | "
					+ notification.extras.get(Notification.EXTRA_TEXT) + " | "
					+ shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		return lines;
	}

	@Test
	public void run() throws Exception {
		start(System.getProperty("url"), 3);
		Thread.sleep(6000);
		List<String> lines = statusBar();
		System.out.println(lines.isEmpty() ? "Nothing was posted."
				: "Posted (id | ticker | title | text | tap opens):\n" + String.join("\n", lines));
	}
}
