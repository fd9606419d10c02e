/*
 * Shows the rate-the-app dialog over an otherwise empty activity, styled with a font from assets.
 * Rate records the rated flag in the default shared preferences and opens the app's store page.
 * Later only closes the dialog, so the service's prompt can come back on a later qualifying run.
 * Either button finishes the activity.
 */
package com.cyvotor.antsinmypants;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AntsRateNotice extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(new View(this));
	    getWindow().setBackgroundDrawableResource(R.drawable.sel_bg);
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/eager.ttf");
	
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		View popUpView = li.inflate(R.layout.rate_layout, null);
		
		TextView tv = (TextView)popUpView.findViewById(R.id.conf_rate_text);
		tv.setTypeface(font);
		
		
		Button b_rate = (Button) popUpView.findViewById(R.id.conf_notice_rate);
		Button b_later = (Button) popUpView.findViewById(R.id.conf_notice_later);
		b_rate.setTypeface(font);
		b_later.setTypeface(font);
		
		b_rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// The flag is committed before the store intent starts, so it stays set even
					// if no app can open the link; that failure is swallowed and finish() still
					// runs.
					sp.edit().putBoolean(getResources().getString(R.string.service_conf_rated_key), true).commit();
					
					Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.cyvotor.antsinmypants"));
		            startActivity(goToMarket);
		            dialog.dismiss();
				}catch (Exception e) {
					
				}
		            finish();
			}
		});
		b_later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
		            dialog.dismiss();
				}catch (Exception e) {					
				}
				// finish() sits outside the try so the activity closes even if dismiss throws.
				finish();
			}
		});
		
		dialog.setContentView(popUpView );	
		dialog.show();
	}
}
