/*
 * THE START, not a test: runs the app in Robolectric as the phone would. Bluetooth is on, the
 * stand-in tracker (TrackerUnit) is paired and answering and saved in the unit list, and the
 * package's launcher activity is created and shown. Prints the texts on the screen and saves
 * target/start.png. Run: mvn -q test -Dtest=StartApp
 */
package su.galnora.satlocconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        new TrackerUnit("00:12:6F:3A:21:09", "SatLoc unit", 1234).pair().switchOn();
        Context phone = RuntimeEnvironment.getApplication();
        // The unit was saved in the list on an earlier run (MainActivity keeps it in its preferences).
        phone.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("count", 1)
                .putString("name0", "SatLoc unit").putString("imei0", "300234010123450")
                .putString("mac0", "00:12:6F:3A:21:09").putInt("pinpass0", 1234).putInt("servicepass0", 0)
                .commit();

        Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream png = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screenshot: target/start.png");
    }

    static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
