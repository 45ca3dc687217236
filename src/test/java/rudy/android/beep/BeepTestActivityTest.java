package rudy.android.beep;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeepTestActivityTest {

    @Test
    public void launchShowsTheIdleScreen() {
        BeepTestActivity activity = Robolectric.setupActivity(BeepTestActivity.class);
        assertEquals("5.01", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        assertEquals("8.5 km/h [20m]", ((TextView) activity.findViewById(R.id.current_speed)).getText().toString());
        assertEquals("0.0", ((TextView) activity.findViewById(R.id.level_count_label)).getText().toString());
    }
}
