/*
 * Tests AntsWidgetService, which puts a GLView on screen as a system overlay, and AntsRateNotice,
 * which the service opens on some runs. Starting the service adds an overlay with the stored ant
 * count, registers screen on and off receivers that pause and resume rendering, and updates a run
 * counter in preferences. Destroying the service removes the overlay and the receivers and
 * broadcasts WIDGET_OFF. RenderThread stands in for GLSurfaceView's pause and resume with a static
 * flag, and sizes draws one overlay frame through RecordingGL to read the scale of each ant.
 */
package com.cyvotor.antsinmypants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AntsWidgetServiceTest.RenderThread.class)
public class AntsWidgetServiceTest {

	/** The GL thread's part: whether rendering is paused. */
	@Implements(GLSurfaceView.class)
	public static class RenderThread extends ShadowSurfaceView {
		/**
		 * Static, so the test can read it without reaching the view's shadow instance.
		 */
		static boolean paused;

		@Implementation
		protected void onPause() {
			paused = true;
		}

		@Implementation
		protected void onResume() {
			paused = false;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	private final RecordingGL gl = new RecordingGL();

	/**
	 * startCommand(0, 1) passes no flags and start id 1; each call builds a new service instance,
	 * which adds its own overlay.
	 */
	private ServiceController<AntsWidgetService> start() {
		return Robolectric.buildService(AntsWidgetService.class, new Intent(app, AntsWidgetService.class))
				.create().startCommand(0, 1);
	}

	private List<android.view.View> overlays() {
		// The views that services have added through the WindowManager, in the order they were
		// added.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast to the service's receivers before the
		// caller checks the flag.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scale each ant is drawn at in one frame. */
	private List<Float> sizes(GLView view) {
		gl.antsDrawn(view);
		List<Float> sizes = new ArrayList<Float>();
		// Each ant is drawn with one glScalef call, and its first argument is the x scale.
		for (Object[] args : gl.args("glScalef")) sizes.add((Float) args[0]);
		return sizes;
	}

	@Test
	public void startAddsOverlayPausesWithScreenAndDestroyRemovesIt() {
		sp.edit().putInt(app.getString(R.string.service_conf_count_key), 7).commit();
		ServiceController<AntsWidgetService> service = start();
		assertEquals(1, overlays().size());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, params.type);
		assertEquals(7, sizes((GLView) overlays().get(0)).size());
		// After one start the run counter reads 2.
		assertEquals(2, sp.getInt(app.getString(R.string.service_run_key), 0));

		broadcast(Intent.ACTION_SCREEN_OFF);
		assertTrue(RenderThread.paused);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse(RenderThread.paused);

		service.destroy();
		assertTrue(overlays().isEmpty());
		// After destroy, no receiver for screen on or screen off may remain registered.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.noneMatch(r -> r.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)
						|| r.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)));
		// The last broadcast sent is WIDGET_OFF, which AntsWidgetTest shows switching the widget's
		// button to its off image.
		Intent off = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.cyvotor.antsinmypants.WIDGET_OFF", off.getAction());
	}

	@Test
	public void randomizationFollowsItsFlags() {
		// With 30 ants, randomization at its top value of 10 and the randomize flag off, every ant
		// must come out the same size.
		sp.edit().putInt(app.getString(R.string.service_conf_count_key), 30)
				.putInt(app.getString(R.string.service_conf_size_rand_key), 10)
				.putBoolean(app.getString(R.string.service_conf_size_rand_en_key), false).commit();
		start();
		assertEquals(1, sizes((GLView) overlays().get(0)).stream().distinct().count());

		sp.edit().putBoolean(app.getString(R.string.service_conf_size_rand_en_key), true).commit();
		start();
		// The first service was never destroyed, so the second start's overlay is at index 1.
		assertTrue(sizes((GLView) overlays().get(1)).stream().distinct().count() > 1);
	}

	@Test
	public void rateNoticeOpensOnFifthAndFifteenthStartUnlessRated() {
		List<Integer> prompted = new ArrayList<Integer>();
		// Each start-and-destroy pair is one run; the notice is started from a service context, so
		// it needs FLAG_ACTIVITY_NEW_TASK.
		for (int run = 1; run <= 16; run++) {
			start().destroy();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				assertEquals(AntsRateNotice.class.getName(), next.getComponent().getClassName());
				assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
				prompted.add(run);
			}
		}
		// Over 16 runs the notice opens on exactly the 5th and the 15th.
		assertEquals(List.of(5, 15), prompted);

		// With the rated flag set, a start from a counter of 5 opens no notice.
		sp.edit().putInt(app.getString(R.string.service_run_key), 5)
				.putBoolean(app.getString(R.string.service_conf_rated_key), true).commit();
		start();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void rateNoticeRateStoresFlagAndOpensMarket() {
		// Setting up the activity shows the notice as a dialog, which getLatestDialog returns.
		Activity notice = Robolectric.setupActivity(AntsRateNotice.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.conf_notice_rate).performClick();
		assertTrue(sp.getBoolean(app.getString(R.string.service_conf_rated_key), false));
		assertEquals("market://details?id=com.cyvotor.antsinmypants",
				shadowOf(notice).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
		assertTrue(notice.isFinishing());
	}

	@Test
	public void rateNoticeLaterOnlyCloses() {
		Activity notice = Robolectric.setupActivity(AntsRateNotice.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.conf_notice_later).performClick();
		// Later leaves the rated key absent, not stored as false.
		assertFalse(sp.contains(app.getString(R.string.service_conf_rated_key)));
		assertFalse(dialog.isShowing());
		assertTrue(notice.isFinishing());
	}
}
