/*
 * Schedules and shows ads from an invisible activity. Each launch reads the next ad time from the
 * default shared preferences. With none stored, it picks a time about a day ahead near noon and
 * sets an alarm that relaunches this activity. Once the stored time is due, it stores and arms the
 * next time about two days out, then starts the ad. The scheduling here, cancelAlarms and
 * BootReceiver all build an equal PendingIntent, so each new alarm replaces the last.
 */
package com.cyvotor.antsinmypants;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.nuavsnsrt.scpalrnvk18838.AdCallbackListener;
import com.nuavsnsrt.scpalrnvk18838.AirPlay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class AdLauncherActivity extends Activity{

	static final long AD_CACHE_DELAY = 2 * 60 * 1000;	//2 minutes
	static final String LOGTAG = "AdLauncherActivity";
	static final int CMD_SCHEDULE_AND_SHOWAD = 1;
	static final int CMD_CANCEL_ALARMS = 3;
	
	static final int AD_FIRST_DELAY = 24 * 60;	//24 hours (1 day)
	static final int AD_PERIOD = 48*60;	//48 hours (2 days)
	/**
	 * nextInt(120) - 60 moves an ad time by -60 to +59 minutes.
	 */
	static final int AD_PERIOD_DRIFT = 2*60;	//2 hours

	static final String CMD_ARG = "cmd";
	static final String PREF_AD_TIME = "pref_ad_time";
	static final String PREF_AD_TYPE = "pref_ad_type";
	private AirPlay airPlay;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; an empty View on a transparent
		// background keeps the activity invisible.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    setContentView(new View(this));
	    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    
	    // This is SIGNATURE_MATCH only when a package named this one plus "key" is installed with
	    // the same signing certificate; then no ad is scheduled or shown.
	    if (getPackageManager().checkSignatures(getPackageName(), getPackageName() + "key") == PackageManager.SIGNATURE_MATCH) {
	    	//same signature as the key package: no ads
	    	return;
	    }
	    try{
	    	AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    	long adTime = pref.getLong(PREF_AD_TIME, 0);
	    	if (adTime == 0) {
	    		//first time ad
	     		Calendar c = Calendar.getInstance();
	     		// Example: at 09:30 Monday, +1440 minutes gives 09:30 Tuesday, setting hour 12
	     		// gives 12:30, and a drift of -50 gives 11:40 Tuesday.
	     		c.add(Calendar.MINUTE, AD_FIRST_DELAY);
	     		c.set(Calendar.HOUR_OF_DAY, 12);
	     		c.add(Calendar.MINUTE, new Random().nextInt(AD_PERIOD_DRIFT) - AD_PERIOD_DRIFT/2);
    			adTime = c.getTimeInMillis();
    			Log.d(LOGTAG, "FirstTimeAd: " + new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z").format(new Date(adTime)));
	    		pref.edit().putLong(PREF_AD_TIME, adTime).commit();
	    		
	    		Intent intent = new Intent(this, AdLauncherActivity.class);
	        	// FLAG_CANCEL_CURRENT with request code 0 replaces the earlier pending intent for
	        	// this activity; RTC fires at wall-clock time without waking a sleeping device.
	        	PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
	        			PendingIntent.FLAG_CANCEL_CURRENT);
	        	alarm.set(AlarmManager.RTC, adTime, pi);
	    	}else {
	    		// The ad is due when its time is at most 5 seconds away, so an alarm arriving
	    		// slightly early still counts; otherwise nothing happens and the armed alarm
	    		// stays.
	    		if (adTime <= System.currentTimeMillis()+1000*5){
		    		Calendar c = Calendar.getInstance();
		     		// E.g. launched Tuesday 11:40 with a drift of +15, the next ad is Thursday
		     		// 11:55; there is no noon alignment here.
		     		c.add(Calendar.MINUTE, AD_PERIOD);
		     		c.add(Calendar.MINUTE, new Random().nextInt(AD_PERIOD_DRIFT) - AD_PERIOD_DRIFT/2);
	    			adTime = c.getTimeInMillis();

	    			Log.d(LOGTAG, "NextTimeAd: " + new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z").format(new Date(adTime)));
		    		//set up alarm for next time
		    		pref.edit().putLong(PREF_AD_TIME, adTime).commit();
		    		
		    		Intent intent = new Intent(this, AdLauncherActivity.class);
		        	PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
		        			PendingIntent.FLAG_CANCEL_CURRENT);
		    		alarm.set(AlarmManager.RTC, adTime, pi);
		    		
		    		//show the ad		    			
		            showAd();
	    		}
	    	}
	    }catch (Exception e) {	    	
			e.printStackTrace();
		}
	    finish();
	}
	
	private void showAd(){
		AdCallbackListener adCallbackListener = new AdCallbackListener() {            
            public void onVideoAdShowing() {}            
            public void onVideoAdFinished() {}            
            public void onSmartWallAdShowing() {}            
            public void onSmartWallAdClosed() {}            
            public void onSDKIntegrationError(String message) {
                Log.d(LOGTAG, "onSDKIntegrationError: " + message);
            }            
            public void onAdError(String message) {
                Log.d(LOGTAG, "onAdError: " + message);
            }            
            public void onAdCached(AdType adType) {
                Log.d(LOGTAG, "onAdCached: type-" + adType.toString() + ", delay-" + AD_CACHE_DELAY);
                try {
                    // The wait is AD_CACHE_DELAY, 120000 ms; if interrupted, the trace is printed
                    // and the ad is shown at once.
                    Thread.sleep(AD_CACHE_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                airPlay.showCachedAd(AdLauncherActivity.this, adType);
            }
        };
        // Build.VERSION.SDK is the API level as text; at level 3 or below no ad object is created
        // and airPlay stays null.
        if(Integer.parseInt(Build.VERSION.SDK) > 3) {
        	airPlay = new AirPlay(this, adCallbackListener, true);
        	airPlay.startSmartWallAd();    
        }
	}
	
	/**
	 * Builds a PendingIntent equal to the scheduling one so AlarmManager.cancel removes the armed
	 * alarm; it is skipped when no time was ever stored, and PREF_AD_TIME is left as is.
	 */
	public static void cancelAlarms(Context ctx){
		AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    	long adTime = pref.getLong(PREF_AD_TIME, 0);
	    if (adTime != 0) {
	    	Intent intent = new Intent(ctx, AdLauncherActivity.class);
	    	PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
	    			PendingIntent.FLAG_CANCEL_CURRENT);
	    		
	    	alarm.cancel(pi);
	    }
	}
	
}
