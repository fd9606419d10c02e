/*
 * Drives the widget settings screen, AntsActivityWidgetConf, through its views in the way a user
 * would. A ViewAnimator shows child 0 for the main menu of four buttons, and children 1 to 4 for
 * the count, speed, size and refresh-rate submenus. In a submenu, OK goes back to the main menu
 * and relabels that menu's button; OK on the main menu writes every setting to the default
 * preferences, which the tests then read back. The preview GLView is drawn through RecordingGL, so
 * tests can count its ants and read each ant's scale without a GPU.
 */
package com.cyvotor.antsinmypants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AntsActivityWidgetConfTest {
	/**
	 * Records the GL calls the preview makes, so ants can be counted and measured with no GL
	 * context.
	 */
	private final RecordingGL gl = new RecordingGL();
	/**
	 * Set by open; all helpers read from the activity opened last.
	 */
	private Activity activity;

	private Activity open(Intent intent) {
		// The intent chooses the mode: ACTION_MAIN acts as a launch from the launcher, and
		// APPWIDGET_CONFIGURE with a widget id acts as the home screen placing a widget.
		activity = Robolectric.buildActivity(AntsActivityWidgetConf.class, intent).setup().get();
		return activity;
	}

	private Activity open() {
		return open(new Intent(Intent.ACTION_MAIN));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * setProgress fires the seek bar's listener just as a drag would, so labels and preview update
	 * at once.
	 */
	private void slide(int id, int progress) {
		((SeekBar) activity.findViewById(id)).setProgress(progress);
	}

	private int shownMenu() {
		// 0 is the main menu; the tests show 1 for count, 2 for speed, 3 for size and 4 for
		// refresh rate.
		return ((ViewAnimator) activity.findViewById(R.id.widget_conf_settings_frame)).getDisplayedChild();
	}

	private GLView preview() {
		// The preview is taken to be the first child of the preview frame.
		return (GLView) ((FrameLayout) activity.findViewById(R.id.widget_conf_preview_frame)).getChildAt(0);
	}

	private int previewAnts() {
		return gl.antsDrawn(preview());
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * The default of -1 marks a key that was never saved, since every saved value in these tests
	 * is 0 or more.
	 */
	private int saved(int key) {
		return prefs().getInt(activity.getString(key), -1);
	}

	@Test
	public void opensWithDefaultLabelsPreviewAndAdLauncher() {
		open();
		// Every open starts AdLauncherActivity, which is the first entry in the queue of started
		// activities.
		assertEquals(AdLauncherActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, shownMenu());
		// The main menu preview draws one ant, while the size and speed submenus draw three.
		assertEquals(1, previewAnts());
		assertEquals("10\n ants", text(R.id.conf_count));
		assertEquals("S \nsize", text(R.id.conf_size));
		assertEquals("Slow \nspeed", text(R.id.conf_speed));
		assertEquals("High \nrefresh rate", text(R.id.conf_fps));
	}

	@Test
	public void countMenuPicksOneToFortyAndCollision() {
		open();
		click(R.id.conf_count);
		assertEquals(1, shownMenu());
		// The two ends of the count bar map to 1 and 40 ants, and the label switches to the
		// singular at 1.
		slide(R.id.conf_count_seekbar, 0);
		assertEquals("1 ant", text(R.id.conf_count_text));
		slide(R.id.conf_count_seekbar, 100);
		assertEquals("40 ants", text(R.id.conf_count_text));
		((CheckBox) activity.findViewById(R.id.conf_count_collision_en)).setChecked(true);
		// The first OK only closes the submenu and relabels its button; the second OK, on the main
		// menu, saves.
		click(R.id.widget_conf_OK);
		assertEquals(0, shownMenu());
		assertEquals("40\n ants", text(R.id.conf_count));
		click(R.id.widget_conf_OK);
		assertEquals(40, saved(R.string.service_conf_count_key));
		assertTrue(prefs().getBoolean(activity.getString(R.string.service_conf_collision_key), false));
	}

	@Test
	public void sizeMenuLabelsRandomizesAndPreviews() {
		open();
		click(R.id.conf_size);
		assertEquals(3, shownMenu());
		assertEquals(3, previewAnts());
		slide(R.id.conf_size_seekbar, 0);
		assertEquals("Size: XS", text(R.id.conf_size_text));
		slide(R.id.conf_size_seekbar, 10);
		assertEquals("Size: XL", text(R.id.conf_size_text));
		// Index 3 of an ant is its scale: size 10 draws at 1.5, as in GLViewTest, where size 9
		// draws at 1.4 and size 5 at 1.
		assertEquals(1.5f, gl.ant(preview(), 0)[3], 1e-5);
		// The randomize bar counts in tenths, so 7 reads as 70%.
		slide(R.id.conf_size_rand_seekbar, 7);
		assertEquals("Randomize by: 70%", text(R.id.conf_size_rand_text));
		CheckBox randomize = (CheckBox) activity.findViewById(R.id.conf_size_rand_en);
		// Unchecking randomize disables its bar and drops the preview from three ants to one.
		randomize.setChecked(false);
		assertFalse(activity.findViewById(R.id.conf_size_rand_seekbar).isEnabled());
		assertEquals(1, previewAnts());
		click(R.id.widget_conf_OK);
		assertEquals("XL\nsize", text(R.id.conf_size));
		click(R.id.widget_conf_OK);
		assertEquals(10, saved(R.string.service_conf_size_key));
		assertEquals(7, saved(R.string.service_conf_size_rand_key));
		assertFalse(prefs().getBoolean(activity.getString(R.string.service_conf_size_rand_en_key), true));
	}

	@Test
	public void speedMenuLabelsAndRandomizes() {
		open();
		click(R.id.conf_speed);
		assertEquals(2, shownMenu());
		slide(R.id.conf_speed_seekbar, 0);
		assertEquals("Speed: Lazy", text(R.id.conf_speed_text));
		// The speed bar runs from 0 (Lazy) to 9 (Hyper).
		slide(R.id.conf_speed_seekbar, 9);
		assertEquals("Speed: Hyper", text(R.id.conf_speed_text));
		slide(R.id.conf_speed_rand_seekbar, 2);
		assertEquals("Randomize by: 20%", text(R.id.conf_speed_rand_text));
		assertEquals(3, previewAnts());
		click(R.id.widget_conf_OK);
		assertEquals("Hyper\nspeed", text(R.id.conf_speed));
		// Back in the main menu the preview returns to a single ant.
		assertEquals(1, previewAnts());
		click(R.id.widget_conf_OK);
		assertEquals(9, saved(R.string.service_conf_speed_key));
		assertEquals(2, saved(R.string.service_conf_speed_rand_key));
	}

	@Test
	public void refreshMenuChoosesLowMediumHigh() {
		open();
		click(R.id.conf_fps);
		assertEquals(4, shownMenu());
		// High is preselected; the saves in this file store high as 20 and medium as 15.
		assertTrue(((RadioButton) activity.findViewById(R.id.fps_h)).isChecked());
		click(R.id.fps_l);
		click(R.id.widget_conf_OK);
		assertEquals("Low \nrefresh rate", text(R.id.conf_fps));
		click(R.id.conf_fps);
		click(R.id.fps_m);
		click(R.id.widget_conf_OK);
		assertEquals("Medium \nrefresh rate", text(R.id.conf_fps));
		click(R.id.widget_conf_OK);
		assertEquals(15, saved(R.string.service_conf_refresh_rate_key));
	}

	@Test
	public void backInSubmenuDiscardsChanges() {
		open();
		click(R.id.conf_count);
		slide(R.id.conf_count_seekbar, 4);
		// The back key is consumed (it returns true) and leaves the submenu without applying the
		// slider, so both the count label and the saved count stay 10.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, shownMenu());
		assertEquals("10\n ants", text(R.id.conf_count));
		click(R.id.widget_conf_OK);
		assertEquals(10, saved(R.string.service_conf_count_key));
	}

	@Test
	public void okSavesReturnsWidgetIdAndShowsNoticeOnFirstSaveOnly() {
		// The result must carry RESULT_OK and the same widget id, 42, for the home screen to
		// accept the placed widget.
		open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42));
		click(R.id.widget_conf_OK);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(10, saved(R.string.service_conf_count_key));
		// With nothing changed, the defaults are saved: count 10, size 3 (labelled S) and refresh
		// rate 20 (High).
		assertEquals(3, saved(R.string.service_conf_size_key));
		assertEquals(20, saved(R.string.service_conf_refresh_rate_key));
		// The first save shows a notice and keeps the activity open until the notice's OK is
		// pressed.
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertFalse(activity.isFinishing());
		notice.findViewById(R.id.conf_notice_ok).performClick();
		assertFalse(notice.isShowing());
		assertTrue(activity.isFinishing());

		// Resetting the dialog record makes getLatestDialog see only dialogs from the next open;
		// the preferences are kept, so that open makes the second save and shows no notice.
		ShadowDialog.reset();
		open();
		click(R.id.widget_conf_OK);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(activity.isFinishing());
		// Opened from ACTION_MAIN, no result is set, so the code stays 0 (RESULT_CANCELED).
		assertEquals(0, shadowOf(activity).getResultCode());
	}

	@Test
	public void optionsMenuRatesFindsMoreAppsAndOpensAppWall() {
		open();
		// The PopupMenu only supplies an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.widget_conf_OK)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(3, menu.size());
		// This drops the AdLauncherActivity start made on open, so the next started activity comes
		// from the menu click.
		shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).clickMenuItem(R.id.main_menu_more_rate);
		assertEquals("market://details?id=com.cyvotor.antsinmypants",
				shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.main_menu_more_gonp);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		assertEquals("market://search?q=pub:ExampleDev", search.getDataString());
		// Clearing the log makes entry 0 the message logged by the app-wall click.
		ShadowLog.clear();
		shadowOf(activity).clickMenuItem(R.id.main_menu_more_appwall);
		assertTrue(ShadowLog.getLogsForTag("AirPlay").get(0).msg.contains("app wall"));
	}
}
