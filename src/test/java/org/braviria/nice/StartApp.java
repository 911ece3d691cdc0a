/*
 * Launches the app once through AppDriver, prints every visible text and saves the window's
 * drawing as a PNG. Native graphics mode makes the draw produce real pixels. The output path comes
 * from the start.png system property, or target/start.png if it is unset.
 */
package org.braviria.nice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.braviria.nice.activity.NiceAirportActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the app in Robolectric as a phone's launcher would, against
 * the stand-in server, then prints the texts on screen and writes a PNG of the window.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        System.out.println("---- on screen ----");
        System.out.print(AppDriver.screenText());
        View window = activity.getWindow().getDecorView();
        // Sized from the decor view as launch laid it out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- window written to " + png + " ----");
    }
}
