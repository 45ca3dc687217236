/*
 * Drives BeepTestActivity end to end under Robolectric. Each test seeds the default shared
 * preferences, launches the activity through an ActivityController, then clicks views and advances
 * the paused main looper by simulated milliseconds. It then reads labels, dialogs, sound pool
 * playbacks, toasts and started intents. Preferences must be written before launch() for startup
 * to see them. Within one test, a second launch() builds a fresh activity while stored preferences
 * and the shown-dialog list carry over, and several tests count dialogs across launches on that
 * basis.
 */
package rudy.android.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * instrumentedPackages adds the app's own package to the classes Robolectric instruments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "rudy.android.beep")
public class BeepTestActivityTest {

    /**
     * Both fields are replaced on every launch(), so the helpers always act on the newest
     * activity.
     */
    private ActivityController<BeepTestActivity> controller;
    private BeepTestActivity activity;

    @Before
    public void loadSoundsInline() {
        // Runs each AsyncTask's background work inline on the submitting thread, so work the
        // activity hands to AsyncTask completes during setup() and the idle that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Values must be Boolean, Long or String; an Integer would reach the String cast, which is why
     * counts are passed as 3L. commit() writes synchronously, so the value is stored before the
     * next launch().
     */
    private static void setPref(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume and makes it visible; idle()
        // then runs what those callbacks posted.
        controller = Robolectric.buildActivity(BeepTestActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due on the paused main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the simulated clock forward, running each delayed task as its time comes; this is
        // how shuttles and levels elapse in the tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * press() and menu() both act on this latest dialog, so each call must come right after the
     * dialog it targets is shown.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        latest().getButton(button).performClick();
        idle();
    }

    /**
     * The menu is expected to be the latest alert dialog after the hamburger click. The tests use
     * index 0 for settings, 1 for the how-to, 2 for the scores, 4 for the laps table, 5 for
     * contact, 6 for share and 7 for the paid app.
     */
    private void menu(int item) {
        click(R.id.hamburger);
        shadowOf(latest()).clickOnItem(item);
        idle();
    }

    private List<ShadowSoundPool.Playback> played(int rawId) {
        // Reads the activity's private soundPool field by reflection, so the field must keep that
        // name; the shadow records each play of a raw resource with its loop and volume arguments.
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        return shadowOf(soundPool).getResourcePlaybacks(rawId);
    }

    private static Sensor addAccelerometer() {
        // Tests call this before launch(), so the sensor is already registered when the activity
        // starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(accelerometer);
        return accelerometer;
    }

    private void move(Sensor sensor, float z) {
        // Sends z on the third axis with x and y at zero to every registered listener.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 0, z}).build());
    }

    private static int quotesShown() {
        // Counts every dialog shown so far in the test, including ones already dismissed and ones
        // from earlier launches.
        return Collections.frequency(dialogTitles(), ""); // a quote is the only dialog without a title
    }

    private static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a null title into the text null, not an empty string, so only
        // dialogs whose title is the empty text count as quotes.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) titles.add(String.valueOf(shadowOf(dialog).getTitle()));
        return titles;
    }

    private void swipe(float fromY, float toY) {
        View screen = activity.findViewById(R.id.main_layout);
        long t = SystemClock.uptimeMillis();
        // Down, midpoint move and up at x 160, 20 ms apart; swipe(400, 150) is thus a 250-pixel
        // upward drag.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, fromY, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, (fromY + toY) / 2, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160, toY, 0));
        idle();
    }

    /** Start, stop at once and reset: one counted run. */
    private void runAndReset() {
        click(R.id.startimg);
        click(R.id.startimg);
        click(R.id.startimg);
    }

    @Test
    public void launchShowsTheIdleScreen() {
        launch();
        assertEquals("5.01", text(R.id.textVersion));
        assertEquals("8.5 km/h [20m]", text(R.id.current_speed));
        assertEquals("0.0", text(R.id.level_count_label));
        assertEquals("0 m [0]", text(R.id.distance_label));
        assertEquals("0:00", text(R.id.run_time_label));
    }

    @Test
    public void firstLaunchAsksTheNumberingAndWarnsOnce() {
        // Turns on the airplane check so its warning appears as the fourth launch dialog.
        setPref("check_airplane", true);
        launch();
        List<String> launchDialogs = Arrays.asList("Loading Sounds", "Loading Sounds", "Low volume", "Airplane mode is off");
        List<String> titles = dialogTitles();
        // The first four titles come from every launch; the numbering question and caution follow
        // only on a first launch.
        assertEquals(launchDialogs, titles.subList(0, 4));
        assertEquals(Arrays.asList("Level numbering", "Beep Test caution"), titles.subList(4, 6));
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        ((AlertDialog) ShadowDialog.getShownDialogs().get(4)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("-1.0", text(R.id.level_count_label));
        assertFalse(prefs().getBoolean("show_level_in_progress", true));

        // The second launch adds exactly the four launch dialogs after the first six, so neither
        // question is asked again once answered.
        launch();
        assertEquals(launchDialogs, dialogTitles().subList(6, dialogTitles().size()));
    }

    @Test
    @Config(qualifiers = "h60dp")
    public void screenThatDoesNotFitIsReported() {
        // The h60dp qualifier gives a screen only 60 dp tall, too short for the layout, so the
        // latest dialog is the font-size warning.
        launch();
        assertEquals(activity.getString(R.string.fontsizetoolarge), shadowOf(latest()).getTitle());
    }

    @Test
    public void runBeepsEachShuttleAndRaisesTheSpeedEachLevel() {
        // These three options each leave a playback or a vibration to check after the first
        // shuttle.
        setPref("built_in_beep", true);
        setPref("halfway_sound", true);
        setPref("do_vibrate", true);
        launch();
        click(R.id.startimg);
        // A SoundPool loop count of 1 repeats the sound once, so the start is a double beep.
        assertEquals(1, played(R.raw.built_in_beep).get(0).loop);
        // A 20 m shuttle at 8.5 km/h takes about 8470.6 ms, so 8500 ms covers exactly one shuttle.
        idleFor(8500);
        assertEquals("1.2", text(R.id.level_count_label));
        assertEquals("20 m [1]", text(R.id.distance_label));
        assertEquals("0:08", text(R.id.run_time_label));
        assertEquals(2, played(R.raw.built_in_beep).size());
        assertEquals(1, played(R.raw.beep_halfway).size());
        assertEquals(1, played(R.raw.level1).size());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);

        // The total is now 59500 ms, past seven shuttles of level 1 (7 × 8470 = 59290), so level 2
        // at 9.0 km/h has begun; its announcement is only asserted after one more second.
        idleFor(51000);
        assertEquals("9.0 km/h [20m]", text(R.id.current_speed));
        assertEquals("2.1", text(R.id.level_count_label));
        assertEquals("140 m [7]", text(R.id.distance_label));
        idleFor(1000);
        assertEquals(1, played(R.raw.level2).size());

        // A full down and up of the back key during a run leaves the activity open and shows a
        // toast instead.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.backbuttondisabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeKeysAreBlockedOnlyDuringARunWhenAsked() {
        setPref("blockVolumeChange", true);
        launch();
        // true from onKeyDown means the activity consumed the key, so the volume does not change.
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        click(R.id.startimg);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        // The second start click stops the run, and blocking ends with it.
        click(R.id.startimg);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
    }

    @Test
    public void leadInCountsDownBeforeTheFirstShuttle() {
        setPref("lead_in", true);
        launch();
        click(R.id.startimg);
        // By 4900 ms the countdown has played all five sounds, from level5 down to level1, while
        // the run clock stays at 0:00.
        idleFor(4900);
        for (int raw : new int[] {R.raw.level5, R.raw.level4, R.raw.level3, R.raw.level2, R.raw.level1}) {
            assertEquals(1, played(raw).size());
        }
        assertEquals("0:00", text(R.id.run_time_label));
        // This brings the total to 5000 ms and then adds one shuttle's 8500 ms.
        idleFor(100 + 8500);
        assertEquals("20 m [1]", text(R.id.distance_label));
        assertEquals(1, played(R.raw.level1).size()); // level 1 is not announced after the count
    }

    @Test
    public void bluetoothOnLoopsAToneUntilTheStop() {
        // Gives every media source a 1000 ms duration with no preparation delay, so the shadow
        // MediaPlayer can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        setPref("built_in_beep", true);
        launch();
        // Bluetooth is switched on after launch but before the start click.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(R.id.startimg);
        assertTrue(activity.mp.isLooping());
        assertTrue(activity.mp.isPlaying());
        click(R.id.startimg);
        // END is the state after release(), so stopping releases the player rather than just
        // pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mp).getState());
    }

    @Test
    public void eightKphStartJumpsToNineAfterLevelOne() {
        setPref("eight_kph_start", true);
        setPref("fifteen_meter", true);
        launch();
        assertEquals("8.0 km/h [15m]", text(R.id.current_speed));
        click(R.id.startimg);
        idleFor(61000); // level 1: 9 shuttles of 6750 ms at 8 km/h over 15 m
        // 9 × 6750 = 60750 ms, so 61000 ms lands just inside level 2, which jumps to 9.0 km/h
        // instead of 8.5.
        assertEquals("9.0 km/h [15m]", text(R.id.current_speed));
        assertEquals("135 m [9]", text(R.id.distance_label));
    }

    @Test
    public void runEndsItselfAfterLevelTwentyOne() {
        launch();
        click(R.id.startimg);
        idleFor(21 * 60000);
        // isRunning 2 marks a run in progress and 1 a stopped run, as the stop and reset tests
        // also show.
        assertEquals(2, activity.isRunning);
        idleFor(2 * 60000);
        assertEquals(1, activity.isRunning);
        assertEquals("21.", text(R.id.level_count_label).substring(0, 3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_level_secs).getVisibility());
    }

    @Test
    public void lateShuttlesSpeedUpTheNextLevel() {
        launch();
        click(R.id.startimg);
        // Idles to 50 ms before the seventh shuttle ends (7 × 8470 = 59290).
        idleFor(7 * 8470 - 50);
        // Jumps the simulated clock 1050 ms ahead without running tasks on the way, so the shuttle
        // due 50 ms later fires 1000 ms late when idle() runs.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1050); // level 1 ends 1 s late
        idle();
        assertEquals("140 m [7]", text(R.id.distance_label));
        // 7950 ms is short of an on-schedule shuttle, so the eighth shuttle counting here shows
        // the next level was shortened to make up the lost second.
        idleFor(7950); // a level 2 shuttle is 8000 ms on schedule
        assertEquals("160 m [8]", text(R.id.distance_label));
    }

    @Test
    public void stopShowsTheScore() {
        launch();
        click(R.id.startimg);
        // Two shuttles plus 100 ms, so the stop lands early in the third shuttle of level 1.
        idleFor(2 * 8470 + 100);
        click(R.id.startimg);
        assertEquals(activity.getString(R.string.estvo2max) + " : 21.7", text(R.id.show_level_secs));
        assertEquals("[FMK]", text(R.id.vo2maxlabel));
        assertEquals("8.5 km/h [20m]", text(R.id.current_speed));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_vo2max_norms).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screenshot).getVisibility());
        String runTime = text(R.id.run_time_label);
        // Ten more seconds leave the run time unchanged, so the clock stops with the run.
        idleFor(10000);
        assertEquals(runTime, text(R.id.run_time_label));
    }

    @Test
    public void stopRightAfterALevelShowsThatLevelsSpeedAndRbw() {
        setPref("rbw_vo2max", true);
        launch();
        click(R.id.startimg);
        // Stops 100 ms into level 2, yet the speed label still shows level 1's 8.5 km/h.
        idleFor(7 * 8470 + 100);
        click(R.id.startimg);
        assertEquals("8.5 km/h [20m]", text(R.id.current_speed));
        assertEquals("[RBW]", text(R.id.vo2maxlabel));
        assertEquals(activity.getString(R.string.estvo2max) + " : 19.1", text(R.id.show_level_secs));
    }

    @Test
    public void stopDialogClosesItselfAfterThreeSeconds() {
        // With stop_run_dialog set, a stop click asks for confirmation instead of stopping at
        // once.
        setPref("stop_run_dialog", true);
        launch();
        click(R.id.startimg);
        click(R.id.startimg);
        assertEquals(activity.getString(R.string.stoprun), shadowOf(latest()).getTitle());
        // Left alone for more than 3000 ms, the dialog closes and the run carries on.
        idleFor(3100);
        assertFalse(latest().isShowing());
        assertEquals(2, activity.isRunning);
        // A new stop click reopens the question, and its positive button stops the run.
        click(R.id.startimg);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, activity.isRunning);
    }

    @Test
    public void resetReturnsToIdleAndCountsTheRun() {
        launch();
        click(R.id.startimg);
        idleFor(9000);
        // After a run, the first click stops and the second resets; launch_count counts the reset,
        // going from unset to 1.
        click(R.id.startimg);
        click(R.id.startimg);
        assertEquals("0.0", text(R.id.level_count_label));
        assertEquals("0 m [0]", text(R.id.distance_label));
        assertEquals("0:00", text(R.id.run_time_label));
        assertEquals(View.GONE, activity.findViewById(R.id.show_level_secs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.show_vo2max_norms).getVisibility());
        assertEquals(1, prefs().getLong("launch_count", -1));
    }

    @Test
    public void quoteShowsOnceAtCountsThreeEightThirteen() {
        // At count 3 this launch shows a quote, and its message is checked to be non-empty.
        setPref("launch_count", 3L);
        launch();
        assertEquals(1, quotesShown());
        assertTrue(shadowOf(latest()).getMessage().length() > 0);
        // Pausing and resuming the same activity adds no quote; the reset then raises the count to
        // 4, and a launch at 4 shows none.
        controller.pause().resume();
        runAndReset();
        assertEquals(1, quotesShown());
        assertEquals(4, prefs().getLong("launch_count", -1));
        launch();
        assertEquals(1, quotesShown());
        setPref("launch_count", 8L);
        launch();
        assertEquals(2, quotesShown());
        // show_quote false suppresses the quote even at count 13, which would otherwise show one.
        setPref("show_quote", false);
        setPref("launch_count", 13L);
        launch();
        assertEquals(2, quotesShown());
    }

    @Test
    public void rateThePromptWaitsForResetsAndDays() {
        // Seeds the rater's own preference file, apprater, not the default preferences, with four
        // earlier launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("apprator_launch_count", 4).commit();
        launch();
        runAndReset();
        assertFalse(shadowOf(latest()).getTitle().toString().startsWith("Would you rate"));
        // The first reset did not prompt; after two simulated days the next reset does, so the
        // prompt needs both the count and the elapsed days.
        idleFor(2 * 86400000L);
        runAndReset();
        assertEquals("Would you rate Beep Test?", shadowOf(latest()).getTitle());
        // Item 1 of the prompt resets the stored rater count to 0.
        shadowOf(latest()).clickOnItem(1);
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0)
                .getLong("apprator_launch_count", -1));
    }

    @Test
    public void autoStopStopsARunWithoutMovement() {
        addAccelerometer();
        setPref("auto_stop", true);
        launch();
        assertEquals(activity.getString(R.string.autostop), text(R.id.auto_stop));
        click(R.id.startimg);
        // With no sensor events at all, the run stops within 2100 ms of the start.
        idleFor(2100);
        assertEquals(1, activity.isRunning);
        // A loop count of 2 repeats the auto-stop sound twice, playing it three times.
        assertEquals(2, played(R.raw.auto_stop).get(0).loop);
        assertEquals(activity.getString(R.string.autostopped), text(R.id.auto_stop));
    }

    @Test
    public void autoStopCountsOnlyMovesAboveTheSensitivity() {
        Sensor accelerometer = addAccelerometer();
        setPref("auto_stop", true);
        // The sensitivity is stored as a string, the form the settings screen's text field saves.
        setPref("movement_sensitivity", "5");
        launch();
        click(R.id.startimg);
        // The readings 0 then 5.5 count as movement at sensitivity 5 and keep the run going past
        // 8500 ms.
        move(accelerometer, 0);
        move(accelerometer, 5.5f);
        idleFor(8500);
        assertEquals(2, activity.isRunning);
        // The reading of 1 does not count, so 2100 ms later the run has stopped.
        move(accelerometer, 1);
        idleFor(2100);
        assertEquals(1, activity.isRunning);
    }

    @Test
    public void settingsFromTheMenuApplyOnReturn() {
        launch();
        menu(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings activity is built from the very intent the menu started, and the checkbox
        // is ticked there.
        PreferenceSelect settings = Robolectric.buildActivity(PreferenceSelect.class, intent).setup().get();
        ((CheckBoxPreference) settings.findPreference("fifteen_meter")).setChecked(true);
        // The main activity's pause and resume pick up the changed shuttle length.
        controller.pause().resume();
        assertEquals("8.5 km/h [15m]", text(R.id.current_speed));
    }

    @Test
    public void chosenRingtonesBeepLevelsAndShuttles() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so the tones can be matched by data
        // source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        setPref("level_tone", "content://media/internal/audio/media/1");
        setPref("shuttle_tone", "content://media/internal/audio/media/2");
        launch();
        click(R.id.startimg);
        // At start the level tone has played and been released, while the shuttle tone waits for
        // the first shuttle to end.
        assertTrue(ringtonePlayed(players, "1"));
        assertFalse(ringtonePlayed(players, "2"));
        idleFor(8500);
        assertTrue(ringtonePlayed(players, "2"));
    }

    /** Whether the ringtone with this media id has been played and stopped. */
    private boolean ringtonePlayed(List<ShadowMediaPlayer> players, String mediaId) {
        DataSource tone = DataSource.toDataSource(activity, Uri.parse("content://media/internal/audio/media/" + mediaId));
        boolean found = false;
        for (ShadowMediaPlayer player : players) {
            // Any player for this tone that has not reached END makes the result false, so a tone
            // counts only once every one of its players has been released.
            if (!player.getDataSource().equals(tone)) continue;
            if (player.getState() != ShadowMediaPlayer.State.END) return false;
            found = true;
        }
        return found;
    }

    @Test
    public void informationDialogsLinkOnward() {
        launch();
        menu(1);
        assertEquals(activity.getString(R.string.howtohdr), shadowOf(latest()).getTitle());
        // The how-to dialog's neutral button starts a view intent for the fitness test article.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://en.wikipedia.org/wiki/Multi-stage_fitness_test",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Menu item 2's negative button leads to the typical scores dialog, whose title is a
        // custom view.
        menu(2);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.typicalscores),
                ((TextView) shadowOf(latest()).getCustomTitleView()).getText().toString());
        click(R.id.startimg);
        idleFor(8500);
        click(R.id.startimg);
        // After one shuttle and a stop, the norms button shows the user's score in a custom-title
        // dialog.
        click(R.id.show_vo2max_norms);
        assertEquals(activity.getString(R.string.youscored) + ": 21.2",
                ((TextView) shadowOf(latest()).getCustomTitleView()).getText().toString());
    }

    @Test
    public void lapsTablePictureOpensTheTableOfNumbers() {
        launch();
        menu(4);
        Dialog table = ShadowDialog.getLatestDialog();
        // The picture is the first child of the dialog's content view.
        ImageView picture = (ImageView) ((ViewGroup) table.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.beeptesttable, shadowOf(picture.getDrawable()).getCreatedFromResId());
        picture.performClick();
        idle();
        CharSequence[] rows = shadowOf(latest()).getItems();
        // Clicking the picture opens a list of 22 rows, with level 1 at index 1; spaces are
        // matched loosely because the columns are padded.
        assertEquals(22, rows.length);
        assertTrue(rows[1].toString().matches(" +1 +8\\.5 .*"));
    }

    @Test
    public void contactAndShareSendTheDetails() {
        // lead_in is set only so the mail body can be checked for a preference line.
        setPref("lead_in", true);
        launch();
        menu(6);
        press(AlertDialog.BUTTON_POSITIVE);
        // Share and contact wrap their intents in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=rudy.android.beep"));
        menu(7);
        assertEquals("market://details?id=rudy.android.beeppro", shadowOf(activity).getNextStartedActivity().getDataString());
        menu(5);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Beep Test query", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("App. Version: 5.01-125"));
        assertTrue(body.contains("lead_in: true"));
        // The contact flow leaves the activity finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotAfterARunIsSavedAsJpeg() throws Exception {
        // Native graphics mode renders real pixels, so the screenshot bitmap has content to
        // encode.
        launch();
        click(R.id.startimg);
        idleFor(9000);
        click(R.id.startimg);
        // The screenshot button asks for confirmation first; saving then hides the button and
        // shows a saved dialog.
        click(R.id.screenshot);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.screenshotsavedhdr), shadowOf(latest()).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.screenshot).getVisibility());
        // The first image row in the shadow media store is taken as the saved screenshot.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID}, null, null, null)) {
            assertTrue(c.moveToFirst());
            try (InputStream in = activity.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                // JPEG data begins with the bytes 0xFF 0xD8.
                assertEquals(0xFF, in.read());
                assertEquals(0xD8, in.read());
            }
        }
    }

    @Test
    public void swipesChangeTheVolumeWithAPreviewBeep() {
        launch();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // From volume 9, an upward swipe of 250 pixels raises the music volume two steps to 11 and
        // plays one preview beep; the opposite swipe returns it to 9.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        swipe(400, 150);
        assertEquals(11, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, played(R.raw.built_in_beep).size());
        swipe(150, 400);
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volume is set to 15 outside the activity, then a change to the music volume setting
        // is announced through the content resolver.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        idle();
        // At 15 another upward swipe shows the maximum-volume toast, and its preview beep, the
        // third playback, plays at full left volume 1.0.
        swipe(400, 150);
        assertEquals(activity.getString(R.string.volumemax), ShadowToast.getTextOfLatestToast());
        assertEquals(1.0f, played(R.raw.built_in_beep).get(2).leftVolume, 0.001f);
    }
}
