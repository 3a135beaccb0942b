/*
 * Renders the app's first screen on the JVM and saves it as a PNG. The in-memory key store
 * provider is registered first, then AppHost.newProcess and AppHost.launch bring up the launcher
 * activity. The root view of that activity's window is drawn into an ARGB_8888 bitmap of the
 * view's own size and written to disk.
 */
package eu.selvoza.passkeep;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.security.keystore.MemoryKeyStoreProvider;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;

/**
 * The README's start command: starts the app from its launcher as the host does and saves a
 * picture of the screen it reaches to the file named by -Dpng (start.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowStart {

    @Test
    public void start() throws IOException {
        // Registered before the app starts, so that a provider named AndroidKeyStore is present
        // from then on.
        Security.addProvider(new MemoryKeyStoreProvider());
        AppHost.newProcess();
        Activity screen = AppHost.launch();
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The png system property names the file. Quality 100 has no effect for PNG, which is
        // lossless.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + screen.getClass().getSimpleName() + "; picture in " + System.getProperty("png", "start.png"));
    }
}
