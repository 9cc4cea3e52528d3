/*
 * Tests the notification schedule. UPDATENOTIFICATIONFILE writes the schedule to
 * NotificationCfg.txt and starts NotificationService, and the service posts entries while the app
 * is in the background. Time is controlled by shifting the default time zone to a local 8:00:10 on
 * the 8th and by advancing the main looper. scheduled reads the service's private queue by
 * reflection to get each entry's next time.
 */
package com.jallevio.sdk;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dorveno.fenshuajiang.gw9e.GameClientActivity;
import com.jallevio.shellclient.NotificationService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {
	/**
	 * Captured before a test shifts the default zone; restoreZone puts it back after each test.
	 */
	final TimeZone zone = TimeZone.getDefault();
	Calendar today;

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	// the service reads the wall clock: a time zone in which it is now 8:00:10 on the 8th
	void nowIsEightOnTheEighth() {
		// The offset is the gap between a UTC calendar moved to the 8th at 8:00:10 and the real
		// now. If now is 15:00:00 UTC on the 20th, the gap is minus 12 days 6:59:50, and local
		// time in the new zone reads 8:00:10 on the 8th.
		Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long now = target.getTimeInMillis();
		target.set(Calendar.DAY_OF_MONTH, 8);
		target.set(Calendar.HOUR_OF_DAY, 8);
		target.set(Calendar.MINUTE, 0);
		target.set(Calendar.SECOND, 10);
		TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now), "Test"));
		// Read after the zone change, so its fields are in the shifted local time.
		today = Calendar.getInstance();
	}

	// "MM-FF-WW-HH-mm" for today, FF the day of the week, WW the week of the month
	String today(String hour) {
		// For month 3, day of week 6 and week 2 of the month, today("08-00") gives
		// "03-06-02-08-00".
		return String.format("%02d-%02d-%02d-%s", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_WEEK), today.get(Calendar.WEEK_OF_MONTH), hour);
	}

	static String entry(int id, int type, String time) {
		// In these tests, type 1 entries carry a time pattern and type 2 entries a count of
		// minutes.
		return "{\"id\":" + id + ",\"title\":\"Title" + id + "\",\"context\":\"Text" + id + "\",\"iconName\":\"icon\",\"type\":" + type + ",\"time\":\"" + time + "\"}";
	}

	NotificationService service(String... entries) {
		// The command writes the file first; the service is then built directly rather than from
		// the started intent.
		command(UPDATENOTIFICATIONFILE, "{\"notification\":[" + String.join(",", entries) + "]}");
		return Robolectric.buildService(NotificationService.class).create().get();
	}

	void appInBackground(boolean background) {
		// Makes this app the only running process, at background or foreground importance, which
		// decides whether the service posts in these tests.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, null);
		info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(info));
	}

	static void minutesPass(int minutes) {
		// Advances the main looper's clock, running every delayed message that falls due within
		// the span.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	Notification posted(int id) {
		return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	// the service's schedule: entry id to its next time
	static Map<Integer, Calendar> scheduled(NotificationService service) throws Exception {
		// Each queue element is read by reflection for its id and nextNotiTime fields, and the
		// result is keyed by id.
		Field queue = NotificationService.class.getDeclaredField("m_notiQueue");
		queue.setAccessible(true);
		Map<Integer, Calendar> times = new HashMap<Integer, Calendar>();
		for (Object entry : (Iterable<?>) queue.get(service)) {
			Field id = entry.getClass().getDeclaredField("id"), time = entry.getClass().getDeclaredField("nextNotiTime");
			times.put(id.getInt(entry), (Calendar) time.get(entry));
		}
		return times;
	}

	@Test
	public void updateNotificationFileWritesTheScheduleAndStartsTheService() throws Exception {
		String schedule = "{\"notification\":[" + entry(1, 2, "5") + "]}";
		command(UPDATENOTIFICATIONFILE, schedule);
		try (FileInputStream in = game.openFileInput("NotificationCfg.txt")) {
			assertEquals(schedule, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
		assertEquals(NotificationService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void oneTimeEntriesPostAtTheirMinuteFromEight() throws Exception {
		nowIsEightOnTheEighth();
		// Entry 1 is due at 8:00 today, entry 2 at 7:30 today, which has already passed, and entry
		// 3 at 10:00 on a June pattern. After one minute, entries 1 and 2 are posted, and one-time
		// entry 1 leaves the queue.
		NotificationService service = service(entry(1, 1, today("08-00")), entry(2, 1, today("07-30")), entry(3, 1, "06-02-02-10-00"));
		assertEquals(Calendar.JUNE, scheduled(service).get(3).get(Calendar.MONTH));
		appInBackground(true);
		minutesPass(1);
		Notification first = posted(1);
		assertEquals("Title1", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text1", first.extras.getString(Notification.EXTRA_TEXT));
		// The notification's content intent opens GameClientActivity.
		assertEquals(GameClientActivity.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNotNull(posted(2));
		assertFalse(scheduled(service).containsKey(1));
	}

	@Test
	public void repeatingEntriesComeBackAWeekOrAMonthLater() throws Exception {
		nowIsEightOnTheEighth();
		// A 9 written over the first digit of a field marks a repeat: "03-06-02-08-00" becomes
		// weekly "03-06-92-08-00" and monthly "93-06-02-08-00".
		String weekly = today("08-00").substring(0, 6) + "9" + today("08-00").substring(7);
		String monthly = "9" + today("08-00").substring(1);
		NotificationService service = service(entry(4, 1, weekly), entry(5, 1, monthly));
		appInBackground(true);
		minutesPass(1);
		assertNotNull(posted(4));
		assertNotNull(posted(5));
		Calendar nextWeek = scheduled(service).get(4);
		// The weekly entry comes back 7 days later, on the 15th. The monthly one keeps its
		// weekday, week of the month and 8 o'clock in the next month, and % 12 takes December to
		// January.
		assertEquals(15, nextWeek.get(Calendar.DAY_OF_MONTH));
		assertEquals(today.get(Calendar.MONTH), nextWeek.get(Calendar.MONTH));
		Calendar nextMonth = scheduled(service).get(5);
		assertEquals((today.get(Calendar.MONTH) + 1) % 12, nextMonth.get(Calendar.MONTH));
		assertEquals(today.get(Calendar.DAY_OF_WEEK), nextMonth.get(Calendar.DAY_OF_WEEK));
		assertEquals(today.get(Calendar.WEEK_OF_MONTH), nextMonth.get(Calendar.WEEK_OF_MONTH));
		assertEquals(8, nextMonth.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void offlineEntriesPostAfterTheirMinutesInTheBackground() {
		nowIsEightOnTheEighth();
		// Entry 6 is type 2 with "5". With the app in the background from the start, nothing is
		// posted after five minutes, and the notification appears in the sixth.
		service(entry(6, 2, "5"));
		appInBackground(true);
		minutesPass(1);
		minutesPass(4);
		assertNull(posted(6));
		minutesPass(1);
		assertEquals("Title6", posted(6).extras.getString(Notification.EXTRA_TITLE));

		((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Foreground time breaks the count: one background minute between foreground spells,
		// followed by ten foreground minutes, never posts entry 6 again.
		appInBackground(false);
		minutesPass(1);
		appInBackground(true);
		minutesPass(1);
		appInBackground(false);
		minutesPass(10);
		assertNull(posted(6));
	}
}
