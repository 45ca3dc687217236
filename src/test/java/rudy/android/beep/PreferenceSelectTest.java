/*
 * Builds the settings activity under Robolectric after preparing stored preferences and device
 * features such as media rows, the vibrator and sensors. It then checks summaries, enabled states
 * and which preferences exist. Value changes are fed straight to each preference's change
 * listener, skipping the edit dialogs, and the listener's return value shows whether the value was
 * accepted.
 */
package rudy.android.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSelectTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The preference must have a change listener; true means the listener accepted the value.
     */
    private static boolean change(Preference preference, Object newValue) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, newValue);
    }

    @Test
    public void ringtoneTitlesAreSummariesAndAutoStopNeedsAnAccelerometer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Inserts an audio row with a title into the shadow media store and stores its URI as the
        // level tone, so the summary can be compared with that title.
        ContentValues chime = new ContentValues();
        chime.put(MediaStore.MediaColumns.DISPLAY_NAME, "chime.ogg");
        chime.put(MediaStore.MediaColumns.TITLE, "Chime");
        String chimeUri = app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, chime).toString();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("level_tone", chimeUri).commit();

        PreferenceSelect settings = Robolectric.setupActivity(PreferenceSelect.class);
        assertEquals("Chime", settings.findPreference("level_tone").getSummary());
        Preference shuttleTone = settings.findPreference("shuttle_tone");
        // The shuttle tone takes the same URI through its listener, and its summary then shows the
        // same title.
        assertTrue(change(shuttleTone, chimeUri));
        assertEquals("Chime", shuttleTone.getSummary());
        assertTrue(settings.findPreference("do_vibrate").isEnabled());
        // No accelerometer is registered in this test, so both auto-stop settings are absent from
        // the screen.
        assertNull(settings.findPreference("auto_stop"));
        assertNull(settings.findPreference("movement_sensitivity"));
    }

    @Test
    public void vibrationIsOffWithoutAVibrator() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("do_vibrate", true).commit();
        // Without a vibrator, the vibrate box is disabled and unticked even though do_vibrate was
        // stored as true.
        shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        CheckBoxPreference vibrate = (CheckBoxPreference) Robolectric.setupActivity(PreferenceSelect.class).findPreference("do_vibrate");
        assertFalse(vibrate.isEnabled());
        assertFalse(vibrate.isChecked());
        assertEquals(app().getString(R.string.cb_vb_summary), vibrate.getSummary());
    }

    @Test
    public void emptySensitivityIsRefusedWithATone() {
        // With an accelerometer present, the sensitivity setting exists; its summary adds the
        // current value in brackets, 8 when nothing is stored.
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        EditTextPreference sensitivity = (EditTextPreference) Robolectric.setupActivity(PreferenceSelect.class)
                .findPreference("movement_sensitivity");
        String base = app().getString(R.string.movement_sensitivity_summary);
        assertEquals(base + " [8]", sensitivity.getSummary());
        // An empty value is refused, so the stored 8 stays, and exactly one tone is played as
        // feedback.
        assertFalse(change(sensitivity, ""));
        assertEquals("8", sensitivity.getText());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // A valid value is accepted, and the bracketed part of the summary follows it.
        assertTrue(change(sensitivity, "6"));
        assertEquals(base + " [6]", sensitivity.getSummary());
    }
}
