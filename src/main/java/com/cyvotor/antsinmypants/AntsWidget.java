/*
 * Runs the home-screen widget that starts and stops AntsWidgetService. The widget button sends a
 * TOGGLE_SERVICE broadcast, which onReceive routes to toggleService. That method checks the
 * running services, flips the button image and starts or stops the service. The service broadcasts
 * WIDGET_OFF when destroyed, and widgetOff then sets the off image. Every path ends in
 * refreshWidget, which re-attaches the click intent and pushes the views to all instances of this
 * widget.
 */
package com.cyvotor.antsinmypants;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class AntsWidget extends AppWidgetProvider {
	/**
	 * The views, component name and preferences are cached. Each method creates them when null, so
	 * any entry point works on a fresh receiver instance.
	 */
	private ComponentName thisWidget;
	private RemoteViews remoteView;
	private SharedPreferences sp;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		refreshWidget(context, appWidgetManager);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget actions such as update; the two custom
		// actions are handled after it.
		super.onReceive(context, intent);
		String act = intent.getAction();
		if (act.equals("com.cyvotor.antsinmypants.TOGGLE_SERVICE")) {
			toggleService(context, AppWidgetManager.getInstance(context));
		} else if (act.equals("com.cyvotor.antsinmypants.WIDGET_OFF")) {
			widgetOff(context, AppWidgetManager.getInstance(context));
		}

	}

	private void widgetOff(Context context, AppWidgetManager appWidgetManager) {
		if (remoteView == null)
			remoteView = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
		if (thisWidget == null)
			thisWidget = new ComponentName(context, AntsWidget.class);
		remoteView.setImageViewResource(R.id.widget_button,
				R.drawable.widget_button_off);
		refreshWidget(context, appWidgetManager);
	}

	private void refreshWidget(Context context,
			AppWidgetManager appWidgetManager) {
		if (remoteView == null)
			remoteView = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
		if (thisWidget == null)
			thisWidget = new ComponentName(context, AntsWidget.class);
		if (sp == null)
			sp = PreferenceManager.getDefaultSharedPreferences(context);

		// The click intent is set on every refresh because each updateAppWidget call replaces the
		// widget's views; FLAG_UPDATE_CURRENT keeps reusing one broadcast PendingIntent.
		Intent toggleIntent = new Intent("com.cyvotor.antsinmypants.TOGGLE_SERVICE");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, toggleIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.widget_button, pi);

		appWidgetManager.updateAppWidget(thisWidget, remoteView);
	}

	private void toggleService(Context context,
			AppWidgetManager appWidgetManager) {
		if (remoteView == null)
			remoteView = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
		if (thisWidget == null)
			thisWidget = new ComponentName(context, AntsWidget.class);
		if (sp == null)
			sp = PreferenceManager.getDefaultSharedPreferences(context);

		Intent serviceIntent = new Intent(context, AntsWidgetService.class);

		if (isMyServiceRunning(context)) {
			remoteView.setImageViewResource(R.id.widget_button,
					R.drawable.widget_button_off);
			context.stopService(serviceIntent);
		} else {
			remoteView.setImageViewResource(R.id.widget_button,
					R.drawable.widget_button_on);
			context.startService(serviceIntent);
		}
		
		refreshWidget(context, appWidgetManager);
	}

	private boolean isMyServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by the fully qualified class name as a string, so it has to change if the
		// service class is renamed or moved.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.cyvotor.antsinmypants.AntsWidgetService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
