/*
 * Tests MyService under Robolectric, where its one-second ticks run on the main looper. Each test
 * seeds the six counters in the TimeToNotify preferences, starts a service through start, then
 * alternates tick with reads. stored returns the counters in notification-id order, and postedIds
 * returns the ids posted since the last call and clears them. StopService and isServiceActive are
 * static, so tests that depend on them set them explicitly.
 */
package com.melviren.fuelPushManager;

import static com.melviren.fuelPushManager.GameHostExample.installGame;
import static com.melviren.fuelPushManager.GameHostExample.writeCounters;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	final SharedPreferences timeToNotify = RuntimeEnvironment.getApplication().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

	/**
	 * create followed by startCommand mirrors a host that creates the service and then starts it
	 * once.
	 */
	ServiceController<MyService> start() {
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1);
	}

	/**
	 * One second is the service's tick period: the first test shows nothing changes at 999 ms and
	 * every counter moves at 1000 ms.
	 */
	void tick() {
		looper.idleFor(Duration.ofSeconds(1));
	}

	List<Integer> stored() {
		List<Integer> values = new ArrayList<>();
		for (String key : new String[] {"TimeInMilis", "ReminderCallDuration", "healthTimer",
				"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"})
			values.add(timeToNotify.getInt(key, 12345));
		return values;
	}

	List<Integer> postedIds() {
		List<Integer> ids = new ArrayList<>();
		for (int id = 1; id <= 6; id++)
			if (shadowOf(notifications).getNotification(id) != null) ids.add(id);
		// Cancelling after the read makes each call report only notifications posted since the
		// previous call.
		notifications.cancelAll();
		return ids;
	}

	@Test
	public void startIsDeclaredResetsFlagsAndTicksAfterOneSecond() throws Exception {
		ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), MyService.class);
		assertEquals("com.melviren.fuelPushManager", name.getPackageName());
		// getServiceInfo throws NameNotFoundException if the manifest does not declare the
		// service, which fails the test.
		RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(name, 0);
		writeCounters(5000, 5, 5, 5, 5, 5);
		MyService.StopService = true;
		MyService.isServiceActive = true;
		ServiceController<MyService> service = start();
		assertFalse(MyService.StopService);
		assertFalse(MyService.isServiceActive);
		// A repeated start command must also return START_STICKY.
		assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2));
		looper.idleFor(Duration.ofMillis(999));
		assertEquals(Arrays.asList(5000, 5, 5, 5, 5, 5), stored());
		looper.idleFor(Duration.ofMillis(1));
		assertEquals(Arrays.asList(4000, 4, 4, 4, 4, 4), stored());
	}

	@Test
	public void countdownIsStoredEverySecondAndANewInstanceResumesFromIt() {
		writeCounters(5000, 10, 20, 30, 40, 50);
		ServiceController<MyService> first = start();
		tick();
		assertEquals(Arrays.asList(4000, 9, 19, 29, 39, 49), stored());
		tick();
		assertEquals(Arrays.asList(3000, 8, 18, 28, 38, 48), stored());
		// The first instance is halted so only the new instance ticks. Its first decrement, from
		// 3000 to 2000 and 8 to 7, proves it resumed from the stored values rather than from its
		// own start state.
		first.get().stopTimer();
		start();
		tick();
		assertEquals(Arrays.asList(2000, 7, 17, 27, 37, 47), stored());
	}

	@Test
	public void eachCounterPostsItsOwnNotificationOnceInItsWindow() {
		installGame();
		writeCounters(3000, 0, 1, 2, 3, 4);
		start();
		String[][] expected = {
			{"Energy is Full", "Your Energy is now Full!!\nCome back and continue your escape quest."},
			{"Come Back!", "The word about your escape is spreading. Come and continue your escape quest."},
			{"Your purchase is complete", "Your purchase is complete"},
			{"Your upgrade is complete", "Your upgrade is complete"},
			{"Weekly competition has ended", "Click to Claim Your Rewards"},
			{"Monthly competition has ended", "Click to Claim Your Rewards"}};
		List<List<Integer>> perTick = new ArrayList<>();
		for (int second = 1; second <= 6; second++) {
			tick();
			for (int id = 1; id <= 6; id++) {
				Notification posted = shadowOf(notifications).getNotification(id);
				if (posted == null) continue;
				assertEquals(expected[id - 1][0], posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
				assertEquals(expected[id - 1][1], posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
				assertEquals(android.R.drawable.sym_def_app_icon, posted.icon);
				assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags & Notification.FLAG_AUTO_CANCEL);
				assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, posted.defaults);
				assertEquals(GameHostExample.LAUNCHER, shadowOf(posted.contentIntent).getSavedIntent().getComponent());
				// The request code equals the notification id, so each pending intent stays
				// distinct.
				assertEquals(id, shadowOf(posted.contentIntent).getRequestCode());
			}
			perTick.add(postedIds());
		}
		// Trace with counters 3000, 0, 1, 2, 3, 4. Ids 2, 3 and 4 reach zero on ticks 1 to 3.
		// Energy (3000 ms) and weekly (3) both reach zero on tick 4. Monthly reaches zero on tick
		// 5, and nothing is left for tick 6.
		assertEquals(Arrays.asList(Arrays.asList(2), Arrays.asList(3), Arrays.asList(4), Arrays.asList(1, 5),
				Arrays.asList(6), Arrays.asList()), perTick);
	}

	@Test
	public void withoutTheGamePackageTheIconFallsBackToItsAppIconDrawable() {
		writeCounters(0, 5, 5, 5, 5, 5);
		start();
		tick();
		// This package has no drawable app_icon, so the fallback finds none and still posts.
		assertEquals(0, shadowOf(notifications).getNotification(1).icon);
	}

	@Test
	public void stopsItselfOnceEveryCounterIsPastItsWindow() {
		installGame();
		// Only energy is still in its window, so it posts on tick 1. On tick 2 every counter is
		// past its window.
		writeCounters(0, -1, -1, -1, -1, -1);
		ServiceController<MyService> service = start();
		tick();
		assertEquals(Arrays.asList(1), postedIds());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		tick();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Once the service has stopped, nothing remains scheduled on the main looper.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
		assertEquals(Arrays.asList(), postedIds());
	}

	@Test
	public void stopRequestClearsTheCountersAndStopsAtTheNextTick() {
		installGame();
		writeCounters(5000, 0, 5, 5, 5, 5);
		ServiceController<MyService> service = start();
		tick();
		assertTrue(MyService.isServiceActive);
		assertEquals(Arrays.asList(2), postedIds());
		MyService.StopService = true;
		tick();
		// A stop request overwrites all six counters with -1 rather than removing them.
		assertEquals(Arrays.asList(-1, -1, -1, -1, -1, -1), stored());
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
		assertEquals(Arrays.asList(), postedIds());
		// Neither cleared nor missing counters post anything when the service starts again.
		ServiceController<MyService> again = start();
		tick();
		timeToNotify.edit().clear().commit();
		ServiceController<MyService> fresh = start();
		tick();
		assertEquals(Arrays.asList(), postedIds());
		assertTrue(shadowOf(again.get()).isStoppedBySelf() && shadowOf(fresh.get()).isStoppedBySelf());
	}
}
