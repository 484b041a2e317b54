/*
 * Runs MyService from start to finish under Robolectric. installGame and writeCounters set up the
 * package manager and the shared preferences that the service reads. run starts the service and
 * advances the main looper one second per pass. It prints each notification posted under ids 1 to
 * 6 until the service reports it has stopped itself. MyServiceTest reuses installGame,
 * writeCounters and LAUNCHER, so changes here change its setup as well.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stands in for the game (com.tgb.devil.prison.escape.adventure), the Unity app that hosts
 * MyService and is not rebuilt here. It does the game's part and no more: installs the game's
 * package (icon and launcher activity), writes the six counters, starts the service and lets the
 * main looper run one second at a time until the service stops itself, printing each notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

	static final String GAME = "com.tgb.devil.prison.escape.adventure";
	/**
	 * The tests expect every notification's content intent to target exactly this component.
	 */
	static final ComponentName LAUNCHER = new ComponentName(GAME, GAME + ".UnityPlayerActivity");

	/**
	 * Registers an icon and a MAIN/LAUNCHER intent filter for the package. Together these let the
	 * service take its notification icon from the package and build a launch intent that resolves
	 * to LAUNCHER. Without this package, MyServiceTest shows the icon falls back to 0.
	 */
	static void installGame() {
		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = GAME;
		game.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.installPackage(game);
		packages.addActivityIfNotPresent(LAUNCHER);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(LAUNCHER, launcher);
	}

	/**
	 * The six keys are written in notification-id order, so energy maps to id 1 and the monthly
	 * counter to id 6. Energy is in milliseconds and drops 1000 per tick; the others drop 1 per
	 * tick. commit writes synchronously, so the values are in place before the service is created.
	 */
	static void writeCounters(int energy, int reminder, int health, int daily, int weekly, int monthly) {
		RuntimeEnvironment.getApplication().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE).edit()
				.putInt("TimeInMilis", energy).putInt("ReminderCallDuration", reminder)
				.putInt("healthTimer", health).putInt("dailyLeaderBoardTimer", daily)
				.putInt("weaklyLeaderBoardTimer", weekly).putInt("MonthlyLeaderBoardTimer", monthly)
				.commit();
	}

	@Test
	public void run() {
		installGame();
		// Each counter posts on the tick where it reaches zero. Reminder 0 posts at second 1,
		// health 1 at second 2, daily 2 at second 3. Energy 3000 and weekly 3 post together at
		// second 4, and monthly 4 posts at second 5.
		writeCounters(3000, 0, 1, 2, 3, 4);
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The stop check runs before each simulated second, so the loop ends on the first pass
		// after the service calls stopSelf.
		for (int second = 1; !shadowOf(service.get()).isStoppedBySelf(); second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			for (int id = 1; id <= 6; id++) {
				Notification posted = shadowOf(notifications).getNotification(id);
				if (posted != null)
					System.out.println("second " + second + ": id " + id + ", "
							+ posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
							+ posted.extras.getCharSequence(Notification.EXTRA_TEXT) + ", opens "
							+ shadowOf(posted.contentIntent).getSavedIntent().getComponent().flattenToShortString());
			}
			// Posted notifications stay readable until cancelled, so clearing them here means the
			// next pass prints only new ones.
			notifications.cancelAll();
		}
		System.out.println("service stopped itself");
	}
}
