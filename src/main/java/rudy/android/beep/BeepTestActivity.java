/*
 * Runs a timed shuttle-run fitness test on one screen: a chain of countdown timers beeps at the
 * end of each shuttle, raises the speed level by level, and at the end shows an estimated VO2max.
 * isRunning moves through 0 (ready), 2 (running) and 1 (stopped). init_display reads settings and
 * resets counters, the start button leads through an optional lead-in to start_up, startRun runs
 * one shuttle whose onFinish advances the counts and calls startRun again, and stopRun cancels
 * every timer. Sound volume follows the music stream, and an optional accelerometer check stops a
 * run when the phone stays still.
 */
package rudy.android.beep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * The activity handles clicks for its four buttons and also listens to the accelerometer; that
 * listener is registered in start_up only when auto_stop is on, and removed in stopRun.
 */
public class BeepTestActivity extends Activity implements View.OnClickListener, SensorEventListener {
	
	protected String TAG = "Beep:Test";	// TAG for error management

	protected ImageButton startimg;		// Start/Stop/Reset
	protected TextView tv_auto_stop;	// Auto Stop Warning
	protected ImageButton hamburger;	// Action Items
	protected ImageButton show_vo2max_norms;
	protected ImageButton screenshot;
	
	protected TextView runLevelLabel;
	protected TextView vo2maxlabel;
	protected TextView showLevelSecs;
	protected TextView showSpeed;
	protected TextView distanceLabel;
	protected TextView runTimeLabel;

	private CircularProgressIndicator levelProgress;
	private CircularProgressIndicator lapProgress;
	
	/**
	 * check_movement sets this false at each shuttle start and onSensorChanged sets it true; it is
	 * read when the two-second move timer ends.
	 */
	private Boolean movement_detected;	
	boolean quoteShown;					// Quote already shown for this run
	protected int isRunning;			// (0=ready, 1=stopped, 2=running)
	boolean show_quote;
	boolean do_vibrate;					// Vibrations
	boolean built_in_beep;				// Use the built-in beep vs. media/alarm based beeps
	boolean enhanced_bluetooth;			// Play the tick-tock tone instead of the bluetooth tone
	boolean halfway_sound;				// Add sound and vibration when 'a' beep is half way
	protected long launch_count;
	int SHUTTLEDISTANCE;				// Shuttle distance (20 or 15)
	boolean hasStarted;					// Has the test started?
	private Boolean auto_stop;					// Automatically stop the app if the phone is not moved
	/**
	 * False until the first accelerometer reading after start_up; that reading only seeds mLastX,
	 * mLastY and mLastZ, so the first delta is not measured against zero.
	 */
	private Boolean mInitialized;
	private SensorManager mSensorManager;		// Wiring for accelerometer
	private Sensor mAccelerometer;
	/**
	 * The previous reading on each axis; movement is judged between consecutive samples, not
	 * against a resting position.
	 */
	private float mLastX, mLastY, mLastZ;
	private Boolean autoStopped;
	boolean eight_kph_start;			// Use a starting speed of 8km/h vs. 8.5 km/h
	boolean rbw_vo2max;					// Use RBW's VO2max equation
	protected long prev_level_speed;	// The previous level's speed (NOT an average)
	protected int prev_level_max_shuttles;	// In the previous level how many shuttles did you complete
	boolean lead_in;					// 5 second timer before the first run
	boolean show_level_in_progress_caution = true;	// Display a caution that a default value will be used if no choice is made
	boolean show_level_in_progress;		// Show level in progress
	boolean stop_run_dialog;			// Whether to display a confirmation dialog when stop run is pressed
	boolean luc_leger = true;			// Luc Leger or Original Beep Test
	boolean blockVolumeChange;			// Prevent changing volume during the run
	boolean level_voice_cue;			// Play a voice cue before starting a level
	
	/**
	 * Counts the 100 ms ticks of the current shuttle and is reset by startRun, so the cues keyed
	 * to ticks 6 and 8 land early in each shuttle.
	 */
	private int ticks;
	
	/**
	 * Chosen in settings and loaded by get_preferences at each start; SoundBeep plays them when
	 * the built-in beep is off.
	 */
	protected Ringtone level_rt, shuttle_rt;
	AudioManager am;
	/**
	 * Music-stream volume as a fraction from 0 to 1, used for both channels of every SoundPool
	 * play; set in onCreate and refreshed by SettingsContentObserver.
	 */
	private float myVolume;
	DBAdapter db;						// Quotes database
	/**
	 * Wall-clock time taken in start_up; onFinish measures run_time and the timing correction from
	 * it, so small errors in the summed 100 ms ticks do not build up.
	 */
	protected long start_millis;			
	protected long run_mSecsbetwnBeeps;		// 8500 (speed at level 1 in m/h) x 20 (meters) [/3600000 ms/hr]
	protected long run_time;				// Total Run Time in millisecs
	protected long runSpeed;				// Current Speed in m/h
	/**
	 * Set to runLevel_TotmSecs at the start of each level and lowered by one beep interval in each
	 * onFinish; the level ends when less than one interval is left.
	 */
	protected long runLevel_mSecs;			// millisecs left to complete the current level
	protected int runLevel;					// Current level
	protected int level_shuttles;			// completed shuttles in the current level
	protected long runLevel_TotmSecs;		// Total mSecs once per the current level
	protected long shuttles_done;			// Total completed shuttles
	protected CountDownTimer runBeepDownTimer;	// The run beep countdown timer
	protected CountDownTimer moveTimer;		// To check if the phone has moved after a beep
	protected CountDownTimer leadinTimer;	// For the lead-in timer
	final long COUNTDOWN_INTERVAL = 100;	// milliSecs for beep countdown timer tick
	final long LEAD_IN_COUNTDOWN_INTERVAL = 200;	// To keep it even, 200 (Lead-in)*5 = 1000
	final long MIN_MSECS_EACH_LEVEL = 60000;	// Minimum duration of a level
	final long INITIAL_RUN_SPEED = 8500;	// in m/h (8.5 km/h)
	final long RUNSPEEDINCREMENT = 500;		// In m/h
	int DEFAULT_RUN_DISTANCE = 20;			// default shuttle distance (20m)
	final int NOTIFICATION_TIME = 1000;
	final int LEAD_IN_TIME = 5000;		// Beeps before the first shuttle; 5000/LEAD_IN_COUNTDOWN_INTERVAL = 25 
	final int MIN_VO2MAX_DISTANCE = 0;	// change this to some required min; 0: remove
	View mlayout;
	
	PowerManager pm;
	PowerManager.WakeLock wl;			// The wake lock held during a run

	/**
	 * Order matters here: views are looked up before listeners are attached, and init_sounds
	 * creates the AudioManager that set_MyVolume and the swipe handlers read. The settings
	 * observer registered at the end is removed in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beep);

		mlayout = findViewById(R.id.main_layout);
		mlayout.setBackgroundResource(R.drawable.black_bg);
		
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running so the timers keep beeping with the screen
		// off; it is acquired on start and released in stopRun only if held.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		
		try {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// A failure here leaves mAccelerometer null, and init_display then forces auto_stop
			// off.
			mAccelerometer = mSensorManager .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} catch (Exception e) { e.printStackTrace(); }
		
		connect_interface();
		setup_listeners();
		
		try { // show the version at the bottom of the screen
		      String version =  this.getPackageManager().getPackageInfo(this.getPackageName() , 0).versionName;
		      TextView versionlabel = findViewById(R.id.textVersion);
		      versionlabel.setText(version);
		} catch (PackageManager.NameNotFoundException e) { Log.e(TAG, e.getMessage()); }
		
		
		// With false, stored values are kept and only missing keys get the XML defaults.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		init_sounds(); // init tones for preview

		db = new DBAdapter(this, getString(R.string.dbadapter_db_name), Integer.parseInt(getString(R.string.dbadapter_db_version)) );
		
		caution_airplane_mode();

		mSettingsContentObserver = new SettingsContentObserver(new Handler());
		getApplicationContext().getContentResolver().registerContentObserver( Settings.System.CONTENT_URI, true, mSettingsContentObserver);
		
		// Must come after init_sounds, which assigns am.
		set_MyVolume();
	}

	private void set_MyVolume() {
		// Example: a stream at 9 out of a maximum of 15 gives 0.6.
		myVolume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	private void connect_interface() {
		hamburger = findViewById(R.id.hamburger);
		startimg = findViewById(R.id.startimg);
		show_vo2max_norms = findViewById(R.id.show_vo2max_norms);
		
		runLevelLabel = findViewById(R.id.level_count_label);	
		distanceLabel = findViewById(R.id.distance_label);		
		runTimeLabel = findViewById(R.id.run_time_label);
		showLevelSecs = findViewById(R.id.show_level_secs);	
		vo2maxlabel = findViewById(R.id.vo2maxlabel);
		
		showSpeed = findViewById(R.id.current_speed);
		
		levelProgress = findViewById(R.id.levelProgress);
		lapProgress = findViewById(R.id.lapProgress);
		
		tv_auto_stop = findViewById(R.id.auto_stop);	
		
		screenshot = findViewById(R.id.screenshot);
		
	}
		
	private void setup_listeners() {
		startimg.setOnClickListener(this);
		hamburger.setOnClickListener(this);
		show_vo2max_norms.setOnClickListener(this);
		screenshot.setOnClickListener(this);
		swipe_listener(true);
	}

	protected int start_button_color = Color.GRAY;
	protected int stop_button_color = Color.GRAY;

	private SoundPool soundPool;
	private int[] soundID = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};	
	// [22] = Bluetooth test tone, [23] = auto-stop voiceover, [24] = built-in beep, [25] = halfway beep
	final Context app_context = this;

	/**
	 * Builds the SoundPool with media usage and starts loading every clip in the background. It
	 * then binds the hardware volume keys to the music stream and sets the ringer to normal.
	 * Unless the check_80 setting is off, it warns when the music volume is under 80 percent.
	 */
	private void init_sounds() {	
		
		// Build SoundPool...
		AudioAttributes audioAttrib = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN )
				.build();
		soundPool = new SoundPool.Builder()
				.setAudioAttributes(audioAttrib)
				.build();

		// soundID entries stay 0 until their load calls return in the background task.
		new LoadSounds().execute();
		
		try {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} catch (Exception e) { 
			Toast.makeText(getApplicationContext(), "Caution: Error with audio control - setVolumeControlStream. You may need to turn off other music or video apps." , Toast.LENGTH_LONG).show();
		}

		// am is assigned here and read later by set_MyVolume, check_volume_min_80, the swipe
		// handlers and the settings observer.
		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		try {
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} catch (Exception e) { 
			Toast.makeText(getApplicationContext(), "Caution: Error with audio control - ringermode. You may need to turn off other music or video apps." , Toast.LENGTH_LONG).show();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Boolean check_80 = prefs.getBoolean("check_80", true);
		if (check_80) check_volume_min_80();

	}


	public void check_volume_min_80() {

		float currentVolume = ((float) am.getStreamVolume(AudioManager.STREAM_MUSIC)) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Example: 11 of 15 is about 0.73, so the low-volume dialog appears; 12 of 15 is 0.8 and
		// does not.
		if (currentVolume < 0.8) {
			show_dialog(getResources().getString(R.string.lowvolumehdr) , getResources().getString(R.string.lowvolumesummary), AlertDialog.THEME_HOLO_LIGHT, false);
		}

	}

	/**
	 * loop is the SoundPool repeat count, so 0 plays once, 1 twice and 2 three times; priority and
	 * rate are fixed. A failure only shows a short toast.
	 */
	public void play_soundpool(int index, int loop) {	// index into soundID, loop count
		try {
			soundPool.play(soundID[index], myVolume, myVolume, 1, loop, 1f);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),"Caution: Error while trying to beep" , Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Coming back from settings rereads preferences only in the ready state; a result screen after
	 * a stop is left as it is.
	 */
	@Override 
	public void onResume() { 
		super.onResume(); 
		if (isRunning == 0) init_display();	// Not while stopped or running (1=stopped, 2=running) 
	}

	private SettingsContentObserver mSettingsContentObserver;
	@Override public void onDestroy() {
		super.onDestroy(); 
		// Releases what onCreate set up; the SoundPool cannot play after release.
		getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		soundPool.release();
	}
	
	
	// Calculate number of shuttle runs possible in a level.
	// If roundUp is 'true' then reaching speed of level is taken into consideration  
	static public long calc_level_runs(long runSpeed, long distance, long MIN_MSECS_EACH_LEVEL, Boolean roundUp) {
		 
		long millis_in_a_sec = 1000;
		// Milliseconds per shuttle: 1000 x 3600 x metres / (metres per hour). At 8500 m/h over
		// 20 m that is 72000000 / 8500 = 8470 ms; integer division drops the .58. runSpeed must be
		// above zero, or this divides by zero.
		long millisEachTurn = (millis_in_a_sec * 3600 * distance) / runSpeed;
		// Whole shuttles that fit in the minimum level time: 60000 / 8470 = 7 for 8500 m/h over 20
		// m.
		long level_runs = MIN_MSECS_EACH_LEVEL / millisEachTurn; 
		
		if (roundUp) {
			// Time left over after the whole shuttles. At 8500 m/h, 60000 - 7 x 8470 = 710 is
			// under half a shuttle (4235), so the count stays 7. At 8000 m/h, shuttles of 9000 ms
			// leave 6000 after 6, which reaches 4500, so the count becomes 7.
			long leftoverTime = Math.abs(MIN_MSECS_EACH_LEVEL - (level_runs*millisEachTurn));
			 
			if  (leftoverTime >=  (millisEachTurn/2)) {
				level_runs++; //round up the reaching speed
				}
			return (level_runs);

		} else {
			// Without rounding, 7 shuttles take 59290 ms, which fits within 60000, so 8 are
			// returned.
			if ((level_runs * millisEachTurn) <= MIN_MSECS_EACH_LEVEL) {
				return (level_runs+1); //round it at least to get to the speed
			} else {
				return (level_runs);
				}
		}
	}


	/**
	 * Resets a run to the ready state from current preferences. Start speed is 8500 or 8000 m/h
	 * and the shuttle 20 or 15 m; all counters go to zero, and the first beep interval and level
	 * length are set before the labels are redrawn. It also drives the one-time cautions and the
	 * occasional quote. It is called from onResume in the ready state and when reset is pressed
	 * after a stop.
	 */
	public void init_display() {
		
		runSpeed = INITIAL_RUN_SPEED;
		SHUTTLEDISTANCE = DEFAULT_RUN_DISTANCE;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		built_in_beep = prefs.getBoolean("built_in_beep", false);
		do_vibrate = prefs.getBoolean("do_vibrate", false);
		// my_vibrator is set only when vibration is on, and vibrateIt is only called under the
		// same flag.
		if (do_vibrate) my_vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		blockVolumeChange = prefs.getBoolean("blockVolumeChange", false);
		luc_leger = prefs.getBoolean("luc_leger", true);
		eight_kph_start = prefs.getBoolean("eight_kph_start", false);
		if (eight_kph_start) runSpeed = 8000; 
		if (prefs.getBoolean("fifteen_meter", false)) SHUTTLEDISTANCE = 15;
		lead_in = prefs.getBoolean("lead_in", false);
		show_level_in_progress = prefs.getBoolean("show_level_in_progress", true);
		stop_run_dialog = prefs.getBoolean("stop_run_dialog", false);
		halfway_sound = prefs.getBoolean("halfway_sound", false);	
		enhanced_bluetooth = prefs.getBoolean("enhanced_bluetooth", false);			
		show_quote = prefs.getBoolean("show_quote", true);
		rbw_vo2max = prefs.getBoolean("rbw_vo2max", false);
		
		// -1 marks a first launch; afterwards launch_count rises by one at each reset after a run.
		launch_count = prefs.getLong("launch_count", -1);
		if (launch_count == -1) {
		  // One-time Check for level-in-progress
		  caution_level_in_progress(); 
		  
		  SharedPreferences.Editor editor = prefs.edit();
		  editor.putLong("launch_count", 0);
		  editor.commit();
		  launch_count = 0;
		}
		Boolean caution_once = prefs.getBoolean("caution_once", false);
		// launch_count is at least 0 by now, so the general caution appears at the first
		// init_display after install and not again once caution_once is saved.
		if ((launch_count >= 0) && (caution_once == false)) {
			String appName = getResources().getString(R.string.app_name);
			show_dialog(appName + " " + getResources().getString(R.string.cautiononce) , appName + " " + getResources().getString(R.string.cautionmsg), AlertDialog.THEME_HOLO_LIGHT, false);
		 	SharedPreferences.Editor editor = prefs.edit();
		 	editor.putBoolean("caution_once", true);
		 	editor.commit();
		}				
		
		// Auto stop needs an accelerometer; without one the setting is ignored and the label
		// hidden.
		if (mAccelerometer != null) {
			auto_stop = prefs.getBoolean("auto_stop", false);
			if (auto_stop) {
				String mval = prefs.getString("movement_sensitivity", "8");
				// A blank stored value falls back to 8.0.
				if (mval.length() == 0) MOVEMENT_SENSITIVITY = 8.0f; else MOVEMENT_SENSITIVITY = Float.parseFloat(mval);
				}
			
		} else {
			auto_stop = false;
		}
		
		if (auto_stop) {
			tv_auto_stop.setVisibility(View.VISIBLE);
			tv_auto_stop.setText(getString(R.string.autostop));			
		} else {
			tv_auto_stop.setVisibility(View.GONE);
		}

		
		// Calculate the time between beeps
		run_mSecsbetwnBeeps = (SHUTTLEDISTANCE * 3600000) / runSpeed; //m/km/3600000ms in an hr/8 --> x ms per shuttle
		
		runLevel = 0;
		shuttles_done = 0;
		run_time= 0;
		isRunning = 0;
		
		final boolean screen_visibility_check = prefs.getBoolean("screen_visibility_check", true); 
				
		level_shuttles = 0;
		// The interval is distance x 3600000 / speed: 72000000 / 8500 = 8470 ms at 20 m, 54000000
		// / 8500 = 6352 ms at 15 m, 9000 ms at 8000 m/h. The level length is whole shuttles times
		// the interval: 7 x 8470 = 59290 ms in luc_leger mode at the default start.
		runLevel_mSecs = runLevel_TotmSecs = ( calc_level_runs(runSpeed, SHUTTLEDISTANCE, MIN_MSECS_EACH_LEVEL, this.luc_leger) * run_mSecsbetwnBeeps);
		
		init_display_text();	// always upon onResume()
		
		levelProgress.setProgress(100, 100);
		lapProgress.setProgress(100, 100);
		
		// Posting waits until layout is done, so the hamburger button's position on screen is
		// known.
		if (screen_visibility_check) mlayout.post(new Runnable() { // warn if the layout does not fit on the screen
		    public void run() {
		        if (!isViewFullyVisible(hamburger)) { 
		        	show_dialog(getResources().getString(R.string.fontsizetoolarge)
		        			, getResources().getString(R.string.fontsizemsg), 0, false);
		        }
		    }
		});

	// Shows on init_display calls where launch_count is 3, 8, 13 and so on; quoteShown keeps it to
	// once, and it is cleared only on reset.
	if (launch_count % 5 == 3) { // Every 5 launches (starting at the 3rd)
		if ((show_quote) & (quoteShown == false)) {
			show_quote();
			quoteShown = true;
		}
	}

		
	} // end init display

	private void caution_airplane_mode() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Boolean check_airplane = prefs.getBoolean("check_airplane", false);

		if (!check_airplane) return;

		// The dialog appears only when airplane mode reads as off.
		if (Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
		} else {
			show_dialog(getResources().getString(R.string.airplanehdr)
					, getResources().getString(R.string.airplanemsg), AlertDialog.THEME_HOLO_LIGHT, false);
		}
		
	}

	/**
	 * Shown once, on the first launch. The "1" choice keeps level numbering as it is. The "0"
	 * choice turns show_level_in_progress off for this session and in saved settings, then redraws
	 * the level label.
	 */
	private void caution_level_in_progress() {
		
			AlertDialog.Builder alert_dialog = new AlertDialog.Builder(BeepTestActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			alert_dialog.setCancelable(false);
			alert_dialog.setTitle(getResources().getString(R.string.show_level_in_progress_title));

			alert_dialog.setMessage(getResources().getString(R.string.show_level_in_progress_option) 
					+ "\n\n" + getResources().getString(R.string.show_level_in_progress_prefer));

			alert_dialog.setPositiveButton(getResources().getString(R.string.start_from) + " 1", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			alert_dialog.setNegativeButton(getResources().getString(R.string.start_from) + " 0", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					show_level_in_progress = false;
					showLevelCount(runLevel, -1);
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putBoolean("show_level_in_progress", false);
					editor.commit();
					}
				});

			alert_dialog.create().show();

		}

	/**
	 * Compares the view's bottom edge on screen with the display height; a view pushed below the
	 * screen by large fonts fails.
	 */
	private boolean isViewFullyVisible(View view) { // Check if the view is visible or not
		  DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		  int heightPixels = displayMetrics.heightPixels;
		  int[] location = {0, 0};
		  view.getLocationOnScreen(location);
		  int viewBottom = location[1] + view.getHeight();
		  if (heightPixels >= viewBottom) return true;
		  return false;
		}

	/**
	 * Draws the ready-state screen from values set by init_display; result labels and post-run
	 * buttons are hidden, and the start and menu buttons shown.
	 */
	public void init_display_text() {	
		display_beep_time(run_mSecsbetwnBeeps);
		display_level_time(runLevel_mSecs);
		showLevelCount(runLevel, -1);
		showSpeed.setText(String.format(Locale.US,"%.1f", runSpeed/1000.0) 
				+ " " + getResources().getString(R.string.kph)
				+ " [" + SHUTTLEDISTANCE + "m]");
		showLevelSecs.setVisibility(View.GONE);		
		vo2maxlabel.setVisibility(View.GONE);		
		display_run_time(0);	
		display_distance_run();
		show_vo2max_norms.setVisibility(View.GONE);	
		screenshot.setVisibility(View.GONE);
		hamburger.setVisibility(View.VISIBLE);
		startimg.setVisibility(View.VISIBLE);
	}



	public void display_beep_time(long runMS) {
		try {
			// runMS is the time left in the shuttle, so the ring fills with elapsed time: 4000
			// left of 8470 shows 4470 of 8470.
			lapProgress.setProgress(run_mSecsbetwnBeeps - runMS, run_mSecsbetwnBeeps);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void display_level_time(long milliSeconds) {
		try {
			// milliSeconds is time left in the level; negatives are clamped to 0 so the ring never
			// passes full.
			if (milliSeconds < 0) milliSeconds = 0;
			long level_secs = runLevel_TotmSecs - milliSeconds;
			levelProgress.setProgress(level_secs, runLevel_TotmSecs);
			
		} catch (Exception e) { e.printStackTrace(); }

	}


	public void display_run_time(long milliSeconds) {
		// Example: 65300 ms is 65 s, shown as 1:05; minutes are not capped at 59.
		long totalSeconds = milliSeconds / 1000;
		long mins = totalSeconds / 60;
		long secs = (totalSeconds - (mins * 60));
		String totTime;
		if (secs < 10) {
			totTime = mins + ":" + "0" + secs;
		} else {
			totTime = mins + ":" + secs;
		}
		runTimeLabel.setText(totTime);
	}

	public void display_distance_run() {
		// Example: 12 shuttles of 20 m shows 240 m [12].
		String distVal = (shuttles_done * SHUTTLEDISTANCE) + " m" + " [" + shuttles_done + "]";
		distanceLabel.setText(distVal);
	}

	public void showLevelCount(int shownRunLevel, int shuttleCount) {
		String shownLevel;
		if (show_level_in_progress) {
			// shuttleCount is zero-based and shown plus one. With show_level_in_progress the
			// current level is shown, else the one before it: level 3 with 2 shuttles done shows
			// 3.3 or 2.3, and -1 makes the shuttle part 0.
			shownLevel=(shownRunLevel) + "." + (shuttleCount+1);
		} else {
			shownLevel=(shownRunLevel-1) + "." + (shuttleCount+1);
		}
		runLevelLabel.setText(shownLevel);
		
	}


	/**
	 * Runs one shuttle. A countdown of the current beep interval ticks every 100 ms, updating the
	 * rings and clock and playing cues. Its onFinish records the shuttle, moves to the next level
	 * when the level time is used up, beeps, and calls startRun again. Each call replaces
	 * runBeepDownTimer with the new timer, which is the one stopRun cancels.
	 */
	public void startRun() {
 
		showLevelCount(runLevel, level_shuttles);
		// The interval is captured here, so a change to run_mSecsbetwnBeeps in onFinish only
		// applies to the next shuttle's timer.
		final long runMilliSecs = run_mSecsbetwnBeeps;
		
		ticks = 0;
		if (do_vibrate) vibrateIt(200);
		// A fresh two-second movement check starts with every shuttle.
		if (auto_stop) check_movement(); 
		
		runBeepDownTimer = new CountDownTimer(runMilliSecs, COUNTDOWN_INTERVAL) {
			
			boolean halfway_played = false;			
			long halfMilliSecs = runMilliSecs / 2;

			public void onTick(long millisecondsLeft) {
				
				ticks++;
				display_beep_time(millisecondsLeft);
				// runLevel_mSecs is lowered only in onFinish, so the level time left is that value
				// minus this whole shuttle plus what remains of it: 59290 - 8470 + 4000 = 54820.
				display_level_time(runLevel_mSecs - run_mSecsbetwnBeeps + millisecondsLeft);
				// The tick sum is only for display between beeps; onFinish resets run_time from
				// the wall clock.
				run_time += COUNTDOWN_INTERVAL;
				display_run_time(run_time);
				
				// Fires once per shuttle, at the first tick past the halfway point.
				if (halfway_sound && !halfway_played && halfMilliSecs > millisecondsLeft) {
					halfway_played = true;
					if (do_vibrate) vibrateIt(100); // half time vibrate
					play_soundpool(25,0);
				}
				
				// On the first shuttle of each level, at tick 8, the clip for the level number
				// plays. Level 1 is skipped when the lead-in has already counted down. The index
				// follows the same numbering as showLevelCount.
				if ((level_voice_cue) && (level_shuttles == 0) && (((runLevel > 1) || (lead_in == false))) && (ticks == 8))
					if (show_level_in_progress) {
						play_soundpool(runLevel, 0);
					} else {
						play_soundpool(runLevel-1, 0);
					}

			// A second buzz on the first shuttle of a level, at tick 6, follows the 200 ms buzz
			// from startRun to mark the new level.
			if ((level_shuttles == 0) && (do_vibrate) && (ticks == 6)) vibrateIt(200);

			}
			
			
			public void onFinish() {

				level_shuttles++;
				// Replaces the tick-based sum with real elapsed time.
				run_time = System.currentTimeMillis() - start_millis; // just to add to the overall stopwatch
				display_run_time(run_time);
				// At the default start, after the seventh shuttle 59290 - 7 x 8470 = 0 is less
				// than one interval, so the level ends.
				runLevel_mSecs -= run_mSecsbetwnBeeps;

				shuttles_done++;
				display_distance_run();
				
				// At least one more whole shuttle fits in this level, so only a shuttle beep
				// plays.
				if (runLevel_mSecs >= run_mSecsbetwnBeeps) {
					
					if (built_in_beep) {
						play_soundpool(24, 0);
					} else {
						new SoundBeep().execute("1");
					}
										
				} else { // Level Complete
						
						// Enter the previous level and speed
						prev_level_speed = runSpeed;
						// Kept so display_results can show the speed of the level just completed.
						prev_level_max_shuttles = level_shuttles;
						
						// Level 21 is the last; finishing it stops the run instead of raising the
						// speed.
						if (runLevel == 21) {
							stopRun();
							return;
						} else {
							
							// With the 8000 m/h start, level 1 is followed by a 1000 m/h step to
							// 9000; every later level adds 500.
							if (runLevel == 1 && eight_kph_start) {
								runSpeed += RUNSPEEDINCREMENT * 2;
							} else {
								runSpeed += RUNSPEEDINCREMENT;
							}
							
							String updatedspeed = String.format(Locale.US,"%.1f", runSpeed/1000.0);
							showSpeed.setText(updatedspeed + " " + getResources().getString(R.string.kph) + " [" + SHUTTLEDISTANCE + "m]");
						}
						
						// Compare the time taken so far with the expected time and correct --
						double cumul_milis_elapsed = System.currentTimeMillis() - start_millis;
						// Compares real elapsed time with the planned time of levels 1 to runLevel
						// from calc_cumulative_millis. Example after level 1: 59400 against 59294
						// gives a ratio of about 1.0018.
						long est_cumul_millis = calc_cumulative_millis(runLevel);
						float millis_factor = (float) (cumul_milis_elapsed / est_cumul_millis);
						float old_correction_factor = correction_factor; 
						// The ratio is raised to the power 3 x runLevel, then averaged with the
						// old factor at four to one. The result is clamped to 0.98 to 1.02.
						// Continuing the example: a power of about 1.0054 gives (1.0054 + 4) / 5,
						// about 1.0011.
						correction_factor = ((float) Math.pow(millis_factor, runLevel*3) + (WEIGHT_PREVIOUS_RUNS * old_correction_factor)) / (1 + WEIGHT_PREVIOUS_RUNS);
						if (correction_factor < 0.98f) correction_factor = 0.98f;	// Clamp the correction
						if (correction_factor > 1.02f) correction_factor = 1.02f;

						// The factor scales speed rather than time, so running late shortens the
						// beeps: at 9000 m/h and 1.0011, 72000000 / 9009 = 7992 ms instead of
						// 8000.
						run_mSecsbetwnBeeps = ((SHUTTLEDISTANCE * 3600000) / (long)(runSpeed * correction_factor));	// Correction factor based on precedings levels
						// The shuttle count uses the uncorrected speed, while the level length
						// uses the corrected interval.
						runLevel_mSecs = runLevel_TotmSecs = ( calc_level_runs(runSpeed, SHUTTLEDISTANCE, MIN_MSECS_EACH_LEVEL, luc_leger) * run_mSecsbetwnBeeps);

					  display_beep_time(run_mSecsbetwnBeeps);
					  display_level_time(runLevel_mSecs);
						// runLevel rises only after the timing check above, which needs the number
						// of the level just finished.
						runLevel++;
						
						level_shuttles = 0;
							showLevelCount(runLevel, level_shuttles);	
						  if (built_in_beep) {
						  	// Loop 1 plays the built-in beep twice to mark a new level, where a
						  	// shuttle beep plays once.
						  	play_soundpool(24, 1);
						  } else {
						  	 new SoundBeep().execute("0"); 
						 	}


				} 
				// Each finished shuttle schedules the next; the chain ends only when stopRun
				// cancels the timer or the level 21 branch returns before this call.
				startRun();
			}
		}.start();

	}


	Vibrator my_vibrator;
	/**
	 * length is in milliseconds, and alarm usage is attached to the vibration; errors are only
	 * printed.
	 */
	private void vibrateIt(int length) {
		try {
			my_vibrator.vibrate(VibrationEffect.createOneShot(length, VibrationEffect.DEFAULT_AMPLITUDE)
					, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
					setUsage(AudioAttributes.USAGE_ALARM).build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the label red and gives the runner two seconds after a beep to move the phone. If
	 * onSensorChanged has not set movement_detected by then, the auto-stop clip plays three times
	 * and the run stops with autoStopped set.
	 */
	private void check_movement() {
		
  	   movement_detected = false;
  	   
  	   tv_auto_stop.setTextColor(Color.RED);
  	   
		moveTimer = new CountDownTimer(2000, COUNTDOWN_INTERVAL){

			public void onTick(long millisUntilFinished) { }
			
			public void onFinish() {
				if ((auto_stop) && (movement_detected == false)) {
					play_soundpool(23, 2); // Auto-stop voiceover
					autoStopped = true;
					stopRun();				
				}
				
			}
			
		}.start();
	}
	
	
    MediaPlayer mp;
    
	/**
	 * Ends the run from any path: the stop button or its dialog, level 21, or auto stop. It stops
	 * the Bluetooth tone, cancels all three timers and shows results. It drops the wake lock and
	 * keep-screen-on flag and sets isRunning to 1, so the next start press resets.
	 */
	public void stopRun() {
		
        try {
            // The player is released only while it is playing.
            if (mp != null && mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
        } catch (Exception e) { e.printStackTrace(); } 
        
		// Swipe volume control was turned off in start_up.
		swipe_listener(true); // re-enable swipe after
		    
		if (runBeepDownTimer != null) runBeepDownTimer.cancel();
		if (leadinTimer != null) leadinTimer.cancel();
		if (moveTimer != null) moveTimer.cancel();
	    
		levelProgress.setProgress(100, 100);
		lapProgress.setProgress(100, 100);
		
		isRunning = 1;
		startimg.setImageResource(R.drawable.reset);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		display_results();
	   
		if (wl.isHeld()) wl.release();
		
		if (auto_stop) {
			tv_auto_stop.setTextColor(Color.YELLOW);
			tv_auto_stop.setText(getString(R.string.autostopped));
			mSensorManager.unregisterListener(this);
		}
		
		// MIN_VO2MAX_DISTANCE is 0, so one finished shuttle is enough to show these buttons.
		if ((shuttles_done * SHUTTLEDISTANCE) > MIN_VO2MAX_DISTANCE) {
			show_vo2max_norms.setVisibility(View.VISIBLE);
			screenshot.setVisibility(View.VISIBLE);
		}

	   hasStarted = false;
	   
	}


	public void display_results() {
		// The estimate comes back in thousandths and is divided by 1000 for display with one
		// decimal.
		String ss = getResources().getString(R.string.estvo2max) + " : " + String.format(Locale.US, "%.1f", calc_vo2_max(runSpeed, runLevel, level_shuttles, RUNSPEEDINCREMENT, SHUTTLEDISTANCE, MIN_MSECS_EACH_LEVEL, rbw_vo2max, luc_leger) / 1000.0f);
		showLevelSecs.setVisibility(View.VISIBLE);
		showLevelSecs.setTextColor(getResources().getColor(R.color.purple));
		showLevelSecs.setText(ss);
		vo2maxlabel.setVisibility(View.VISIBLE); 
		vo2maxlabel.setTextColor(getResources().getColor(R.color.purple));
		if (rbw_vo2max) {  vo2maxlabel.setText("[RBW]"); } else { vo2maxlabel.setText("[FMK]"); }
		// When the run ends right at a level change, runSpeed already holds the next level's
		// speed, so the label is set back to prev_level_speed.
		if (level_shuttles == 0) show_previous_level_speed(); // If the run stopped because you did not get the next beep

	}

	private void show_previous_level_speed() {

		String previous_level_speed = String.format(Locale.US,"%.1f", prev_level_speed/1000.0);
		showSpeed.setText(previous_level_speed + " " + getResources().getString(R.string.kph) + " [" + SHUTTLEDISTANCE + "m]");
		
	}


	// VO2max in mL/kg/min x 1000, interpolated between the current and the next level
	static public long calc_vo2_max(long runSpeed, int runLevel, int level_shuttles, long RUNSPEEDINCREMENT, long DISTANCE, long MIN_MILLIS_EACH_LEVEL, Boolean rbw_vo2max, Boolean luc_leger) {
		final long vo2max_estimate;
		long vo2max_low;
		long vo2max_high;

		// A zero speed returns 0 before any division.
		if (runSpeed == 0) return 0;

		if (rbw_vo2max) {

			// Linear in level: level 3 gives 3 x 3480 + 12100 = 22540 up to 26020 for the next
			// level.
			vo2max_high = (runLevel + 1) * 3480 + 12100; // RBW
			vo2max_low = (runLevel * 3480) + 12100;	// RBW : IN mL! Converted

		} else {

			// 6.65 * (speed in km/h) - 35.8
			vo2max_high = (long) ((runSpeed + RUNSPEEDINCREMENT) * 6.65 - 35800.0);
			// At 8500 m/h: 8500 x 6.65 - 35800 = 20725, and at 9000 m/h 24050, both in
			// thousandths.
			vo2max_low = (long) (runSpeed * 6.65 - 35800.0);

		}

		long vo2max_estimate_range = vo2max_high - vo2max_low;
		long shuttles_in_level = calc_level_runs(runSpeed, DISTANCE, MIN_MILLIS_EACH_LEVEL, luc_leger);
		// Interpolates by shuttles done out of shuttles in the level: (24050 - 20725) x 3 / 7 =
		// 1425, so 3 shuttles into the 8500 m/h level give 22150.
		long partial_value = (vo2max_estimate_range * level_shuttles) / shuttles_in_level;
		vo2max_estimate = vo2max_low + partial_value;

		return (vo2max_estimate);
		
}





	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.hamburger:
			
			show_actions();
			
			break;
			
		case R.id.screenshot:

			if (checkPermissions(WRITE_EXTERNAL_STORAGE_PERMISSION, INT_SCREENSHOT)) 
				takeScreenshot();		
			else
				Toast.makeText(this, getResources().getString(R.string.permissionnotgranted), Toast.LENGTH_LONG).show();

			break;

		case R.id.show_vo2max_norms:
			show_vo2max_norms();
			break;

		case R.id.startimg: // Start/Stop/Reset All Button

			// While running, a press stops the run at once or after confirmation; while stopped,
			// it resets to ready; while ready, it starts.
			if (isRunning == 2) {

				if (stop_run_dialog) {

					// Clears any auto-dismiss left from an earlier confirmation so it cannot close
					// the new dialog early.
					try { myHandler.removeCallbacksAndMessages(null); } catch (Exception e) {e.printStackTrace();}

					stopRunDialog();

					// The confirmation closes by itself after STOP_BUTTON_TIME_OUT if still open,
					// leaving the run going.
					myHandler.postDelayed(new Runnable() { public void run() {

						if (mAlertDialog.isShowing()) try { mAlertDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }

					}}, STOP_BUTTON_TIME_OUT);

				} else {

					stopRun();

				}

			} else if (isRunning == 1) {

				// Reset rereads preferences and clears counters; launch_count counts resets and
				// drives the quote and first-launch logic.
				init_display(); 
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				launch_count += 1;
				editor.putLong("launch_count", launch_count);
				editor.commit();
				quoteShown = false; // New Run, show a quote (once per run only)	

				
				startimg.setImageResource(R.drawable.startimg);
				
				rateMyApp(this);

			} else {

				// Held for the whole run and released in stopRun.
				wl.acquire();
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				show_vo2max_norms.setVisibility(View.GONE);
				hamburger.setVisibility(View.GONE);
				startimg.setImageResource(R.drawable.stopimg);

				// Tones are reread at every start so changes made in settings take effect.
				get_preferences();
				autoStopped = false;
				isRunning = 2;
				
				if (lead_in) {
					
					// 5000 ms in 200 ms ticks. Every fifth tick plays the next number clip from 5
					// down to 1, and the number > 0 check keeps clip 0 from playing. Both
					// callbacks check isRunning, so pressing stop during the lead-in prevents the
					// start.
					leadinTimer = new CountDownTimer(LEAD_IN_TIME,LEAD_IN_COUNTDOWN_INTERVAL) {
						int count = 0;
						int number = 5;
						@Override
						public void onTick(long millisUntilFinished) { 
							if (isRunning != 2) return; 
							if (count%5 == 0) {
								if (number>0) play_soundpool(number, 0);
								number--;
							}
							count++;
						}
						@Override
						public void onFinish() { if (isRunning == 2) start_up(); }
					}.start();
					
				} else start_up();
			}

			// Applied after every start-button press, in all three states.
			disable_button_for_a_moment();

			break;

		}
	}


	public void show_actions() {

		int theme = AlertDialog.THEME_HOLO_LIGHT;

		// The item index is the switch case below, so the order here must match it.
		final CharSequence[] items = { 
				getString(R.string.settings),						// 0 
				getString(R.string.instructions),					// 1
				getString(R.string.vo2max_discussion_title),		// 2
				getString(R.string.vo2maxnorms),					// 3 
				getString(R.string.lapstable),						// 4 
				getString(R.string.haveaquery),						// 5
				getString(R.string.shareapp),						// 6 
				getString(R.string.proapp),							// 7
				getResources().getString(R.string.cancel)};			// 8 

		AlertDialog.Builder builder = new AlertDialog.Builder(BeepTestActivity.this, theme);  

		builder.setItems(items, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int item) {  

				switch (item) { 
				case 0: 	
					Intent settings_activity; 
					settings_activity = new Intent(getBaseContext(), PreferenceSelect.class);
					// Changes made there are picked up by onResume, which calls init_display only
					// in the ready state.
					startActivityForResult(settings_activity, 555);

					break; 
				case 1: show_info(getResources().getString(R.string.howtohdr), getResources().getString(R.string.howto), AlertDialog.THEME_HOLO_LIGHT); break;
				case 2: show_vo2MaxDialog(getResources().getString(R.string.vo2max_discussion_title), getResources().getString(R.string.vo2max_discussion_summary), AlertDialog.THEME_HOLO_LIGHT); break;
				case 3: show_vo2max_norms(); break;
				case 4: showBeepTestTable(); break; 
				case 5: have_a_query(); break;
				case 6: share_app(); break;
				case 7: 
					// Opens the store listing of the separate pro package through the market
					// scheme.
					Intent goProApp = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ "rudy.android.beeppro"));
					startActivity(goProApp); break;
				case 8: 
				    break; 

				} //end switch

			} //end onclick

		}); 

		final AlertDialog alert = builder.create(); 
		alert.show();

	}

	private void takeScreenshot() {

		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT);
		
		adb.setIcon(R.drawable.screenshot);  
		adb.setCancelable(false);
		adb.setTitle(getResources().getString(R.string.takescreenshothdr));
		adb.setMessage(getResources().getString(R.string.takescreenshotmsg)
				+ " /" + Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.app_name));

		adb.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				take_the_Screenshot();
			}});

		adb.setNegativeButton(getResources().getString(R.string.cancel), null);
		adb.create().show();

	}

	private void take_the_Screenshot() {

		// Minute resolution: app name, date and time, then .jpg.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd--HH-mm", Locale.US);
		String filename = getResources().getString(R.string.app_name) + "-" + s.format(new Date()) + ".jpg";

		try {			
			View rootView = getWindow().getDecorView().getRootView();
			// The bitmap is copied before the drawing cache is switched off, since switching it
			// off discards the cached image.
			rootView.setDrawingCacheEnabled(true); // create bitmap screen capture
			Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
			rootView.setDrawingCacheEnabled(false);

			saveImage(bitmap, filename);

			// The button is hidden only after a save that threw nothing.
			screenshot.setVisibility(View.GONE); // no need to keep taking screenshots once one is taken
		} catch (Throwable e) {
			e.printStackTrace();
			show_dialog("FAILED", "Error: "+ e.getMessage(), AlertDialog.THEME_HOLO_LIGHT, false);
		}
	}

	/**
	 * On Android 10 and later, inserts a MediaStore entry under Pictures/app-name and writes
	 * through the returned stream. Earlier versions write a file in the public Pictures folder,
	 * creating the app subfolder first, and give up with a toast if that fails. The JPEG is
	 * written at quality 100 and a dialog names the file.
	 */
	private void saveImage(Bitmap finalBitmap, String saved_name) throws IOException {

		OutputStream fos;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, saved_name);
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.app_name));
			Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			// requireNonNull throws when insert returns null; take_the_Screenshot catches that and
			// shows the error.
			fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
		} else {
			String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
			File pics_subdir = new File(imagesDir, getResources().getString(R.string.app_name));
			boolean success = true;
			if (!pics_subdir.exists()) {
				success = pics_subdir.mkdirs();
			}
			if (success) {
				java.io.File imageFile = new java.io.File(pics_subdir, saved_name);
				fos = new FileOutputStream(imageFile);
			} else {
				Toast.makeText(this, "Can't create sub-directory " + pics_subdir.getAbsolutePath() + " to save image.", Toast.LENGTH_LONG).show();
				return;
			}
		}

		finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.close();

		show_dialog(getResources().getString(R.string.screenshotsavedhdr), saved_name + ":" + getResources().getString(R.string.screenshotsavedmsg)
				+ " /" + Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.app_name), AlertDialog.THEME_HOLO_LIGHT, false);

	}

	AlertDialog mAlertDialog;
	
	/**
	 * Yes stops the run and Cancel leaves it going. The dialog is kept in mAlertDialog so the
	 * delayed task in onClick can close it.
	 */
	private void stopRunDialog() {
		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT);  
		adb.setCancelable(false);
		adb.setTitle(getResources().getString(R.string.stoprun));
		adb.setMessage(getResources().getString(R.string.areyousure));
		
        adb.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) { 
            	stopRun();
            }});

        adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {/*nothing*/}
        });
        
        mAlertDialog = adb.create();
        mAlertDialog.show();
        
	}



	/**
	 * On OK, sends plain text with the app name as subject and a store link built from the package
	 * name; errors are ignored.
	 */
	public void share_app() { 

		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT);  
		adb.setTitle(getResources().getString(R.string.shareapp));
		adb.setMessage(getResources().getString(R.string.shareappmsg));

		adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {  public void onClick(DialogInterface dialog, int which) { 
			try { 
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT
						, getResources().getString(R.string.app_name));
				sendIntent.putExtra(Intent.EXTRA_TEXT
						, "\n" + getResources().getString(R.string.share) + "\n\n"
								+ "https://play.google.com/store/apps/details?id=" + app_context.getPackageName() + "\n\n");
				startActivity(Intent.createChooser(sendIntent, "Choose One")); 
			} catch (Exception e) {
			} 
		} });
		adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {  public void onClick(DialogInterface dialog, int which) { } });

		adb.create().show();

	}

	/**
	 * On OK, composes a mail whose body has space for the user's text above a separator, followed
	 * by device data and every saved setting.
	 */
	public void have_a_query() { 
		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT);  
		adb.setTitle(getResources().getString(R.string.haveaquery));
		adb.setMessage(getResources().getString(R.string.queryinfo));
		adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) { 
				call_email_client(
						getResources().getString(R.string.app_name)
						+ " "
						+ getResources().getString(R.string.querysubject)
						, "\n\n\n________________________\n" + getResources().getString(R.string.writeabove)
						+ "\n\n" + get_all_preferences());
			} 
		});
		adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {  public void onClick(DialogInterface dialog, int which) {/*nothing*/ } });
		adb.create().show();
	}

	private String get_all_preferences() {

		String lf = "\n";
		String info = "The following information will help the developer diagnose issues:" + lf + lf;
		info += get_app_os_info();
		info += lf + lf + "App Settings";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Map<String,?> keys = prefs.getAll();
		// Keys are sorted through a TreeSet so the listing has a fixed order; each becomes "key:
		// value" on its own line.
		TreeSet<String> set = new TreeSet<>(keys.keySet());
		for (String e : set) {
			info = info.trim() +lf + e + ": " + keys.get(e);
		}

		return info;

	}

	private String get_app_os_info() {
		String ver = "";
		try {
			// Version name and code joined by a dash; ver stays empty if the package lookup fails.
			ver = this.getPackageManager().getPackageInfo(this.getPackageName() , 0).versionName + "-" + this.getPackageManager().getPackageInfo(this.getPackageName() , 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
		String lf = "\n";
		String info = "Basic App/Device Information" + lf
				+ "Device: " + Build.BRAND + "-" + Build.MODEL + "-" + Build.MANUFACTURER + lf 
				+ "API-SDK: " + Build.VERSION.SDK + lf
				+ "App. Version: " + ver;
		return info; 

	}



	public void call_email_client(String subject, String body) { // Subject, Message
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The chooser lists apps that accept the send; when none can, the toast reports it.
		sendIntent.setData(Uri.parse("mailto:"));
		sendIntent.setType("text/html");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"developer@mail.example"});
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		try {
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sendingmail)));
			// This activity closes once the chooser has started.
			finish();
		} catch (ActivityNotFoundException ex) {
			try {
				Toast.makeText(this, getResources().getString(R.string.sorryemailclient), Toast.LENGTH_SHORT).show();
			} catch (Exception e) { Toast.makeText(getApplicationContext(), getResources().getString(R.string.emailfailed), Toast.LENGTH_SHORT).show(); e.printStackTrace(); }
		}

	}

	//Reusable info dialog

	private void show_info(String hdr, String msg, int theme) {

		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this, theme);  
		adb.setCancelable(false);
		adb.setTitle(hdr);
		adb.setMessage(msg);
		adb.setPositiveButton(getResources().getString(R.string.close), null);

		// The neutral button opens an external web article about the test.
		adb.setNeutralButton(getResources().getString(R.string.wikipedia), new DialogInterface.OnClickListener() {
		    @Override public void onClick(DialogInterface dialog, int id) {
		    	startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.wikipedia.org/wiki/Multi-stage_fitness_test")));			    }
		});

		adb.create().show();

	}

	private void show_vo2MaxDialog(String hdr, String msg, int theme) {

		AlertDialog.Builder adb = new AlertDialog.Builder(this, theme); 
		adb.setCancelable(false);
		adb.setTitle(hdr);
		adb.setMessage(msg);
		adb.setPositiveButton(getResources().getString(R.string.close), null);

		adb.setNegativeButton(getResources().getString(R.string.vo2maxnorms), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { show_vo2max_norms(); } });

		adb.create().show();

	}

	/**
	 * The dialog cannot be cancelled, so only OK closes it; exitnow set to true also finishes the
	 * activity.
	 */
	private void show_dialog(String hdr, String msg, int theme, Boolean exitnow) {

		AlertDialog.Builder adb = new AlertDialog.Builder(this, theme); 
		adb.setCancelable(false);

		adb.setTitle(hdr);
		adb.setMessage(msg);
		adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {	public void onClick(DialogInterface dialog, int which) { if (exitnow) finish(); } });
		adb.create().show();

	}


	  public void get_preferences() {
		  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		  	String uri_tone;

		  	uri_tone =  prefs.getString("shuttle_tone", "DEFAULT_SOUND");
		  	// When no ringtone is found for the stored text, the field is null and the stream type
		  	// is not set.
		  	shuttle_rt = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(uri_tone));
		  	if (shuttle_rt != null) { shuttle_rt.setStreamType(AudioManager.STREAM_MUSIC); }

			level_voice_cue = prefs.getBoolean("level_voice_cue", true);
			uri_tone =  prefs.getString("level_tone", "DEFAULT_SOUND");
		  	level_rt = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(uri_tone));
		  	if (level_rt != null) { level_rt.setStreamType(AudioManager.STREAM_MUSIC); }
		  	
}

	
	/**
	 * Begins the run after the optional lead-in. It turns swipe volume control off, starts the
	 * Bluetooth tone when Bluetooth is on, plays the start beep, and registers the accelerometer
	 * for auto stop. It then records start_millis, sets level 1 and starts the first shuttle.
	 */
	public void start_up() {		
		
		swipe_listener(false); // Disable swipe for speed
		is_bluetooth_connected(); // Check if bluetooth is on
		
		if (built_in_beep) {
			play_soundpool(24, 1); //START
        } else {
			new SoundBeep().execute("0"); //START

		}
		
		if (auto_stop) {
			
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			 // Reset so the first new reading only seeds the baseline.
			 mInitialized = false;
		 
		}
		hasStarted = true;
		// Taken after the start beep is triggered; every later elapsed time counts from here.
		start_millis = System.currentTimeMillis();
		runLevel = 1;
		startRun();
		levelProgress.setVisibility(View.VISIBLE);
		lapProgress.setVisibility(View.VISIBLE);
		
	}

	
	/**
	 * Planned time of levels 1 to upto_runLevel at nominal speeds, using the same speed steps as
	 * onFinish.
	 */
	public long calc_cumulative_millis(int upto_runLevel) {

		long new_runSpeed;
		if (eight_kph_start) {
			new_runSpeed = 8000;
		} else {
			new_runSpeed = INITIAL_RUN_SPEED;
		}
		
		long estimated_millis = 0;
		for (int level_iterator=1; level_iterator<=upto_runLevel; level_iterator++) {
			// Multiplying before dividing keeps the fraction of each shuttle: level 1 at the
			// default start is 7 x 72000000 / 8500 = 59294 ms, against 59290 for the timer's
			// whole-millisecond shuttles.
			estimated_millis += calc_level_runs(new_runSpeed, SHUTTLEDISTANCE, MIN_MSECS_EACH_LEVEL, luc_leger) * (SHUTTLEDISTANCE * 3600000) / new_runSpeed;
			if ((level_iterator == 1) && (eight_kph_start)) {
				new_runSpeed += RUNSPEEDINCREMENT * 2;
			} else {
				new_runSpeed += RUNSPEEDINCREMENT;
			}
		}

		return estimated_millis;

	}

	
	/**
	 * Loads every clip into the SoundPool on a background thread behind a progress dialog. Indexes
	 * 0 to 21 are level numbers, so runLevel and the lead-in count index them directly. An
	 * exception stops loading of the clips after it.
	 */
	private class LoadSounds extends AsyncTask<String, String, String> {
		
		ProgressDialog progressDialog;
		
		@Override
		protected String doInBackground(String... arg0) {
			try {
				soundID[0] = soundPool.load(app_context, R.raw.level0, 1);
				soundID[1] = soundPool.load(app_context, R.raw.level1, 1);
				soundID[2] = soundPool.load(app_context, R.raw.level2, 1);
				soundID[3] = soundPool.load(app_context, R.raw.level3, 1);
				soundID[4] = soundPool.load(app_context, R.raw.level4, 1);
				soundID[5] = soundPool.load(app_context, R.raw.level5, 1);
				soundID[6] = soundPool.load(app_context, R.raw.level6, 1);
				soundID[7] = soundPool.load(app_context, R.raw.level7, 1);
				soundID[8] = soundPool.load(app_context, R.raw.level8, 1);
				soundID[9] = soundPool.load(app_context, R.raw.level9, 1);
				soundID[10] = soundPool.load(app_context, R.raw.level10, 1);
				soundID[11] = soundPool.load(app_context, R.raw.level11, 1);
				soundID[12] = soundPool.load(app_context, R.raw.level12, 1);
				soundID[13] = soundPool.load(app_context, R.raw.level13, 1);
				soundID[14] = soundPool.load(app_context, R.raw.level14, 1);
				soundID[15] = soundPool.load(app_context, R.raw.level15, 1);
				soundID[16] = soundPool.load(app_context, R.raw.level16, 1);
				soundID[17] = soundPool.load(app_context, R.raw.level17, 1);
				soundID[18] = soundPool.load(app_context, R.raw.level18, 1);
				soundID[19] = soundPool.load(app_context, R.raw.level19, 1);
				soundID[20] = soundPool.load(app_context, R.raw.level20, 1);
				soundID[21] = soundPool.load(app_context, R.raw.level21, 1);
				soundID[22] = soundPool.load(app_context, R.raw.bluetooth, 1);
				soundID[23] = soundPool.load(app_context, R.raw.auto_stop, 1);
				soundID[24] = soundPool.load(app_context, R.raw.built_in_beep, 1);
				soundID[25] = soundPool.load(app_context, R.raw.beep_halfway, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "Done";

		} // protected String doInBackground(String... aurl)

		@Override
		protected void onProgressUpdate(String... progress) { }

		@Override
		protected void onPostExecute(String unused) {
			
			if (progressDialog != null) { progressDialog.dismiss();  progressDialog = null; }
			
		}

		@Override
		protected void onPreExecute() {
			try { if (progressDialog != null) progressDialog.cancel(); } catch (Exception e) { }
			// ProgressDialog.show already displays it; it is then made non-cancelable.
			progressDialog = ProgressDialog.show(app_context,"Loading Sounds", "Please wait...", true, true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	/**
	 * Holds the delayed dismissal of the stop confirmation.
	 */
	Handler myHandler = new Handler();

	public void disable_button_for_a_moment() { // Disable button for a half second - stop double clicks
		startimg.setEnabled(false);
		// The Timer runs on its own thread, so re-enabling the button goes through runOnUiThread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startimg.setEnabled(true);
					}
				});
			}
		}, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is refused with a toast while running.
		if ((isRunning==2)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Toast.makeText(this, getResources().getString(R.string.backbuttondisabled), Toast.LENGTH_LONG).show();
				return false;
			}
		} 
		// hasStarted is set in start_up and cleared in stopRun, so volume keys still work during
		// the lead-in.
		if ((blockVolumeChange) && (hasStarted) && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



	public void showBeepTestTable() {
		Dialog builder = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		final ImageView beeptable = new ImageView(this);
		// One of four pictures, by luc_leger and by 20 m or otherwise the 15 m version.
		if (luc_leger) {
			if (SHUTTLEDISTANCE == 20) 
				beeptable.setImageResource(R.drawable.beeptesttable);
			else
				beeptable.setImageResource(R.drawable.beeptesttable15);
		} else {
			if (SHUTTLEDISTANCE == 20) 
				beeptable.setImageResource(R.drawable.alttesttable);
			else
				beeptable.setImageResource(R.drawable.alttesttable15);
		}
		// A tap on the picture opens the numeric Table of Numbers for this run's settings.
		beeptable.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new showLevelInfo(BeepTestActivity.this, SHUTTLEDISTANCE, 21, (int) INITIAL_RUN_SPEED).dialogShowNumbers(luc_leger);
			}
		});
		builder.setContentView(beeptable);
		builder.show();
	}

	public void show_vo2max_norms() {

		final ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.vo2maxnorms);
		TextView msg = new TextView(this); 
		// After a run, the title shows the score; otherwise it introduces the typical scores.
		if (isRunning == 1) {
			msg.setText(getResources().getString(R.string.youscored) 
				+ ": " + String.format(Locale.US,"%.1f", calc_vo2_max(runSpeed, runLevel, level_shuttles, RUNSPEEDINCREMENT, SHUTTLEDISTANCE, MIN_MSECS_EACH_LEVEL, rbw_vo2max, luc_leger) / 1000.0));
		} else {
			msg.setText(getResources().getString(R.string.typicalscores));
		}
		msg.setTextColor(Color.GREEN); msg.setPadding(0, 20, 0, 20); msg.setGravity(Gravity.CENTER);
		// With the factor, 25 becomes 37.5 on large screens and 50 on extra-large ones.
		msg.setTextSize(25*set_font_factor());		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setCustomTitle(msg);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {	public void onClick(DialogInterface dialog, int which) { /*dismissable*/ } });
		builder.setView(image);
		builder.create().show();

	}

	private float set_font_factor() {

	    float factor = 1.0f;
	    int screen_size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	        switch(screen_size) {
	            case Configuration.SCREENLAYOUT_SIZE_LARGE:   
	                factor = 1.5f; break;
	            case Configuration.SCREENLAYOUT_SIZE_XLARGE:  
	                factor = 2.0f; break;
	            default: 
	            	factor = 1.0f;
	        }
	        
	    return factor;
	    
	}

	/**
	 * Request code shared by checkPermissions and onRequestPermissionsResult.
	 */
	public final static int INT_SCREENSHOT = 2;


	/**
	 * When a Bluetooth adapter exists and is enabled, plays a looping tone for the whole run, the
	 * tick-tock one when enhanced_bluetooth is on. stopRun stops and releases it.
	 */
	private void is_bluetooth_connected() {

		BluetoothAdapter ba = null;
		try {
			ba = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		if (ba == null) return; // No bluetooth adapter, return
		if (!ba.isEnabled()) return; // Bluetooth not enabled, return
		
		if (enhanced_bluetooth) {
			mp = MediaPlayer.create(this, R.raw.ticktock);
		} else {
			mp = MediaPlayer.create(this, R.raw.bluetooth);
		}

        mp.setLooping(true);
        mp.start();
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        
        // The first reading after start_up only stores the baseline.
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        } else {
        
	        float deltaX = Math.abs(mLastX - x);
	        float deltaY = Math.abs(mLastY - y);
	        float deltaZ = Math.abs(mLastZ - z);
	        
	        // Example with sensitivity 8: X moving from 2 to 11 is a change of 9 and counts as
	        // movement.
	        if ((deltaX > MOVEMENT_SENSITIVITY) || (deltaY > MOVEMENT_SENSITIVITY) || (deltaZ > MOVEMENT_SENSITIVITY)) {
	    		movement_detected = true;
	    		tv_auto_stop.setTextColor(Color.YELLOW);
	        }
	
	        // The baseline always moves to the newest reading, so slow drift is not counted.
	        mLastX = x;
	        mLastY = y;
	        mLastZ = z;
        }

	}
	
	/**
	 * Multiplies the nominal speed when beep intervals are computed; updated at the end of each
	 * level.
	 */
	private float correction_factor = 1.0f;
	/**
	 * Per-axis change between consecutive readings; replaced by the movement_sensitivity setting
	 * when auto stop is on.
	 */
	private float MOVEMENT_SENSITIVITY = 8.0f; // Adjust this number
	
	private final int STOP_BUTTON_TIME_OUT = 3000; 	// The stop confirmation dialog closes after three seconds
	/**
	 * The old factor counts four times as much as the newest level's measurement.
	 */
	private static final int WEIGHT_PREVIOUS_RUNS = 4;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	
	/**
	 * Opens the quotes database for one query and shows the first row's quote column in a dialog.
	 */
	private void show_quote() {

		Cursor cursor;

		db.open();
		cursor = db.getQuote();

		// An empty result shows nothing; the cursor and the database are closed on both paths.
		if (cursor.moveToFirst()) {

			String quote = cursor.getString(cursor.getColumnIndex("quote"));
			cursor.close();
			db.close();

			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(null).setMessage(quote)
					.setPositiveButton(getString(R.string.close), null)
					.show();

		}  else {
			cursor.close();
			db.close();
		}

	}
	
	public void swipe_listener(Boolean listen) {
		if (listen == false) {
			mlayout.setOnTouchListener(null); // no need to keep checking swipe during a run
		} else {
			// Up raises the music volume by 0.15 of maximum and down lowers it by 0.1, each with
			// the system volume UI and a sample beep. With a maximum of 15 at 9, up gives (int)
			// 11.25 = 11 and down (int) 7.5 = 7. Up is refused at full, down at 0.1 or less.
			mlayout.setOnTouchListener(new OnSwipeTouchListener(getBaseContext()) {
				public void onSwipeUp() {
					float float_cVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					float float_maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float float_temp_vol = float_cVol / float_maxVol;
					if (float_temp_vol < 1) {
						try {
							am.setStreamVolume(AudioManager.STREAM_MUSIC,
									(int) (float_maxVol *
											(float_temp_vol + 0.15f)), AudioManager.FLAG_SHOW_UI);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.volumemax), Toast.LENGTH_SHORT).show();
					}
					play_soundpool(24, 0);
				}

				public void onSwipeDown() {
					float float_cVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					float float_maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float float_temp_vol = (float_cVol / float_maxVol) ;
					if (float_temp_vol > 0.1) {
						try {
							am.setStreamVolume(AudioManager.STREAM_MUSIC,
									(int) (float_maxVol *
											(float_temp_vol - 0.1f)), AudioManager.FLAG_SHOW_UI);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.volumemin), Toast.LENGTH_SHORT).show();
					}
					play_soundpool(24, 0);
				}
			});
		}
	}
	
	/**
	 * Uses its own preference file. Each reset raises a counter and the first call records a start
	 * time. The prompt appears once both the launch count and the number of days from resources
	 * are reached, and stops for good once dontshowagain is saved.
	 */
	public void rateMyApp(Context mContext) {
		SharedPreferences apprater_counter = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (apprater_counter.getBoolean("dontshowagain", false)) return;
		SharedPreferences.Editor editor = apprater_counter.edit();	
			// Increment launch counter
			long apprator_launch_count = apprater_counter.getLong("apprator_launch_count", 0) + 1;
			editor.putLong("apprator_launch_count", apprator_launch_count);
			
			// Get date of first launch
			Long date_firstlaunch = apprater_counter.getLong("date_firstlaunch", 0);
			if (date_firstlaunch == 0) {
				date_firstlaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstlaunch);
			}
			
			// Wait at least n launches and n days before opening
			if (apprator_launch_count >= Integer.parseInt(mContext.getString(R.string.apprater_launches_until_prompt))) {
				if (System.currentTimeMillis() >= date_firstlaunch + (Integer.parseInt(mContext.getString(R.string.apprater_days_until_prompt)) * 86400000)) {
					myNewRateDialog(mContext, editor);
				}
			}
			
			// Saves the counter and start time whether or not the prompt was shown; the dialog
			// commits its own choice later.
			editor.commit();
	}

	private void myNewRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setCancelable(false);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(getResources().getString(R.string.apprater_title) + 
				" " + getResources().getString(R.string.app_name) + "?");

		CharSequence[] buttons = {
				getResources().getString(R.string.apprater_sure),
				getResources().getString(R.string.apprater_later)
		};


		android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Item 0 opens the store page and stops future prompts; item 1 restarts both the
				// counter and the start time.
				switch (which) {
					case 0:
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName())));
						editor.putBoolean("dontshowagain", true);
						break;
					case 1:	// Ask again later
						editor.putLong("apprator_launch_count", 0);
						editor.putLong("date_firstlaunch", System.currentTimeMillis());
						break;
					case 2:
						editor.putBoolean("dontshowagain", true);
						break;
					default:
						break;
				}

				editor.commit();
				dialog.dismiss();
			}
		};

		builder.setItems(buttons, clickListener);
		builder.create().show();

	}

	/**
	 * On Android 13 and later, the write-storage check passes without a request. Otherwise a
	 * missing permission is requested at runtime and false is returned, so the caller shows a
	 * toast. The answer arrives in onRequestPermissionsResult.
	 */
	private boolean checkPermissions(String permission, int permissionID) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (permission == (WRITE_EXTERNAL_STORAGE_PERMISSION)) return true;
		}
		// Request the permission at runtime if it is not granted
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionID);
			return false;
		}
		return true;
	}

	 String WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// A denial in the first slot shows a dialog; any other outcome goes on to the screenshot
		// prompt.
		if (requestCode == INT_SCREENSHOT) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				show_dialog(getResources().getString(R.string.nowritesd),
						getResources().getString(R.string.nowritesdmsg), AlertDialog.THEME_HOLO_LIGHT, false);
			} else {
				takeScreenshot();
			}
		}
	}
	
	public static long calc_calories(long running_minutes, int weight_kgs) {
		
		final double kcals_running = 97.5;
		final long kcals_hrbasal = 113;
		// Example: 10 minutes at 70 kg gives 10 x 70 x 97.5 = 68250.
		if (running_minutes < 117) {
			return (long) (running_minutes * weight_kgs * kcals_running) ;
		} else {
			// Past 117 minutes, the first 117 use the running rate and the rest 113: 120 minutes
			// at 70 kg gives 798525 + 3 x 70 x 113 = 822255.
			return (long) ((weight_kgs * 117 * kcals_running) + 
					((running_minutes - 117) * weight_kgs * kcals_hrbasal));
		}
	}
	
	private class SoundBeep extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {
			
			try {

				// "1" plays the shuttle tone; any other number plays the level tone.
				int lapLevel = Integer.parseInt(arg0[0]);
				if (lapLevel == 1) {
					shuttle_rt.play();
					// Sleeping on the background thread lets the tone sound for one second without
					// blocking the UI before it is stopped.
					Thread.sleep(1000);
					shuttle_rt.stop();
				} else {
					level_rt.play();
					Thread.sleep(1000);
					level_rt.stop();
				}

				
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "Done";

		} // protected String doInBackground(String... aurl)

		@Override
		protected void onProgressUpdate(String... progress) { }

		@Override protected void onPostExecute(String unused) { }
		@Override protected void onPreExecute() { }

	}
	
	
	/**
	 * Registered on all system settings; any change there recomputes myVolume, so later SoundPool
	 * plays follow the music volume.
	 */
	public class SettingsContentObserver extends ContentObserver {
	    public SettingsContentObserver(Handler handler) {
	        super(handler);
	    }

	    @Override
	    public boolean deliverSelfNotifications() {
	        return super.deliverSelfNotifications();
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        super.onChange(selfChange);

	        float cVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        myVolume = (cVol / maxVol); 
	        
	    }
	}

	// Detects vertical swipes on a view
	public class OnSwipeTouchListener implements View.OnTouchListener {

		/**
		 * onTouch returns the detector's result for each touch event.
		 */
		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener(Context context) {
			gestureDetector = new GestureDetector(context, new GestureListener());
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		public void onSwipeDown() { }

		public void onSwipeUp() { }

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			private static final int SWIPE_DISTANCE_THRESHOLD = 200;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float endY;
				float startY;
				// A missing start event lands in the catch and is not counted as a swipe.
				try {
					endY = e2.getY();
					startY = e1.getY();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				float distanceY = endY - startY;
				// Needs more than 200 px of travel and more than 100 px/s; screen y grows
				// downward, so a negative distance is a swipe up.
				if (Math.abs(distanceY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (distanceY < 0) {
						OnSwipeTouchListener.this.onSwipeUp();
					} else {
						OnSwipeTouchListener.this.onSwipeDown();
					}
					return true;
				}
				return false;
			}

			/**
			 * Claiming the down event lets the detector receive the rest of the gesture, which it
			 * needs to report a fling.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		}
	}
	
}
