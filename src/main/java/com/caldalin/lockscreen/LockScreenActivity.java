/*
 * Runs a full-screen lock screen over a draggable panel that shows a clock, the date or the
 * current music title, a charging animation with a mirrored reflection, and a music controller.
 * onCreate inflates the layout, hands it to KeyguardLock and locks. onStart and onStop pair
 * locking with unlocking and register and unregister the time, battery and music listeners.
 * updateTimeDisplay, updateBatteryState and stateChanged redraw the clock, date and charge icons
 * from new time, battery and music state. moveSlidingPanel shifts the panel upward, and
 * onDragFinished settles it: it snaps back, posts a retry, or launches the camera chosen by
 * findCameraIntent and unlocks.
 */
package com.caldalin.lockscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lock screen showing the clock, the date or music info, the charging state
 * and the music controller. Sliding the panel up past its height opens the
 * camera and unlocks.
 */
public class LockScreenActivity extends Activity implements
		SlideListener, MusicStateListener {

	private TextView timeView;
	private TextView dateView;
	private ImageView chargingImage;
	private ImageView reflectionImage;
	MusicController musicController;
	private ImageView cameraButton;
	AudioManager audioManager;
	boolean isSliding;
	float dragOffset;
	private Intent cameraIntent;
	boolean slideDone;
	private boolean isCharging = false;
	private boolean isBatteryFull = false;
	private int batteryLevel = 100;
	private SlideButton slideButton;
	ViewGroup slidingPanel;
	/**
	 * Reused buffer for getLocationInWindow. Index 1 holds the panel's top edge in window
	 * coordinates, which is 0 at rest and negative once the panel is dragged up.
	 */
	int[] panelLocation = new int[2];
	/**
	 * Created in onCreate. onStart, onStop and onUnlock all call it, so it is non-null only after
	 * onCreate has run.
	 */
	private KeyguardLock keyguardLock = null;
	private Handler handler = new Handler();
	private Runnable retryRunnable = new RetryLayoutRunnable(this);

	private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
	/**
	 * Frames picked by batteryLevel / 6. Levels 0 to 53 give indices 0 to 8, the charging frames,
	 * and levels 54 to 100 give 9 to 16, the charged frames. Index 17 repeats the last frame and
	 * is reached only by levels of 102 or more.
	 */
	int[] batteryIcons = {
	R.drawable.lockscreen_charging, R.drawable.lockscreen_charging_02,
			R.drawable.lockscreen_charging_03,
			R.drawable.lockscreen_charging_04,
			R.drawable.lockscreen_charging_05,
			R.drawable.lockscreen_charging_06,
			R.drawable.lockscreen_charging_07,
			R.drawable.lockscreen_charging_08,
			R.drawable.lockscreen_charging_09, R.drawable.lockscreen_charged,
			R.drawable.lockscreen_charged_02, R.drawable.lockscreen_charged_03,
			R.drawable.lockscreen_charged_04, R.drawable.lockscreen_charged_05,
			R.drawable.lockscreen_charged_06, R.drawable.lockscreen_charged_07,
			R.drawable.lockscreen_charged_08,
			R.drawable.lockscreen_charged_08 };

	/**
	 * Last bitmap built by createReflection, kept so the next call can recycle it before building
	 * a new one.
	 */
	Bitmap reflectionBitmap = null;

	private BroadcastReceiver timeReceiver = new TimeChangeReceiver(this);
	private BroadcastReceiver unlockReceiver = new UnlockReceiver(this);
	/**
	 * Static, so shared by every instance. stateChanged writes both fields, and updateTimeDisplay
	 * reads them to choose what dateView shows.
	 */
	public static boolean showMusicInfo;
	public static String musicInfo;

	/**
	 * All three values are replaced together, and the icons are redrawn at once.
	 */
	final void updateBatteryState(boolean isCharging, boolean isBatteryFull,
			int batteryLevel) {
		this.isCharging = isCharging;
		this.isBatteryFull = isBatteryFull;
		this.batteryLevel = batteryLevel;

		refreshBatteryIcons();
	}

	/**
	 * If the file is missing or cannot be decoded, decodeFile returns null and the bundled lock_bg
	 * resource is used.
	 */
	private void loadWallpaper() {

		Bitmap bm = BitmapFactory.decodeFile("/mnt/sdcard/caldalin/wallpaper/lockscreen_wallpaper");
		if (bm != null) {
			slidingPanel.setBackgroundDrawable(new BitmapDrawable(bm));
		} else {
			slidingPanel.setBackgroundResource(R.drawable.lock_bg);
		}
	}

	/**
	 * Used while charging so the charge animation sits on plain black instead of the wallpaper.
	 */
	private void setBlackBackground() {
		slidingPanel.setBackgroundColor(Color.BLACK);

	}

	/**
	 * Picks the camera launcher activity, preferring a system one, then one
	 * from com.caldalin, then any.
	 */
	private void findCameraIntent() {
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(launcherIntent,
				0);
		// Each of the three passes looks only at launcher activities whose class name contains
		// lowercase "camera". Within a pass a later match overwrites an earlier one, so the last
		// match wins. A later pass runs only when the earlier ones found nothing. For example,
		// with a non-system match A listed before a system match B, the first pass picks B. With
		// no match at all, cameraIntent stays null and onDragFinished launches nothing.
		for (ResolveInfo info : list) {
			if (info.activityInfo.name.contains("camera")) {
				if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
					cameraIntent = new Intent(Intent.ACTION_MAIN, null);
					cameraIntent.setClassName(info.activityInfo.packageName,
							info.activityInfo.name);
				}
			}
		}

		if (cameraIntent == null) {
			for (ResolveInfo info : list) {
				if (info.activityInfo.name.contains("camera")) {
					// This pass tests the activity class name, not the package name, for the
					// prefix.
					if (info.activityInfo.name.contains("com.caldalin")) {
						cameraIntent = new Intent(Intent.ACTION_MAIN, null);
						cameraIntent.setClassName(info.activityInfo.packageName,
								info.activityInfo.name);
					}
				}
			}
		}

		if (cameraIntent == null) {
			for (ResolveInfo info : list) {
				if (info.activityInfo.name.contains("camera")) {
					cameraIntent = new Intent(Intent.ACTION_MAIN, null);
					cameraIntent.setClassName(info.activityInfo.packageName,
							info.activityInfo.name);
				}
			}
		}
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
	 * right after registering. onStop unregisters it, so onStart and onStop must stay paired.
	 */
	private void registerBatteryReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver, filter);
	}

	private void hideBatteryIcons() {
		chargingImage.setVisibility(View.INVISIBLE);
		reflectionImage.setVisibility(View.INVISIBLE);
		loadWallpaper();
	}

	private void refreshBatteryIcons() {
		// The icons are shown only while isCharging is true. Otherwise they are hidden and the
		// wallpaper is restored.
		if (!isCharging) {
			hideBatteryIcons();
		} else {
			if (isCharging || isBatteryFull) {
				chargingImage.setVisibility(View.VISIBLE);
				reflectionImage.setVisibility(View.VISIBLE);
				// For example, level 50 gives index 8, the ninth charging frame, and level 54
				// gives 9, the first charged frame.
				int aniIndex = batteryLevel / 6;
				chargingImage.setImageResource(batteryIcons[aniIndex]);
				// createReflection reads chargingImage's current drawable, so the new frame has to
				// be set on the line above first.
				reflectionImage.setImageBitmap(createReflection());
				setBlackBackground();
			} else {
				hideBatteryIcons();
			}
		}
	}

	final void updateTimeDisplay() {
		final boolean mIs24HourFormat = DateFormat.is24HourFormat(this);
		final String hourPattern = (mIs24HourFormat) ? getString(R.string.default_24H)
				: "hh:mm";
		final String mDateFormat = getString(R.string.default_date_format);

		// The patterns are applied with the fixed PRC locale, whatever the device locale is.
		SimpleDateFormat sdfhour = new SimpleDateFormat(hourPattern,
				Locale.PRC);
		SimpleDateFormat dateFormat = new SimpleDateFormat(mDateFormat,
				Locale.PRC);
		Date now = new Date(System.currentTimeMillis());

		String hourFormat = sdfhour.format(now);
		String nowFormat;
		// Outside CN and TW locales, the date is the platform's full date format. There, the date
		// is the resource pattern followed by the weekday name.
		if (!"CN".equals(getResources().getConfiguration().locale.getCountry())
				&& !"TW".equals(getResources().getConfiguration().locale
						.getCountry())) {
			nowFormat = java.text.DateFormat.getDateInstance(
					java.text.DateFormat.FULL).format(now);
		} else {
			String mWeek = DateUtils.formatDateTime(this,
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);
			nowFormat = dateFormat.format(now) + mWeek;
		}

		Drawable d = getResources().getDrawable(R.drawable.lockscreen_colon);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Drops a leading zero, so "09:05" becomes "9:05" and the colon moves from index 2 to
		// index 1.
		if (hourFormat.startsWith("0")) {
			hourFormat = hourFormat.substring(1);
		}
		SpannableString onlyHour = new SpannableString(hourFormat);

		// The colon is drawn as an image
		onlyHour.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE),
				hourFormat.indexOf(":"),
				hourFormat.indexOf(":") + 1,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		timeView.setText(onlyHour);

		// While music info is active, dateView shows the track text instead of the date.
		if (showMusicInfo) {
			dateView.setText(musicInfo);
		} else {
			dateView.setText(nowFormat);
		}
	}

	private void registerTimeReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
		registerReceiver(timeReceiver, intentFilter);
		// Draws the clock straight away, because ACTION_TIME_TICK only arrives at minute
		// boundaries.
		updateTimeDisplay();
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, unlike the time and battery receivers,
	 * which follow onStart and onStop.
	 */
	private void registerUnlockReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.caldalin.lockscreen.unlock");
		registerReceiver(unlockReceiver, intentFilter);
	}

	@SuppressWarnings("deprecation")
	void moveSlidingPanel(float value) {
		// Moves only if the new top stays at or above 0, so the panel can go up but not below its
		// resting place. With the top at -50, value 30 moves it to -20, while value 60 would reach
		// 10 and is ignored.
		slidingPanel.getLocationInWindow(panelLocation);
		if (panelLocation[1] + value > 0) {
			return;
		}
		slidingPanel.offsetTopAndBottom((int) value);
		slidingPanel.invalidate();
	}

	/**
	 * The outcome depends on the panel's top. At 0 or below it, the panel snaps back to rest.
	 * Beyond its full height, the camera opens and the screen unlocks. Anywhere in between,
	 * retryRunnable is posted. With a height of 800, a top of -850 opens the camera and a top of
	 * -400 posts the retry.
	 */
	void onDragFinished(boolean done) {
		slideDone = done;
		slidingPanel.getLocationInWindow(panelLocation);
		if (panelLocation[1] >= 0) {
			slidingPanel.layout(0, 0, slidingPanel.getMeasuredWidth(),
					slidingPanel.getMeasuredHeight());
			isSliding = false;
		} else if (panelLocation[1] < -slidingPanel.getHeight()) {
			// Slid past the top: open the camera and unlock
			slidingPanel.layout(0, -slidingPanel.getMeasuredHeight(),
					slidingPanel.getMeasuredWidth(), 0);
			try {
				if (null != cameraIntent) {
					cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(cameraIntent);
				}
			} catch (Exception e) {
				Toast.makeText(this, "Camera is not ready", Toast.LENGTH_LONG)
						.show();
			} finally {
				// Runs in finally, so unlocking happens even when no camera was found or the
				// launch threw.
				onUnlock();
			}
			isSliding = false;
		} else {
			handler.post(retryRunnable);
		}
	}

	/**
	 * True always shows the date. False toggles between date and controller, and registers the
	 * listener and requests a refresh only when the controller becomes visible.
	 */
	private void updateMusicView(final boolean isShowDateView) {

		if (isShowDateView) {
			musicController.setVisibility(View.GONE);
			dateView.setVisibility(View.VISIBLE);
			return;
		}

		if(musicController.getVisibility() == View.GONE){
			musicController.setVisibility(View.VISIBLE);
			dateView.setVisibility(View.GONE);
			musicController.registMusicStateListener();
			musicController.setMusicStateListener(this);
			musicController.requestRefreshStatus();
		}else{
			musicController.setVisibility(View.GONE);
			dateView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Treats only the soft-right and call keys as media keys.
	 */
	final boolean isMediaKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_SOFT_RIGHT
				|| keyCode == KeyEvent.KEYCODE_CALL;
	}

	@Override
	public void onUnlock() {
		// Releases the keyguard before finishing, so the screen is unlocked when the activity
		// closes.
		keyguardLock.unlock();
		finish();
	}

	@Override
	public void onSlideCancelled() {
	}

	/**
	 * Builds a faded, upside-down copy of the lower half of the current charge frame. The previous
	 * reflection is recycled first. Requires chargingImage to hold a BitmapDrawable.
	 */
	public Bitmap createReflection() {
		if (reflectionBitmap != null) {
			reflectionBitmap.recycle();
			reflectionBitmap = null;
		}
		Bitmap r = null;
		BitmapDrawable bd = (BitmapDrawable) chargingImage.getDrawable();
		// Crops off the last row. A 100x61 frame becomes 100x60, which gives a 100x30 reflection.
		Bitmap originalImage = Bitmap.createBitmap(bd.getBitmap(), 0, 0, bd
				.getBitmap().getWidth(), bd.getBitmap().getHeight() - 1);
		if (originalImage != null && !originalImage.isRecycled()) {
			int width = originalImage.getWidth();
			int height = originalImage.getHeight();
			Matrix matrix = new Matrix();
			// With the vertical flip, rows height/2 to height are copied bottom-up into a bitmap
			// half the source height.
			matrix.preScale(1, -1);
			r = Bitmap.createBitmap(originalImage, 0, height / 2, width,
					height / 2, matrix, false);
			Canvas canvas = new Canvas(r);

			Paint paint = new Paint();
			// DST_IN keeps the reflection's pixels scaled by the gradient's alpha. Opacity starts
			// at 0x44 at the top and fades to 0 by height/3, and CLAMP keeps the rest fully
			// transparent. For a 60-row source, rows 20 to 29 of the reflection are clear.
			paint.setShader(new LinearGradient(0, 0, 0, height / 3,
					0x44FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, 0, width, height / 2, paint);
			// Skips recycling when createBitmap handed back the drawable's own bitmap, which is
			// still on screen.
			if (originalImage != bd.getBitmap()) {
				originalImage.recycle();
			}

			reflectionBitmap = r;
		}

		return reflectionBitmap;
	}

	/**
	 * Looks up StatusBarManager.collapse by reflection on the "statusbar" service. Any failure is
	 * only printed.
	 */
	public void collapseStatusBar() {
		try {
			Object statusBarManager = getSystemService("statusbar");
			Class<?> c = Class.forName("android.app.StatusBarManager");
			Method collapse = c.getMethod("collapse");
			collapse.invoke(statusBarManager);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d("LockScreenActivity",
				"onKeyDown keyCode:" + event.getKeyCode());
		// Consuming HOME here stops it from reaching the rest of the dispatch chain.
		if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the navigation bar on Honeycomb and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		View v = View.inflate(this, R.layout.phone, null);
		// The inflated view is given to KeyguardLock before lock(), and all further view lookups
		// go through that same view.
		keyguardLock = new KeyguardLock(this);
		keyguardLock.setLockView(v);
		keyguardLock.lock();

		slidingPanel = v.findViewById(R.id.slide_panel);
		slidingPanel.setOnTouchListener(new SlidePanelTouchListener(this));
		timeView = v.findViewById(R.id.clock_text);
		dateView = v.findViewById(R.id.date);
		chargingImage = v.findViewById(R.id.lock_screen_charging_image);
		reflectionImage = v.findViewById(R.id.reflection_image);
		chargingImage.setVisibility(View.INVISIBLE);
		reflectionImage.setVisibility(View.INVISIBLE);
		musicController = v.findViewById(R.id.title_music_player);
		slideButton = v.findViewById(R.id.slide_button);
		slideButton.setSlideListener(this);
		slideButton.reset();
		musicController.setMusicStateListener(this);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		cameraButton = v.findViewById(R.id.lock_screen_camera_button);
		cameraButton.setClickable(true);
		cameraButton.setFocusable(true);
		cameraButton.setOnTouchListener(new CameraTouchListener(this));
		// Draws the wallpaper before any battery state arrives, and resolves the camera once for
		// the activity's lifetime.
		loadWallpaper();
		registerUnlockReceiver();
		findCameraIntent();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(unlockReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("LockScreenActivity", "onKeyDown keyCode:" + keyCode);
		// Returning true for every key consumes it, so keys such as BACK do not run their default
		// handling.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Locking again here pairs with the unlock in onStop, so the screen relocks each time the
		// activity becomes visible.
		keyguardLock.lock();
		slideButton.setActive(true);
		if (musicController.registed == false) {
			musicController.registMusicStateListener();
		}
		musicController.requestRefreshStatus();
		registerTimeReceiver();
		registerBatteryReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		keyguardLock.unlock();
		slideButton.setActive(false);

		// While the music listener is registered, the view is switched back to the date before the
		// listener is removed.
		if (musicController.registed) {
			updateMusicView(true);
		}
		unregisterReceiver(timeReceiver);
		unregisterReceiver(batteryReceiver);
		// Drops any pending retry so it cannot run after the activity has stopped.
		handler.removeCallbacks(retryRunnable);
		if (musicController.registed) {
			musicController.unRegistMusicStateListener();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, whether focus is gained or lost.
		collapseStatusBar();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void stateChanged(boolean showOrHide, String musicName) {
		// Stores the music state in the static fields, then redraws the clock and date so dateView
		// picks up the change.
		showMusicInfo = showOrHide;
		musicInfo = musicName;
		updateTimeDisplay();
	}

}
