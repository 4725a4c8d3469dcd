/*
 * Tests GreenDaemon under Robolectric, with the PostingWebView shadow recording what Main loads.
 * One run of the daemon that Main starts must post a single notification built from new chat notes
 * and record what it has seen. A second run with nothing new must change nothing. Tapping the
 * notification must open that chat in Main. Further tests cover the alarm interval, starting after
 * boot, releasing the wake lock when a start is refused, and which listener callback a GetSU
 * answer reaches.
 */
package cat.greensmartnet;

import static cat.greensmartnet.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import cat.greensmartnet.daemon.Alarm;
import cat.greensmartnet.daemon.GreenDaemon;
import cat.greensmartnet.webservice.SC_WebService;
import cat.greensmartnet.webservice.XatReturn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 11 and 12: GreenDaemon's notifications, started by Main, by its alarm and after boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class DaemonTest {

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Runs the GreenDaemon that Main starts, once, and lets it handle the web service's answer. */
	private static void runDaemonThatMainStarts(Intent toMain) {
		// Setting Main up starts the daemon; the test picks up the intent Main used for that
		// start.
		Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
		Intent daemon = shadowOf(main).getNextStartedService();
		// The recorded intent is replayed into a built service, so exactly the start Main made is
		// run once.
		Robolectric.buildService(GreenDaemon.class, daemon).create().startCommand(0, 1);
		AtomicBoolean asked = new AtomicBoolean();
		// The marker runs only after tasks already queued on AsyncTask's serial executor. Once it
		// sets asked, any default-executor task queued before it has finished its background work.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> asked.set(true));
		until(asked::get);
		// Idling the main looper runs the callbacks that background work posted, such as
		// onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newNotesMakeOneNotificationOfTheNewestFiveThatOpensTheirChat() throws Exception {
		signIn(ANNA, ANNA_PASSWORD);
		Intent toMain = launch();
		SC_WebService pere = new SC_WebService("www.farmservice.example", null);
		String idg = null;
		// Six notes are posted as another account. The first call passes an empty idg and opens a
		// conversation; each later call adds to it using the idg the previous answer returned.
		for (int i = 1; i <= 6; i++) {
			String answer = pere.SetItemXat("pere@greensmartnet.test", "pere1234", "", "1", i == 1 ? "" : idg, "Note " + i, false);
			idg = new XatReturn(new JSONObject(answer)).idg;
		}
		runDaemonThatMainStarts(toMain);
		Notification posted = notifications().getNotification(1);
		assertEquals("GreenSmartNet", shadowOf(posted).getContentTitle());
		// Only the five newest are listed, newest first, each followed by a newline. So note 1 is
		// left out.
		assertEquals("Note 6\nNote 5\nNote 4\nNote 3\nNote 2\n", shadowOf(posted).getContentText());
		String seen = AppSettings.get_data_act(context());
		// data_act records how far the notes were seen, and the second run below must leave it
		// unchanged.
		assertTrue(seen.length() > 0);

		runDaemonThatMainStarts(toMain);
		// assertSame shows the second run posted no new notification in slot 1.
		assertSame(posted, notifications().getNotification(1));
		assertEquals(seen, AppSettings.get_data_act(context()));

		// Sending the content intent records the activity it starts, which is then built as Main
		// to see which chat it loads.
		posted.contentIntent.send();
		Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Main chat = Robolectric.buildActivity(Main.class, tapped).setup().get();
		// The idg from the last posted note identifies the conversation the tap must open.
		assertEquals("https://www.plantportal.example/web_ws/indexapp.php?option=6&Finca=1&idg=" + idg,
				shadowOf((WebView) chat.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void daemonRepeatsEveryTwoMinutesAndStartsAfterBoot() {
		// Creating the service alone must schedule the repeating alarm.
		Robolectric.buildService(GreenDaemon.class).create();
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// 120000 ms is two minutes.
		assertEquals(120000, alarm.getIntervalMs());
		assertEquals(GreenDaemon.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Waits until the boot broadcast has led to a recorded service start.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(GreenDaemon.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aLaterNotificationOpensItsOwnChat() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		AppSettings.CreateNotification22(activity, "GreenSmartNet", "Note 1", "xat", "1", "3", "2026-12-15 10:00:00");
		AppSettings.CreateNotification22(activity, "GreenSmartNet", "Note 2", "xat", "2", "9", "2026-12-15 11:00:00");
		// The notification in slot 0 must carry the second call's id and dataact, not the first
		// call's.
		Intent opened = shadowOf(notifications().getNotification(0).contentIntent).getSavedIntent();
		assertEquals("9", opened.getStringExtra("id"));
		assertEquals("2026-12-15 11:00:00", opened.getStringExtra("dataact"));
	}

	@Test
	public void refusedStartOfTheDaemonReleasesTheWakeLock() {
		// startService throws here, as Android does when a start is not allowed.
		Context refusing = new ContextWrapper(context()) {
			@Override
			public ComponentName startService(Intent service) {
				throw new IllegalStateException("Not allowed to start service");
			}
		};
		new Alarm().onReceive(refusing, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The wake lock taken by Alarm must not stay held after the start fails.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void getsuAnswerReachesGetSU() {
		List<String> called = new ArrayList<>();
		// A dynamic proxy records the name of every listener method called, so the test sees
		// exactly which callback the asynchronous GetSU answer reaches.
		SC_WebService.SC_Listener listener = (SC_WebService.SC_Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SC_WebService.SC_Listener.class}, (proxy, method, args) -> {
					called.add(method.getName());
					return null;
				});
		new SC_WebService("www.farmservice.example", listener).GetSU(ANNA, ANNA_PASSWORD, "farms", true);
		until(() -> !called.isEmpty());
		// Exactly one call, and only to GetSU.
		assertEquals(List.of("GetSU"), called);
	}
}
