/*
 * Renders the home screen after a granted start into an ARGB bitmap, writes it to target/home.png
 * under the working directory and prints the absolute path.
 */
package hti.com.bnct.irthermometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import hti.com.bnct.irthermometer.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on Robolectric: mvn test -Dtest=StartApp. It launches the home screen, grants
 * the permissions it asks for, lets Android bind BluetoothService and saves the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start_app() throws Exception {
        HomeActivity home = start_granted();
        View screen = home.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on the start having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing real pixels needs the NATIVE graphics mode set on the class.
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen: " + png);
    }
}
