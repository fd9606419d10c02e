/*
 * Re-arms the ad alarm after boot, since AlarmManager alarms do not survive a restart. Like
 * AdLauncherActivity, it skips everything when the package named this one plus "key" has the same
 * signature.
 */
package com.cyvotor.antsinmypants;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Random;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (ctx.getPackageManager().checkSignatures(ctx.getPackageName(), ctx.getPackageName() + "key") == PackageManager.SIGNATURE_MATCH) {
	    	//same signature as the key package: no ads
	    	return;
	    }
    	AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    	long adTime = pref.getLong(AdLauncherActivity.PREF_AD_TIME, 0);
    	// A missing or due time is replaced by now + 48 hours, plus or minus about an hour,
    	// without the noon rule used for a first ad; a future stored time is kept.
    	if (adTime == 0 || adTime <= System.currentTimeMillis()+1000*5){
     		Calendar c = Calendar.getInstance();
     		c.add(Calendar.MINUTE, AdLauncherActivity.AD_PERIOD);
     		c.add(Calendar.MINUTE, new Random().nextInt(AdLauncherActivity.AD_PERIOD_DRIFT) - AdLauncherActivity.AD_PERIOD_DRIFT/2);
    		adTime = c.getTimeInMillis();

    		//set up alarm for next time
    		pref.edit().putLong(AdLauncherActivity.PREF_AD_TIME, adTime).commit();
    	}
		// The alarm is armed in every case, with the same intent and request code as
		// AdLauncherActivity, so it replaces any existing one.
		Intent i = new Intent(ctx, AdLauncherActivity.class);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, i,
        		PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.set(AlarmManager.RTC, adTime, pi);
	}
}
