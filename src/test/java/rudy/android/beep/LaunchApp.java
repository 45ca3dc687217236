/*
 * Loads whatever class the launcher entry names and builds it with the launch intent. It then
 * reads five labels and draws the decor view into a bitmap.
 */
package rudy.android.beep;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does: the package's MAIN/LAUNCHER activity, from its
 * launch intent. Prints the main screen's labels and writes target/beep-screen.png. Not part of
 * the default test run: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Asks the package manager for the intent a launcher would send, so no activity class is
        // named in this test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("rudy.android.beep");
        // asSubclass checks that the named class is an Activity before it reaches buildActivity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        for (int id : new int[] {R.id.textVersion, R.id.current_speed, R.id.level_count_label,
                R.id.distance_label, R.id.run_time_label}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size from setup(), and native graphics mode
        // makes draw() fill real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream creates no folders,
        // so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/beep-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/beep-screen.png");
    }
}
