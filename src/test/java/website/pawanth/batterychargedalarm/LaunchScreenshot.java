/*
 * Finds the launcher activity from the package manager's launch intent rather than naming a class,
 * so it follows whatever the manifest marks as launcher. It starts that activity with setup(),
 * then draws its decor view into an ARGB bitmap and writes it as a PNG.
 */
package website.pawanth.batterychargedalarm;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: `mvn test -Dtest=LaunchScreenshot` opens the launcher's activity under
 * Robolectric and saves its screen as target/launcher.png. `mvn test` leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class LaunchScreenshot {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity, and the next line would then fail.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity through create, start and resume, so the window is laid out
        // and the decor view has a size; createBitmap rejects a width or height of 0.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // GraphicsMode NATIVE makes this draw real pixels rather than a blank image.
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory; the target folder must already exist or the
        // stream fails to open.
        File png = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher screen saved to " + png);
    }
}
