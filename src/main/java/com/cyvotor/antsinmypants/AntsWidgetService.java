/*
 * Runs the ant overlay. On each start it reads settings from the default shared preferences,
 * builds a GLView sized to the screen and adds it as a full-screen overlay window. It then
 * registers screen on and off receivers that resume and pause the view. It also counts service
 * starts in preferences and opens the rating prompt on the fifth and fifteenth start unless
 * already rated. onDestroy removes the view, unregisters the receivers and broadcasts WIDGET_OFF
 * so the widget shows its off image.
 */
package com.cyvotor.antsinmypants;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

public class AntsWidgetService extends Service {

	private static final String SP_SPEED_LOW = "Slow";
	private static final String SP_SPEED_MED = "Medium";
	private static final String SP_SPEED_HIGH = "Fast";

	private static final String SP_SIZE_S = "Small";
	private static final String SP_SIZE_M = "Medium";
	private static final String SP_SIZE_L = "Large";
	private static final String SP_SIZE_RAN = "Random";

	private Context ctx;

	private WindowManager windowManager;
	protected WindowManager.LayoutParams layoutParams;

	private SharedPreferences sp;
	private int settings_conf_refresh_rate, settings_run;

	private int settings_conf_count;
	private int settings_conf_size, settings_conf_size_rand;
	private boolean settings_conf_size_rand_en;
	private int settings_conf_speed, settings_conf_speed_rand;
	private boolean settings_conf_speed_rand_en;

	private boolean settings_conf_collision_detection;
	private boolean settings_conf_rated;

	private GLView gl;
	private BroadcastReceiver screenOnReceiver;
	private BroadcastReceiver screenOffReceiver;

	private int resX;
	private int resY;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The order matters: init supplies sp, the window manager, the screen size and the layout
	 * params, and loadSettingsOrDefaults needs sp. addAnts needs all of these, and the receivers
	 * call into gl, so they are registered only after it exists.
	 */
	public void onStart(Intent intent, int startId) {
		init();
		loadSettingsOrDefaults();
		addAnts();
		registerScreenReceivers();
		checkRunNrAndMakeToast();
		super.onStart(intent, startId);
	}

	private void checkRunNrAndMakeToast() {		
		// settings_run is the value read before this start's increment: the first start reads the
		// default 1 and stores 2, so 5 is read on the fifth start and 15 on the fifteenth.
		if ((settings_run == 5 || settings_run == 15) && !settings_conf_rated) {
			Intent i = new Intent(getBaseContext(), AntsRateNotice.class);
			// NEW_TASK is needed to start an activity from a service context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(i);
		}
	}

	public void addAnts() {
		gl = new GLView(ctx, resX, resY, settings_conf_count, 0,
				settings_conf_collision_detection);

		// With randomness disabled the spread passed is 0; the defaults give size 5 with spread 5
		// and speed 5 with spread 5.
		gl.setSize(settings_conf_size, settings_conf_size_rand_en ? settings_conf_size_rand : 0);
		gl.setSpeed(settings_conf_speed, settings_conf_speed_rand_en ? settings_conf_speed_rand : 0);
		gl.setFPS(settings_conf_refresh_rate);
		gl.refresh();
		windowManager.addView(gl, layoutParams);
	}

	private void init() {
		ctx = getApplicationContext();
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp == null) {
			Toast.makeText(getBaseContext(),
					"Problem while loading settings. Please restart.",
					Toast.LENGTH_SHORT).show();
			stopSelf();
		}

		windowManager = (WindowManager) getBaseContext().getSystemService(
				Context.WINDOW_SERVICE);

		resX = windowManager.getDefaultDisplay()
				.getWidth();

		resY = windowManager.getDefaultDisplay()
				.getHeight();

		// Full-screen system overlay above other apps. NOT_FOCUSABLE leaves key input to the app
		// below, LAYOUT_IN_SCREEN lets it cover the status-bar area, and TRANSLUCENT lets
		// uncovered pixels show what is beneath.
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
	}

	private void loadSettingsOrDefaults() {
		settings_conf_count = sp.getInt(getResources().getString(
				R.string.service_conf_count_key), 10);

		settings_conf_size = sp.getInt(getResources().getString(
				R.string.service_conf_size_key), 5);

		settings_conf_size_rand = sp.getInt(getResources().getString(
				R.string.service_conf_size_rand_key), 5);

		settings_conf_size_rand_en = sp.getBoolean(getResources()
				.getString(R.string.service_conf_size_rand_en_key), true);

		settings_conf_speed = sp.getInt(getResources().getString(
				R.string.service_conf_speed_key), 5);

		settings_conf_speed_rand = sp.getInt(getResources().getString(
				R.string.service_conf_speed_rand_key), 5);

		settings_conf_speed_rand_en = sp.getBoolean(getResources()
				.getString(R.string.service_conf_speed_rand_en_key), true);

		settings_conf_refresh_rate = sp.getInt(getResources().getString(
				R.string.service_conf_refresh_rate_key), 20);
		
		//number of times ants has been run is important for notices
		settings_run = sp.getInt(getResources().getString(R.string.service_run_key), 1);
		
		//collision detection is disabled by default
		settings_conf_collision_detection = sp.getBoolean(getResources()
				.getString(R.string.service_conf_collision_key), false);
		
		//previously rated, or prompted and closed
		settings_conf_rated = sp.getBoolean(getResources()
				.getString(R.string.service_conf_rated_key), false);

		//increase the run number usage by one when starting service
		sp.edit().putInt(getResources().getString(R.string.service_run_key), settings_run + 1).commit();
	}

	private void registerScreenReceivers() {
		IntentFilter screenOnFilter = new IntentFilter();
		screenOnFilter.addAction(Intent.ACTION_SCREEN_ON);
		// Screen on and off broadcasts reach only receivers registered at runtime, which is why
		// both are registered here.
		screenOnReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				gl.onResume();
			}
		};
		registerReceiver(screenOnReceiver, screenOnFilter);

		IntentFilter screenOffFilter = new IntentFilter();
		screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenOffReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				gl.onPause();
			}
		};
		registerReceiver(screenOffReceiver, screenOffFilter);
	}

	private void unregisterScreenReceivers() {
		// The null checks and resets let this run more than once without unregistering a receiver
		// twice, which would throw.
		if(screenOnReceiver!=null){
			unregisterReceiver(screenOnReceiver);
			screenOnReceiver = null;
		}
		if(screenOffReceiver!=null){
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
	}

	private void finish() {
		// All teardown steps share one try, so any error is swallowed and onDestroy still sends
		// WIDGET_OFF.
		try{
			gl.onPause();		
			windowManager.removeView(gl);
			gl = null;
			unregisterScreenReceivers();
			
		}catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		finish();
		sendBroadcast(new Intent("com.cyvotor.antsinmypants.WIDGET_OFF"));
		super.onDestroy();
	}
}
