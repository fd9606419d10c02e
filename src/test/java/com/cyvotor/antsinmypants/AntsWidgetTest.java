/*
 * Tests the AntsWidget provider, which sends RemoteViews for a single button. An update binds the
 * button to start AntsWidgetService. TOGGLE_SERVICE stops the service when ActivityManager lists
 * it as running, otherwise starts it, and sets the button to the matching on or off image;
 * WIDGET_OFF shows the off image. The HomeScreen shadow keeps the last RemoteViews sent, and
 * button() inflates them into real views so a test can click the button and read its image.
 */
package com.cyvotor.antsinmypants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AntsWidgetTest.HomeScreen.class)
public class AntsWidgetTest {

	/** The home screen's part: it keeps what the provider last sent for its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * Only the ComponentName overload of updateAppWidget is captured.
		 */
		RemoteViews shown;

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			shown = views;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ImageButton button() {
		HomeScreen home = Shadow.extract(AppWidgetManager.getInstance(app));
		// apply inflates the RemoteViews into views that carry their click intents, so
		// performClick sends the bound pending intent.
		View widget = home.shown.apply(app, new FrameLayout(app));
		return (ImageButton) widget.findViewById(R.id.widget_button);
	}

	private int image() {
		// The resource id the drawable was loaded from, to compare with widget_button_on and
		// widget_button_off.
		return shadowOf(button().getDrawable()).getCreatedFromResId();
	}

	@Test
	public void updateBindsButtonThatStartsService() {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 }));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling after the click delivers the pending intent; the provider then sends new views
		// showing the on image.
		button().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AntsWidgetService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.widget_button_on, image());
	}

	@Test
	public void toggleStopsRunningServiceAndWidgetOffShowsOff() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, AntsWidgetService.class);
		ShadowActivityManager manager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// The service is listed as running, so the toggle takes the stop branch.
		manager.setServices(Collections.singletonList(running));
		broadcast("com.cyvotor.antsinmypants.TOGGLE_SERVICE");
		assertEquals(AntsWidgetService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// In the stop branch nothing is started.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(R.drawable.widget_button_off, image());

		// With no services listed, the toggle starts the service and shows the on image.
		manager.setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		broadcast("com.cyvotor.antsinmypants.TOGGLE_SERVICE");
		assertEquals(R.drawable.widget_button_on, image());
		broadcast("com.cyvotor.antsinmypants.WIDGET_OFF");
		assertEquals(R.drawable.widget_button_off, image());
	}
}
