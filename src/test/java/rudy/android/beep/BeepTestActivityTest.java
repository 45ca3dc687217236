package rudy.android.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "rudy.android.beep")
public class BeepTestActivityTest {

    private BeepTestActivity activity;

    private void launch() {
        activity = Robolectric.setupActivity(BeepTestActivity.class);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        latest().getButton(button).performClick();
        idle();
    }

    private void menu(int item) {
        click(R.id.hamburger);
        shadowOf(latest()).clickOnItem(item);
        idle();
    }

    @Test
    public void launchShowsTheIdleScreen() {
        launch();
        assertEquals("5.01", text(R.id.textVersion));
        assertEquals("8.5 km/h [20m]", text(R.id.current_speed));
        assertEquals("0.0", text(R.id.level_count_label));
    }

    @Test
    public void lapsTablePictureOpensTheTableOfNumbers() {
        launch();
        menu(4);
        Dialog table = ShadowDialog.getLatestDialog();
        ((ViewGroup) table.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle();
        CharSequence[] rows = shadowOf(latest()).getItems();
        assertEquals(22, rows.length);
        assertTrue(rows[1].toString().matches(" +1 +8\\.5 .*"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotAfterARunIsSavedAsJpeg() throws Exception {
        launch();
        click(R.id.startimg);
        idleFor(9000);
        click(R.id.startimg);
        click(R.id.screenshot);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.screenshotsavedhdr), shadowOf(latest()).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.screenshot).getVisibility());
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID}, null, null, null)) {
            assertTrue(c.moveToFirst());
            try (InputStream in = activity.getContentResolver().openInputStream(
                    android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                assertEquals(0xFF, in.read());
                assertEquals(0xD8, in.read());
            }
        }
    }
}
