/*
 * Settings screen built from R.xml.preferences that adjusts itself to the device when created. It
 * shows the chosen shuttle and level ringtones by title and refreshes the title whenever a new one
 * is picked. It disables the vibrate option on devices without a vibrator and removes the movement
 * options when there is no accelerometer. The movement sensitivity field refuses an empty value
 * with a short pip from the ToneGenerator, which lives from onCreate until onDestroy releases it.
 * get_title supplies the starting ringtone summaries from the stored preference values.
 */
package rudy.android.beep;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

public class PreferenceSelect extends PreferenceActivity implements SensorEventListener {
 
        @SuppressWarnings("deprecation")
	@SuppressLint("NewApi") 
	@Override
        protected void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.preferences);
                // Created before any listener is attached, because the sensitivity listener plays
                // its rejection tone through it.
                beep = new ToneGenerator(AudioManager.STREAM_MUSIC, 500);
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final RingtonePreference rp_shuttle = (RingtonePreference) findPreference("shuttle_tone");
                // The summary starts from the stored value, and the listener below replaces it
                // when the user picks another tone.
                rp_shuttle.setSummary(get_title(prefs,"shuttle_tone"));
                rp_shuttle.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference prfs, Object newValue) {
                        String title;
                        Ringtone mRingtone;
                        try {
                            // Writing "" + newValue turns the new value into text before it is
                            // parsed as a URI. Any failure, including a lookup that yields no
                            // Ringtone, falls back to the fixed message rather than leaving the
                            // old title.
                            mRingtone = RingtoneManager.getRingtone( getApplicationContext(), Uri.parse("" + newValue));     
                            title = mRingtone.getTitle(getApplicationContext());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            title = "Failed to retrieve ringtone name";
                        }
                        rp_shuttle.setSummary(title);
                    // Returning true lets the preference save the new ringtone.
                    return true;
                }
                });
                
                // Same handling as the shuttle tone, applied to the level tone preference.
                final RingtonePreference rp_level = (RingtonePreference) findPreference("level_tone");
                rp_level.setSummary(get_title(prefs,"level_tone"));
                rp_level.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference prfs, Object newValue) {
                        String title;
                        Ringtone mRingtone;
                        try {
                            mRingtone = RingtoneManager.getRingtone( getApplicationContext(), Uri.parse("" + newValue));     
                            title = mRingtone.getTitle(getApplicationContext());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            title = "Failed to retrieve ringtone name";
                        }
                        rp_level.setSummary(title);
                    return true;
                }
                });
                
                Vibrator myVib = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
                // Without a vibrator the option is greyed out, unchecked so it cannot stay on, and
                // its summary explains why.
                if(! myVib.hasVibrator()) {
                  CheckBoxPreference myC =
                	  (CheckBoxPreference) getPreferenceScreen().findPreference("do_vibrate");
                myC.setEnabled(false);
                myC.setSummary(getResources().getString(R.string.cb_vb_summary));
                myC.setChecked(false);
                }
                SensorManager mySensorManager ;
                              Sensor mySensor = null;
                // A failure while getting the sensor service leaves mySensor null, which is
                // handled the same way as a device with no accelerometer.
                try {
                    mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    mySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Both movement options are removed from the test_preference category, so they are
                // not shown at all.
                if (mySensor==null) {
                   ((PreferenceCategory)findPreference("test_preference")).removePreference(findPreference("auto_stop"));
                   ((PreferenceCategory)findPreference("test_preference")).removePreference(findPreference("movement_sensitivity"));
                } else {
                     final EditTextPreference movement_sensitivity = (EditTextPreference) findPreference("movement_sensitivity");
                     final String movement_sensitivity_basesummary =
                            getResources().getString(R.string.movement_sensitivity_summary);
                        // The summary is the base text followed by the current value in brackets,
                        // for example the base text then [5] when the stored value is 5.
                        movement_sensitivity.setSummary(movement_sensitivity_basesummary + 
                            " [" +  movement_sensitivity.getText() + "]");
                   movement_sensitivity.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
                    @Override
                    public boolean onPreferenceChange (Preference prfs, Object newValue) {
                        // Only a non-empty value is kept. setText stores it before the summary is
                        // rebuilt, so the brackets show the new value.
                        if ((!newValue.toString().isEmpty()))  {
                            movement_sensitivity.setText(newValue.toString());
                            prfs.setSummary(movement_sensitivity_basesummary + 
                                " [" +  movement_sensitivity.getText() + "]");
                            return (true);
                        } else {
                           // An empty entry plays a 200 ms pip, and returning false rejects the
                           // change, so the previous value stays stored.
                           beep.startTone(myTone, 200);
                           return (false); 
                        }                  
                    }
                });
                 }
        }
        @Override
        protected void onDestroy() {
                super.onDestroy();
                // Frees the tone generator, so beep must not be used after this.
                beep.release();
        }
        @Override
        public void onSensorChanged(SensorEvent event) {}
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        ToneGenerator beep; 
        /**
         * Tone played when an empty sensitivity value is rejected.
         */
        int myTone = ToneGenerator.TONE_CDMA_PIP;
        //-----------------------------------------------
        private String get_title (SharedPreferences prfs, String selector) {
            // Looks up the stored ringtone URI for selector, using DEFAULT_SOUND when nothing is
            // stored, and returns its title. It returns Unknown when the lookup or getTitle fails.
            String default_sound = "DEFAULT_SOUND";
            String title = "Unknown";
            String mSong = prfs.getString(selector, default_sound);
            Ringtone mRingtone;
            try {
                mRingtone = RingtoneManager.getRingtone( getApplicationContext(), Uri.parse(mSong));     
            } catch (Exception e1) {
                e1.printStackTrace();
                mRingtone = null;
            }
            // A null Ringtone skips getTitle, so the title stays Unknown.
            if (mRingtone != null) {
                try {
                    title = mRingtone.getTitle(this);
                } catch (Exception e2) {
                    e2.printStackTrace();
                } 
            }
            return(title);
        }
}
