/*
 * Shows a widget settings screen where the user tunes ant count, size, speed, refresh rate and
 * collision while a GLView preview reacts live, then stores the choices in the default
 * SharedPreferences. onCreate runs init to build the views, loadSettingsOrDefaults to read stored
 * values, and addAnts to create the preview, in that order, because each step uses fields the
 * previous one filled. A ViewAnimator holds the main button menu plus one submenu per setting:
 * each xxxMenu(SHOW) copies the settings_conf_* fields into the controls, and
 * xxxMenu(HIDE_AND_SAVE) copies the controls back into the fields and relabels the matching
 * main-menu button. Controls push changes to the preview as they move, while the fields change
 * only on OK, so back can rebuild the preview from the fields. OK on the main menu writes the
 * fields to preferences, returns the widget id and finishes.
 */
package com.cyvotor.antsinmypants;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.ViewAnimator;

import com.nuavsnsrt.scpalrnvk18838.AirPlay;

public class AntsActivityWidgetConf extends Activity {

	/**
	 * Relative size for the trailing word of each main-menu button label, so "speed" under "Fast"
	 * is drawn at 65% of the button's text size.
	 */
	private static final float FONT_SIZESPAN = 0.65f;
	/**
	 * Child indexes in settings_layout; init adds the five layouts at exactly these positions, so
	 * getDisplayedChild() maps back to a submenu through them.
	 */
	private static final int LAYOUT_MAIN_MENU = 0;
	private static final int LAYOUT_COUNT = 1;
	private static final int LAYOUT_SPEED = 2;
	private static final int LAYOUT_SIZE = 3;
	private static final int LAYOUT_FPS = 4;
	/**
	 * Arguments for the xxxMenu methods: true loads the fields into the controls and shows the
	 * submenu, false reads the controls back into the fields and relabels the button.
	 */
	private static final boolean HIDE_AND_SAVE = false;
	private static final boolean SHOW = true;
	
	private Context ctx;
	private ViewAnimator settings_layout;
	private SeekBar menu_count_sb,menu_speed_sb,menu_speed_rand_sb,menu_size_sb,menu_size_rand_sb;
	private TextView menu_count_tv,menu_speed_tv,menu_speed_rand_tv,menu_size_tv,menu_size_rand_tv;
	private CheckBox menu_size_rand_en_cb,menu_speed_rand_en_cb,menu_count_collision_en_cb;
	private SharedPreferences sp;
	private Editor spe;
	private GLView gl;
	private FrameLayout preview_layout;
	private ScrollView buttons_layout, count_layout, speed_layout, size_layout, refresh_layout;
	private RadioButton rb_fps_l,rb_fps_m,rb_fps_h;
	private Button b_conf_OK, b_conf_count, b_conf_size, b_conf_speed, b_conf_refresh_rate;
	private LayoutInflater li;
	private Spannable str;
	private Typeface font;
	/**
	 * Working copies of the settings; they change only when a submenu is confirmed with OK, and
	 * they reach SharedPreferences only in saveSettings.
	 */
	private int settings_conf_count, settings_conf_size, settings_conf_size_rand, settings_conf_speed, settings_conf_speed_rand, settings_conf_refresh_rate;
	private boolean settings_conf_size_rand_en, settings_conf_speed_rand_en, settings_conf_first_time_launch_key, settings_conf_collision_detection;
	private View popUpView;
	private WindowManager.LayoutParams layoutParams;
	protected int actualValue;
	private WindowManager windowManager;
	/**
	 * 999 marks that no widget id was received; the OK handler skips setResult while it still
	 * holds this value.
	 */
	private int mAppWidgetId = 999;
	private AirPlay airpush;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// AdLauncherActivity is started before this screen's own layout is set.
		Intent adLauncher = new Intent(this, AdLauncherActivity.class);
		startActivity(adLauncher);
		setContentView(R.layout.widget_conf_layout);
		// init must come first, since loadSettingsOrDefaults writes to buttons it finds and
		// addAnts adds to preview_layout it finds.
		init();
        //get intent
    	Bundle extras = getIntent().getExtras();
    	//if not null get widget id
    	if (extras != null) {
    	    // If extras exist without the id, getInt returns INVALID_APPWIDGET_ID rather than 999,
    	    // so the OK handler still calls setResult with that value.
    	    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    	}

        // Settings are loaded before addAnts so the preview starts with the stored collision,
        // refresh rate, size and speed.
        loadSettingsOrDefaults();
        addAnts();
        
        //OK button
        b_conf_OK.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
        	// OK has two roles chosen by the visible child: on the main menu it saves and exits,
        	// in a submenu it confirms the submenu and returns to the main menu.
        	int menu = settings_layout.getDisplayedChild();
        	if (menu == LAYOUT_MAIN_MENU) {
        		// saveSettings also writes the first-time flag as false, but the in-memory
        		// settings_conf_first_time_launch_key keeps its loaded value, so the notice check
        		// below still sees true on a first run.
        		saveSettings();
        		//999 means no widget id was passed in
        		if (mAppWidgetId != 999){
        			Intent resultValue = new Intent();
        			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        			setResult(RESULT_OK, resultValue);
        		}
                // On a first run the notice dialog's own OK button finishes the activity;
                // otherwise the activity ends here.
                if (settings_conf_first_time_launch_key) {
                	showNoticeDialog();
                } else {
                finish();
                }
        	} else {
            	// The submenu's controls are copied into the fields first, then the preview is
            	// reset from those fields, which also turns off the testOn3ants mode the size and
            	// speed submenus may have switched on.
            	if (menu == LAYOUT_COUNT) countMenu(HIDE_AND_SAVE);
        		else if (menu == LAYOUT_SIZE) sizeMenu(HIDE_AND_SAVE);
        		else if (menu == LAYOUT_SPEED) speedMenu(HIDE_AND_SAVE);
        		else if (menu == LAYOUT_FPS) fpsMenu(HIDE_AND_SAVE);
        	gl.testOn3ants(false);
        	gl.setFPS(settings_conf_refresh_rate);
        	gl.setSize(settings_conf_size,settings_conf_size_rand);
        	gl.setSpeed(settings_conf_speed,settings_conf_speed_rand);
        	gotoMainMenu();
        	}
        }});
        
        //Count button
        b_conf_count.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		countMenu(SHOW);
        }});
        
        //Size button
        b_conf_size.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		sizeMenu(SHOW);
        }});
        
        //Speed button
        b_conf_speed.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		speedMenu(SHOW);
        }});
        
        //Refresh rate button
        b_conf_refresh_rate.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		fpsMenu(SHOW);
        }});
	}
	
	/**
	 * Sizes the preview to 40% of the screen height left after a 125dp allowance; for an 800px
	 * tall screen at density 1.5 that is (800 − 187.5) × 0.4 = 245px. The GLView is then built
	 * with the loaded settings and added to preview_layout.
	 */
	private void addAnts() {
        windowManager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);

        int resX = windowManager.getDefaultDisplay().getWidth();
        int resY = windowManager.getDefaultDisplay().getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int previewHeight = (int) ((resY - 125*density)*0.4f);
        gl = new GLView(ctx, resX, resY, 3, previewHeight, settings_conf_collision_detection);
        gl.setFPS(settings_conf_refresh_rate);
        gl.setSize(settings_conf_size,settings_conf_size_rand);
    	gl.setSpeed(settings_conf_speed,settings_conf_speed_rand);
    	gl.testOn3ants(false);
    	gl.setZOrderOnTop(true);
        preview_layout.addView(gl);
	}
	
	//Press back to discard changes
	//Click OK to save settings
    protected void showNoticeDialog() {
    	// The dialog is built from notice_layout in the custom font; its OK button both dismisses
    	// it and finishes the activity, so on a first run the screen closes only after the notice
    	// is acknowledged.
    	final Dialog dialog = new Dialog(this,R.style.CustomDialogTheme);
    	popUpView = li.inflate(R.layout.notice_layout, null);
    	TextView notice_tv = (TextView) popUpView.findViewById(R.id.conf_notice_text);
    	notice_tv.setTypeface(font);
    	Button b_OK = (Button) popUpView.findViewById(R.id.conf_notice_ok);
    	b_OK.setTypeface(font);
    	b_OK.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			dialog.dismiss();
    			finish();
    	}});
    	dialog.setContentView(popUpView);
    	dialog.show();
	}

	/**
	 * Refresh rates 10, 15 and 20 map to the low, medium and high radio buttons. On show, a stored
	 * rate outside those three leaves the radio state as it was; on hide, the checked button sets
	 * both the rate and the label, and the span below shrinks the last 12 characters, "refresh
	 * rate".
	 */
	protected void fpsMenu(boolean b) {
		if (b) {
			//show menu
			if (settings_conf_refresh_rate == 10) rb_fps_l.setChecked(true);
			else if (settings_conf_refresh_rate == 15) rb_fps_m.setChecked(true);
				else if (settings_conf_refresh_rate == 20) rb_fps_h.setChecked(true);
			settings_layout.setDisplayedChild(LAYOUT_FPS);
		} else {
			//hide menu
			//change refresh rate settings and button
			if (rb_fps_l.isChecked()) {
				b_conf_refresh_rate.setText("Low \nrefresh rate",BufferType.SPANNABLE);
				settings_conf_refresh_rate = 10;
			} else if (rb_fps_m.isChecked()) {
				b_conf_refresh_rate.setText("Medium \nrefresh rate",BufferType.SPANNABLE);
				settings_conf_refresh_rate = 15;
			} else if (rb_fps_h.isChecked()) {
				b_conf_refresh_rate.setText("High \nrefresh rate",BufferType.SPANNABLE);
				settings_conf_refresh_rate = 20;
			}
			// The cast to Spannable holds because setText was given BufferType.SPANNABLE.
			str = (Spannable) b_conf_refresh_rate.getText();
			str.setSpan(new RelativeSizeSpan(FONT_SIZESPAN),
		    		(b_conf_refresh_rate.length()-12), b_conf_refresh_rate.length(), 
		    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * On show, the stored speed and randomization go into the seek bars, and the randomization bar
	 * plus gl.testOn3ants follow the enabled flag. On hide, all three values are read back and the
	 * button is relabelled, e.g. speed 6 gives "Fast\nspeed" with "speed" shrunk.
	 */
	protected void speedMenu(boolean b) {
		if (b) {
			//show menu
			menu_speed_sb.setProgress(settings_conf_speed);
			menu_speed_rand_sb.setProgress(settings_conf_speed_rand);
			if (settings_conf_speed_rand_en) {
				menu_speed_rand_en_cb.setChecked(true);
				menu_speed_rand_sb.setEnabled(true);
				gl.testOn3ants(true);
			}
			else {
				menu_speed_rand_en_cb.setChecked(false);
				menu_speed_rand_sb.setEnabled(false);
				gl.testOn3ants(false);
			}
			settings_layout.setDisplayedChild(LAYOUT_SPEED);
		} else {
			//hide menu
			//change speed settings and button
	    	settings_conf_speed = menu_speed_sb.getProgress();
	    	settings_conf_speed_rand_en = menu_speed_rand_en_cb.isChecked();
	    	// The randomization value is read even when its checkbox is off, so the disabled bar's
	    	// position is still kept.
	    	settings_conf_speed_rand = menu_speed_rand_sb.getProgress();
	    	// This label has no space before the line break, unlike the one in
	    	// loadSettingsOrDefaults; the span still covers the last 5 characters, "speed".
	    	b_conf_speed.setText(progressToSpeed(settings_conf_speed)+"\nspeed",BufferType.SPANNABLE);
			str = (Spannable) b_conf_speed.getText();
			str.setSpan(new RelativeSizeSpan(FONT_SIZESPAN),
		    		(b_conf_speed.length()-5), b_conf_speed.length(), 
		    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	 }

	/**
	 * Same pattern as speedMenu for size: show loads the size, its randomization and the enabled
	 * flag into the controls, and hide reads them back and relabels the button, e.g. size 5 gives
	 * "M\nsize" with the last 4 characters shrunk.
	 */
	protected void sizeMenu(boolean b) {
		if (b) {
			//show menu
			menu_size_sb.setProgress(settings_conf_size);
			menu_size_rand_sb.setProgress(settings_conf_size_rand);
			if (settings_conf_size_rand_en) {
				menu_size_rand_en_cb.setChecked(true);
				menu_size_rand_sb.setEnabled(true);
				gl.testOn3ants(true);
			}
			else {
				menu_size_rand_en_cb.setChecked(false);
				menu_size_rand_sb.setEnabled(false);
				gl.testOn3ants(false);
			}
			settings_layout.setDisplayedChild(LAYOUT_SIZE);
		} else {
			//hide menu
			//change size settings and button
	    	settings_conf_size = menu_size_sb.getProgress();
	    	settings_conf_size_rand_en = menu_size_rand_en_cb.isChecked();
	    	// As with speed, the randomization value is kept even while its checkbox is off.
	    	settings_conf_size_rand = menu_size_rand_sb.getProgress();
	    	b_conf_size.setText(progressToSize(settings_conf_size)+"\nsize",BufferType.SPANNABLE);
			str = (Spannable) b_conf_size.getText();
			str.setSpan(new RelativeSizeSpan(FONT_SIZESPAN),
		    		(b_conf_size.length()-4), b_conf_size.length(), 
		    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

    /**
     * Buckets a 0–10 seek bar value in pairs: 0–1 XS, 2–3 S, 4–5 M, 6–7 L, 8 and above XL; e.g. 5
     * returns "M", and a negative value falls into XS.
     */
    private String progressToSize(int prog) {
    	String str = "";
    	if (prog < 2) str = "XS";
    	else if (prog >= 2 && prog < 4) str = "S";
    		else if (prog >= 4 && prog < 6) str = "M";
    			else if (prog >= 6 && prog < 8) str = "L";
    				else if (prog >= 8) str = "XL";
    	return str;
	}
    
    /**
     * Same buckets as progressToSize with speed words; e.g. 3 returns "Slow" and 10 returns
     * "Hyper".
     */
    private String progressToSpeed(int prog) {
    	String str = "";
    	if (prog < 2) str = "Lazy";
    	else if (prog >= 2 && prog < 4) str = "Slow";
    	else if (prog >= 4 && prog < 6) str = "Medium";
    	else if (prog >= 6 && prog < 8) str = "Fast";
    	else if (prog >= 8) str = "Hyper";
    	return str;
	}
    
	/**
	 * The count seek bar is zero-based with max 39 while counts run from 1 to 40, so show
	 * subtracts one and hide adds one; e.g. progress 9 stores 10 ants. The collision checkbox is
	 * loaded on show and read back on hide.
	 */
	protected void countMenu(boolean b) {
		if (b) {
			//show menu
			menu_count_sb.setProgress(settings_conf_count-1);
			settings_layout.setDisplayedChild(LAYOUT_COUNT);
			// Setting the checkbox fires its listener, which pushes the collision flag to the
			// preview.
			menu_count_collision_en_cb.setChecked(settings_conf_collision_detection);
		} else {
			//hide menu
			//change count settings and button
	    	settings_conf_count = menu_count_sb.getProgress()+1;
	    	// Both label forms end in a four-character tail, " ant" or "ants", which is what the
	    	// span below shrinks.
	    	b_conf_count.setText(String.valueOf(settings_conf_count)+
	    			(settings_conf_count == 1 ? "\n ant" : "\n ants"));
			str = (Spannable) b_conf_count.getText();
			str.setSpan(new RelativeSizeSpan(FONT_SIZESPAN),
		    		(b_conf_count.length()-4), b_conf_count.length(), 
		    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	// Collision is stored only here; the preview already follows the checkbox through its
	    	// listener.
	    	settings_conf_collision_detection = menu_count_collision_en_cb.isChecked();
		}
	}

	/**
	 * Finds and inflates every view, fills settings_layout and registers all control listeners.
	 * Those listeners call gl, which addAnts creates only later in onCreate, so they depend on not
	 * firing before then.
	 */
	private void init() {
		ctx = this;
		sp = PreferenceManager.getDefaultSharedPreferences(this);
        spe = sp.edit();
        li = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preview_layout = (FrameLayout) findViewById(R.id.widget_conf_preview_frame);
        settings_layout = (ViewAnimator) findViewById(R.id.widget_conf_settings_frame);
        buttons_layout = (ScrollView) li.inflate(R.layout.widget_conf_buttons_layout, null);
        count_layout = (ScrollView) li.inflate(R.layout.choose_count_layout, null);
        speed_layout = (ScrollView) li.inflate(R.layout.choose_speed_layout, null);
        size_layout = (ScrollView) li.inflate(R.layout.choose_size_layout, null);
        refresh_layout = (ScrollView) li.inflate(R.layout.choose_fps_layout, null);
        b_conf_OK = (Button) findViewById(R.id.widget_conf_OK);
        b_conf_count = (Button) buttons_layout.findViewById(R.id.conf_count);
        b_conf_size = (Button) buttons_layout.findViewById(R.id.conf_size);
        b_conf_speed = (Button) buttons_layout.findViewById(R.id.conf_speed);
        b_conf_refresh_rate = (Button) buttons_layout.findViewById(R.id.conf_fps);
        // Insertion order must match the LAYOUT_* constants, since the code switches submenus by
        // index.
        settings_layout.addView(buttons_layout,LAYOUT_MAIN_MENU);
        settings_layout.addView(count_layout,LAYOUT_COUNT);
        settings_layout.addView(speed_layout,LAYOUT_SPEED);
        settings_layout.addView(size_layout,LAYOUT_SIZE);
        settings_layout.addView(refresh_layout,LAYOUT_FPS);
        // Turning off the first-view animation and setting the slide animations only after the
        // first setDisplayedChild keeps the main menu from sliding in at launch.
        settings_layout.setAnimateFirstView(false);
        settings_layout.setDisplayedChild(LAYOUT_MAIN_MENU); //to force main menu layout
        settings_layout.setInAnimation(ctx,R.anim.anim_right_in);
        settings_layout.setOutAnimation(ctx,R.anim.anim_left_out);
        // One asset typeface is loaded once and shared by the buttons and the submenu texts.
        font = Typeface.createFromAsset(getAssets(), "fonts/eager.ttf");
        b_conf_OK.setTypeface(font);
        b_conf_count.setTypeface(font);
        b_conf_size.setTypeface(font);
        b_conf_speed.setTypeface(font);
        b_conf_refresh_rate.setTypeface(font);
        
        //setup count layout
        menu_count_sb = (SeekBar) count_layout.findViewById(R.id.conf_count_seekbar);
        
        TextView conf_count_collision_tv = (TextView) count_layout.findViewById(R.id.conf_count_collision_text);
        conf_count_collision_tv.setTypeface(font);
        menu_count_collision_en_cb = (CheckBox) count_layout.findViewById(R.id.conf_count_collision_en);
        menu_count_collision_en_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				gl.setColision(isChecked);
			}});
        
        // Max 39 gives 40 positions, shown to the user as 1 to 40 ants.
        menu_count_sb.setMax(39);
        menu_count_tv = (TextView) count_layout.findViewById(R.id.conf_count_text);
        menu_count_tv.setTypeface(font);
        menu_count_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Progress 0 reads "1 ant"; any other value is plural, e.g. 4 reads "5 ants".
				menu_count_tv.setText(String.valueOf(progress+1) + (progress == 0 ? " ant" : " ants"));
			}
		});
        
        //setup speed layout
        menu_speed_sb = (SeekBar) speed_layout.findViewById(R.id.conf_speed_seekbar);
        menu_speed_rand_sb = (SeekBar) speed_layout.findViewById(R.id.conf_speed_rand_seekbar);
        menu_speed_tv = (TextView) speed_layout.findViewById(R.id.conf_speed_text);
        menu_speed_rand_tv = (TextView) speed_layout.findViewById(R.id.conf_speed_rand_text);
        menu_speed_rand_en_cb = (CheckBox) speed_layout.findViewById(R.id.conf_speed_rand_en);
        menu_speed_tv.setTypeface(font);
        menu_speed_rand_tv.setTypeface(font);
        // Max 10 gives the 0–10 range that progressToSpeed buckets.
        menu_speed_sb.setMax(10);
        menu_speed_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				menu_speed_tv.setText("Speed: " + progressToSpeed(progress));
				// Passes -1 in the randomization slot, since only the base speed changed; the
				// randomization bar below does the reverse.
				gl.setSpeed(progress,-1);
			}
		});
        menu_speed_rand_sb.setMax(10);
        menu_speed_rand_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Each step is 10%, e.g. progress 7 reads "Randomize by: 70%".
				menu_speed_rand_tv.setText("Randomize by: " + String.valueOf(progress*10) + "%");
				gl.setSpeed(-1,progress);
			}
		});
        menu_speed_rand_en_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Disabling the bar keeps its value; only its input is blocked.
				menu_speed_rand_sb.setEnabled(isChecked);
				gl.testOn3ants(isChecked);
			}
		});
        
        //setup size layout
        menu_size_sb = (SeekBar) size_layout.findViewById(R.id.conf_size_seekbar);
        menu_size_rand_sb = (SeekBar) size_layout.findViewById(R.id.conf_size_rand_seekbar);
        menu_size_tv = (TextView) size_layout.findViewById(R.id.conf_size_text);
        menu_size_rand_tv = (TextView) size_layout.findViewById(R.id.conf_size_rand_text);
        menu_size_rand_en_cb = (CheckBox) size_layout.findViewById(R.id.conf_size_rand_en);
        menu_size_tv.setTypeface(font);
        menu_size_rand_tv.setTypeface(font);
        menu_size_sb.setMax(10);
        menu_size_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				menu_size_tv.setText("Size: " + progressToSize(progress));
				// Passes -1 in the randomization slot, since only the base size changed; the
				// randomization bar below does the reverse.
				gl.setSize(progress,-1);
			}
		});
        menu_size_rand_sb.setMax(10);
        menu_size_rand_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Each step is 10%, e.g. progress 3 reads "Randomize by: 30%".
				menu_size_rand_tv.setText("Randomize by: " + String.valueOf(progress*10) + "%");
				gl.setSize(-1,progress);
			}
		});
        menu_size_rand_en_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				menu_size_rand_sb.setEnabled(isChecked);
				// The preview's testOn3ants mode follows the checkbox, as in the speed submenu.
				gl.testOn3ants(isChecked);
			}
		});
        
        //setup refresh rate layout 
        rb_fps_l = (RadioButton) refresh_layout.findViewById(R.id.fps_l);
        rb_fps_m = (RadioButton) refresh_layout.findViewById(R.id.fps_m);
        rb_fps_h = (RadioButton) refresh_layout.findViewById(R.id.fps_h);
        rb_fps_l.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The isChecked test ignores the callbacks for a button being unchecked, so only
				// the newly chosen rate reaches the preview.
				if (isChecked) gl.setFPS(10);
			}
		});
        rb_fps_m.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) gl.setFPS(15);
			}
		});
        rb_fps_h.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) gl.setFPS(20);
			}
		});
        rb_fps_l.setTypeface(font);
        rb_fps_m.setTypeface(font);
        rb_fps_h.setTypeface(font);
	}
	
	/**
	 * The reverse slide animations are used for the switch back, then the forward ones are
	 * restored, so the next submenu still opens with the forward slide.
	 */
	private void gotoMainMenu() {
		//use the reverse animations for going back, then restore the forward ones
		settings_layout.setInAnimation(ctx,R.anim.anim_left_in);
		settings_layout.setOutAnimation(ctx,R.anim.anim_right_out);
		settings_layout.setDisplayedChild(LAYOUT_MAIN_MENU);
		settings_layout.setInAnimation(ctx,R.anim.anim_right_in);
		settings_layout.setOutAnimation(ctx,R.anim.anim_left_out);
	 }
	
	/**
	 * Defaults when nothing is stored: 10 ants, size 3 (S), size randomization 5, speed 3 (Slow),
	 * speed randomization 5, refresh rate 20 (High), first run true, collision off. The button
	 * labels are then built from these values and their trailing words shrunk.
	 */
	private void loadSettingsOrDefaults() {
        settings_conf_count = sp.getInt(getResources().getString(R.string.service_conf_count_key), 10);
        settings_conf_size = sp.getInt(getResources().getString(R.string.service_conf_size_key), 3);
        settings_conf_size_rand = sp.getInt(getResources().getString(R.string.service_conf_size_rand_key), 5);
        settings_conf_size_rand_en = sp.getBoolean(getResources().getString(R.string.service_conf_size_rand_en_key), true);
        settings_conf_speed = sp.getInt(getResources().getString(R.string.service_conf_speed_key), 3);
        settings_conf_speed_rand = sp.getInt(getResources().getString(R.string.service_conf_speed_rand_key), 5);
        settings_conf_speed_rand_en = sp.getBoolean(getResources().getString(R.string.service_conf_speed_rand_en_key), true);
        settings_conf_refresh_rate = sp.getInt(getResources().getString(R.string.service_conf_refresh_rate_key), 20);
        settings_conf_first_time_launch_key = sp.getBoolean(getResources().getString(R.string.service_conf_first_time_launch_key), true);
        settings_conf_collision_detection = sp.getBoolean(getResources().getString(R.string.service_conf_collision_key), false);

        //change buttons text according to default/last settings        
    	b_conf_count.setText(String.valueOf(settings_conf_count)+
    			(settings_conf_count == 1 ? "\n ant" : "\n ants"),BufferType.SPANNABLE);
    	// The space before the line break leaves "size" as the last 4 characters, so the span
    	// below still covers just that word.
    	b_conf_size.setText(progressToSize(settings_conf_size)+" \nsize",BufferType.SPANNABLE);
    	b_conf_speed.setText(progressToSpeed(settings_conf_speed)+" \nspeed",BufferType.SPANNABLE);
    	if (settings_conf_refresh_rate == 10) 
    		b_conf_refresh_rate.setText("Low \nrefresh rate",BufferType.SPANNABLE);
    	else if (settings_conf_refresh_rate == 15)
    		b_conf_refresh_rate.setText("Medium \nrefresh rate",BufferType.SPANNABLE);
    	else if (settings_conf_refresh_rate == 20) 
    		b_conf_refresh_rate.setText("High \nrefresh rate",BufferType.SPANNABLE);

    	// Each span runs from length minus the tail length to the end; e.g. "10\n ants" has length
    	// 8, so characters 4 to 8, "ants", are shrunk.
    	str = (Spannable) b_conf_count.getText();
    	str.setSpan(new RelativeSizeSpan(FONT_SIZESPAN),
	    		(b_conf_count.length()-4), b_conf_count.length(), 
	    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	str = (Spannable) b_conf_size.getText();
    	str.setSpan(new RelativeSizeSpan(FONT_SIZESPAN),
    		(b_conf_size.length()-4), b_conf_size.length(), 
    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	str = (Spannable) b_conf_speed.getText();
    	str.setSpan(new RelativeSizeSpan(FONT_SIZESPAN),
	    		(b_conf_speed.length()-5), b_conf_speed.length(), 
	    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	str = (Spannable) b_conf_refresh_rate.getText();
    	str.setSpan(new RelativeSizeSpan(FONT_SIZESPAN),
	    		(b_conf_refresh_rate.length()-12), b_conf_refresh_rate.length(), 
	    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	   
	/**
	 * All values go into one chained edit on the editor made in init, and commit writes them at
	 * once; the first-time flag is always stored as false, so the notice appears only until the
	 * first save.
	 */
	private void saveSettings() {
        spe.putInt(getResources().getString(R.string.service_conf_count_key), settings_conf_count)
           .putInt(getResources().getString(R.string.service_conf_size_key), settings_conf_size)
           .putBoolean(getResources().getString(R.string.service_conf_size_rand_en_key), settings_conf_size_rand_en)
           .putInt(getResources().getString(R.string.service_conf_size_rand_key), settings_conf_size_rand)
           .putInt(getResources().getString(R.string.service_conf_speed_key), settings_conf_speed)
           .putBoolean(getResources().getString(R.string.service_conf_speed_rand_en_key), settings_conf_speed_rand_en)
           .putInt(getResources().getString(R.string.service_conf_speed_rand_key), settings_conf_speed_rand)
           .putInt(getResources().getString(R.string.service_conf_refresh_rate_key), settings_conf_refresh_rate)
           .putBoolean(getResources().getString(R.string.service_conf_first_time_launch_key), false)
           .putBoolean(getResources().getString(R.string.service_conf_collision_key), settings_conf_collision_detection)
           .commit();
	}
	
	//make back button go to main menu
	//also make it discard any changes, since they are unwanted.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Action 0 is KeyEvent.ACTION_DOWN. Inside a submenu, back rebuilds the preview from the
		// unchanged fields and returns to the main menu, which drops whatever the controls
		// changed; on the main menu the default handling runs, leaving without saving.
		boolean handled = false;
		//if not on the main menu then go there
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == 0
				&& settings_layout.getDisplayedChild() != LAYOUT_MAIN_MENU) {
				//even if something changed this discards any changes
				gl.testOn3ants(false);
				gl.setFPS(settings_conf_refresh_rate);
				gl.setSize(settings_conf_size,settings_conf_size_rand);
				gl.setSpeed(settings_conf_speed,settings_conf_speed_rand);
				// Collision is reset here too because its checkbox listener may have changed the
				// preview already.
				gl.setColision(settings_conf_collision_detection);
	        	gotoMainMenu();
			handled = true;
		} else
		  handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	
    @Override
    public void onPause() {
            // The null check matters because onDestroy clears gl.
            if (gl != null)
                    gl.onPause();
            super.onPause();
    }
    
    @Override
    public void onResume() {
            // Resume is forwarded only while the preview view still exists.
            if (gl != null)
                    gl.onResume();
            super.onResume();
    }
    
    @Override
    public void onDestroy() {
            // The preview is paused and its reference dropped before the activity is torn down.
            if (gl != null) {
                    gl.onPause();
                    gl = null;
    }
            super.onDestroy();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu comes from the main_menu resource; onOptionsItemSelected handles its
		// items.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.main_menu_more_rate: {
			// Opens this package's store details page through the market scheme; if no app handles
			// it, the exception is caught and nothing happens.
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + getPackageName()));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app store is installed; the screen stays as it is.
			}
			break;
		}
		case R.id.main_menu_more_gonp: {
			// Opens a store search through the market scheme; a missing handler is caught the same
			// way.
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:ExampleDev"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app store is installed; the screen stays as it is.
			}
			break;
		}
		case R.id.main_menu_more_appwall: {
			// The AirPlay instance is created on first use and reused on later selections.
			if (airpush == null) airpush = new AirPlay(this, null, false);
			airpush.startAppWall();
			break;
		}
		}
		// Returns true for every item, including ones not matched above.
		return true;
	}
}
