/*
 * Checks the ad schedule that AdLauncherActivity keeps: a time stored in the default shared
 * preferences, and one RTC alarm that reopens the activity at that time. Each test either launches
 * the activity or sends the boot broadcast. It then reads the stored time back through adTime and
 * the alarm through Robolectric's alarm shadow, and assertArmed checks that the two agree.
 * Robolectric gives each test fresh preferences and alarms, so the first launch in a test sees no
 * stored time.
 */
package com.cyvotor.antsinmypants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdScheduleTest {
	/**
	 * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000, which fits in an int before it is
	 * widened to long.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	/**
	 * A missing key reads as 0, which the activity handles as a first run.
	 */
	private long adTime() {
		return sp.getLong(AdLauncherActivity.PREF_AD_TIME, 0);
	}

	/**
	 * setup() runs create, start and resume; every case shown ends with the activity finishing
	 * itself, so callers check isFinishing on the result.
	 */
	private Activity launch() {
		return Robolectric.buildActivity(AdLauncherActivity.class).setup().get();
	}

	/** The one alarm set, checked to be an RTC alarm that opens AdLauncherActivity at the stored time. */
	private void assertArmed() {
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(adTime(), alarm.getTriggerAtMs());
		assertEquals(AdLauncherActivity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * The lower bound counts from the time taken before the launch and the upper bound from the
	 * current time, so a two-day target passes however long the launch took, with an hour of slack
	 * each way: with from = T, the stored time must fall between T + 47 h and the current time +
	 * 49 h.
	 */
	private void assertAboutTwoDaysAhead(long from) {
		assertTrue(adTime() >= from + 47 * HOUR && adTime() <= System.currentTimeMillis() + 49 * HOUR);
	}

	@Test
	public void firstRunArmsNextDayAboutNoonAndCancelAlarmsCancels() {
		// Tomorrow with the hour set to 12 keeps the current minutes and seconds, so this lands
		// within the hour after noon; the one-hour window at the assertion below absorbs those
		// minutes.
		Calendar noon = Calendar.getInstance();
		noon.add(Calendar.DAY_OF_MONTH, 1);
		noon.set(Calendar.HOUR_OF_DAY, 12);
		assertTrue(launch().isFinishing());
		assertTrue(adTime() >= noon.getTimeInMillis() - HOUR && adTime() <= noon.getTimeInMillis() + HOUR);
		assertArmed();
		// On a first run nothing logs onAdCached: the first run only schedules and does not ask
		// for an ad.
		assertTrue(ShadowLog.getLogsForTag("AdLauncherActivity").stream().noneMatch(l -> l.msg.startsWith("onAdCached")));

		// cancelAlarms is static and takes only a context, so the alarm can be removed without an
		// activity instance.
		AdLauncherActivity.cancelAlarms(app);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void runBeforeAdTimeOnlyFinishes() {
		long later = System.currentTimeMillis() + HOUR;
		// A time an hour ahead is not yet due; the launch must leave it as stored and set no
		// alarm.
		sp.edit().putLong(AdLauncherActivity.PREF_AD_TIME, later).commit();
		assertTrue(launch().isFinishing());
		assertEquals(later, adTime());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void dueRunRearmsTwoDaysAheadAndAsksForAd() throws InterruptedException {
		long now = System.currentTimeMillis();
		// A time one second in the past makes this launch due.
		sp.edit().putLong(AdLauncherActivity.PREF_AD_TIME, now - 1000).commit();
		assertTrue(launch().isFinishing());
		assertAboutTwoDaysAhead(now);
		assertArmed();
		// The ad callback is logged off the test thread, so the loop polls for up to 100 × 20 ms =
		// 2 s until a second entry under the tag appears, then checks that second entry.
		for (int wait = 0; wait < 100 && ShadowLog.getLogsForTag("AdLauncherActivity").size() < 2; wait++) {
			Thread.sleep(20);
		}
		assertEquals("onAdCached: type-smartwall, delay-120000",
				ShadowLog.getLogsForTag("AdLauncherActivity").get(1).msg);
	}

	@Test
	public void bootRearmsUnsetOrPastTimeTwoDaysAheadAndKeepsFutureTime() {
		long now = System.currentTimeMillis();
		// Three stored values cover an unset time (0), a past time (one second ago) and a future
		// time (an hour ahead).
		for (long stored : new long[] { 0, now - 1000, now + HOUR }) {
			sp.edit().putLong(AdLauncherActivity.PREF_AD_TIME, stored).commit();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			// Idling the main looper delivers the boot broadcast to the receiver before the
			// assertions run.
			shadowOf(Looper.getMainLooper()).idle();
			if (stored > now) assertEquals(stored, adTime());
			else assertAboutTwoDaysAhead(now);
			// The alarm is checked in every round and exactly one must exist, so each re-arm has
			// to replace the earlier alarm rather than add a second one.
			assertArmed();
		}
	}
}
