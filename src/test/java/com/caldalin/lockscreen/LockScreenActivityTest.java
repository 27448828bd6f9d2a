/*
 * Robolectric tests that drive the lock screen activity through its real views and broadcasts.
 * start keeps the controller so a test can stop the activity later. send runs the main looper so
 * receivers have fired before the assertions. The touch helpers feed synthetic events straight to
 * views. addLauncher fills the shadow package manager with camera launchers for the camera path to
 * choose from.
 */
package com.caldalin.lockscreen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenActivityTest {
	private ActivityController<LockScreenActivity> controller;

	/**
	 * setup creates, starts, resumes and shows the activity, so each test begins with the lock
	 * screen fully displayed.
	 */
	private LockScreenActivity start() {
		controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
		return controller.get();
	}

	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Without idling, the broadcast would still be queued on the main looper and no receiver
		// would have run yet.
		shadowOf(getMainLooper()).idle();
	}

	private static String text(LockScreenActivity activity, int id) {
		return ((TextView) activity.slidingPanel.findViewById(id)).getText().toString();
	}

	/**
	 * Compares an ImageView's drawable, or any other view's background, pixel by pixel with the
	 * decoded resource. A drawable that is not a bitmap fails the cast instead of returning false.
	 */
	private static boolean shows(LockScreenActivity activity, View view, int drawable) {
		BitmapDrawable shown = (BitmapDrawable) (view instanceof ImageView
				? ((ImageView) view).getDrawable() : view.getBackground());
		return shown.getBitmap().sameAs(BitmapFactory.decodeResource(activity.getResources(), drawable));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	private static void dragCameraUp(LockScreenActivity activity, float by) {
		// Starts 5 px in and 400 px down on the camera button and moves straight up. Moving by 810
		// ends at y = -410.
		drag(activity.slidingPanel.findViewById(R.id.lock_screen_camera_button), 5, 400, 5, 400 - by);
	}

	private static void addLauncher(String activityName, int appFlags) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// The package is the class name up to its last dot, so com.android.camera.CameraLauncher
		// gives com.android.camera. appFlags lets a test mark the app as a system app.
		info.activityInfo.packageName = activityName.substring(0, activityName.lastIndexOf('.'));
		info.activityInfo.name = activityName;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.flags = appFlags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	@Test
	public void startShowsLockViewClockAndDateOverWallpaperAndSwallowsKeys() {
		LockScreenActivity activity = start();
		assertTrue(activity.slidingPanel.isAttachedToWindow());
		assertTrue(text(activity, R.id.clock_text).contains(":"));
		assertFalse(text(activity, R.id.date).isEmpty());
		assertTrue(shows(activity, activity.slidingPanel, R.drawable.lock_bg));
		// A full back press, down then up, must not finish the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void timeBroadcastRefreshesClockUntilStopped() {
		LockScreenActivity activity = start();
		TextView clock = activity.slidingPanel.findViewById(R.id.clock_text);
		clock.setText("");
		send(new Intent(Intent.ACTION_TIME_TICK));
		assertTrue(clock.getText().toString().contains(":"));
		// After stop the time receiver is expected to be gone, so the second tick leaves the clock
		// empty.
		controller.stop();
		clock.setText("");
		send(new Intent(Intent.ACTION_TIME_TICK));
		assertEquals("", clock.getText().toString());
	}

	@Test
	public void clockFollowsHourFormatAndDateFollowsLocale() {
		TimeZone zone = TimeZone.getDefault();
		// Chooses an offset that makes the local hour 14: at 09 UTC the zone becomes GMT+5.
		// Offsets stay within GMT+14 to GMT-9.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - utcHour)));
		try {
			LockScreenActivity activity = start();
			// The 12/24 setting must take effect on each updateTimeDisplay, so hour 14 shows as
			// "14:" in 24-hour mode and as "2:" in 12-hour mode.
			Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
			activity.updateTimeDisplay();
			assertTrue(text(activity, R.id.clock_text).startsWith("14:"));
			Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
			activity.updateTimeDisplay();
			assertTrue(text(activity, R.id.clock_text).startsWith("2:"));
			assertTrue(text(activity, R.id.date).matches("\\w+day, \\w+ \\d+, \\d{4}"));
			// Under Simplified Chinese qualifiers the date should switch to the month-day-weekday
			// form. The date text is also the failure message.
			RuntimeEnvironment.setQualifiers("zh-rCN");
			activity.updateTimeDisplay();
			assertTrue(text(activity, R.id.date), text(activity, R.id.date).matches("\\d+月\\d+日星期."));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void batteryBroadcastSwitchesChargingDisplay() {
		LockScreenActivity activity = start();
		ImageView light = activity.slidingPanel.findViewById(R.id.lock_screen_charging_image);
		// Level 50 of scale 50 is 100%, and FULL also counts as charging. The test therefore
		// expects the charging light with that image, a reflection and a black panel background.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
		send(battery);
		assertEquals(View.VISIBLE, light.getVisibility());
		assertTrue(shows(activity, light, R.drawable.lockscreen_charged_08));
		assertNotNull(((ImageView) activity.slidingPanel.findViewById(R.id.reflection_image)).getDrawable());
		assertEquals(Color.BLACK, ((ColorDrawable) activity.slidingPanel.getBackground()).getColor());
		// putExtra changes the same intent, so only the status differs. Discharging hides the
		// light and brings back the wallpaper.
		send(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals(View.INVISIBLE, light.getVisibility());
		assertTrue(shows(activity, activity.slidingPanel, R.drawable.lock_bg));
	}

	@Test
	public void slideButtonUnlocksOnlyAtItsEnd() {
		LockScreenActivity activity = start();
		SlideButton button = activity.slidingPanel.findViewById(R.id.slide_button);
		// Drags along the vertical centre. Stopping at half the width must snap back to 0 and stay
		// locked, while dragging the full width unlocks.
		float y = button.getHeight() / 2f;
		drag(button, 0, y, button.getWidth() / 2f, y);
		assertEquals(0, button.getProgress());
		assertFalse(activity.isFinishing());
		drag(button, 0, y, button.getWidth(), y);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unlockBroadcastUnlocks() {
		LockScreenActivity activity = start();
		// Unlocking must finish the activity and also detach the lock view.
		send(new Intent("com.caldalin.lockscreen.unlock"));
		assertTrue(activity.isFinishing());
		assertFalse(activity.slidingPanel.isAttachedToWindow());
	}

	@Test
	public void dragPastPanelHeightStartsSystemCameraAndUnlocks() {
		// Of the two launchers, only the one flagged as a system app should start. Dragging 10 px
		// past the panel's height counts as a full drag.
		addLauncher("com.android.camera.CameraLauncher", ApplicationInfo.FLAG_SYSTEM);
		addLauncher("com.other.camera.Main", 0);
		LockScreenActivity activity = start();
		dragCameraUp(activity, activity.slidingPanel.getHeight() + 10);
		assertEquals("com.android.camera.CameraLauncher",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shortDragReturnsPanelAndCamerasAreChosenAndMayFail() {
		addLauncher("com.caldalin.camera.Camera", 0);
		addLauncher("com.other.camera.Main", 0);
		LockScreenActivity activity = start();
		// Half the height is not enough. Once the looper runs the posted work, the panel must be
		// back at top 0.
		dragCameraUp(activity, activity.slidingPanel.getHeight() / 2f);
		shadowOf(getMainLooper()).idle();
		assertEquals(0, activity.slidingPanel.getTop());
		assertFalse(activity.isFinishing());
		// With no system camera, the test expects this particular non-system launcher.
		dragCameraUp(activity, activity.slidingPanel.getHeight() + 10);
		assertEquals("com.caldalin.camera.Camera",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// checkActivities makes unresolved activity starts throw, so the camera start fails here.
		// The activity must then show the toast and still unlock.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity = start();
		dragCameraUp(activity, activity.slidingPanel.getHeight() + 10);
		assertEquals("Camera is not ready", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playingTrackReplacesDateLineUntilMusicStops() {
		Intent playing = new Intent("com.android.music.playstatechanged")
				.putExtra("playing", true).putExtra("track", "Song");
		// Sent as sticky before start, so the activity can only see it by reading the last sticky
		// broadcast as it starts.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(playing);
		LockScreenActivity activity = start();
		assertEquals("Song", text(activity, R.id.date));
		send(new Intent(playing).putExtra("playing", false));
		assertNotEquals("Song", text(activity, R.id.date));
		// After stop, registed must be false, and a later playing broadcast must not turn the
		// static showMusicInfo flag back on.
		controller.stop();
		MusicController music = activity.slidingPanel.findViewById(R.id.title_music_player);
		assertFalse(music.registed);
		send(playing);
		assertFalse(LockScreenActivity.showMusicInfo);
	}
}
