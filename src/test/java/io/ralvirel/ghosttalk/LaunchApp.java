/*
 * Runs one Robolectric test that starts MainActivity and saves the first screen it shows. Without
 * the launch.user property, the activity is built from a MAIN/LAUNCHER intent, and the test runs
 * the main looper until the "phone_cert" fragment is attached. With the property, TestApp first
 * creates that user and then launches them signed in. In both cases the window's decor view is
 * drawn into a bitmap, and the screen is written out twice: once as a PNG and once as a UTF-8 list
 * of its visible texts, one per line.
 */
package io.ralvirel.ghosttalk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.ralvirel.ghosttalk.ui.activity.MainActivity;

/**
 * The README's start: launches MainActivity as the launcher does, against the stand-ins (the
 * wallet server on 127.0.0.1), and leaves the screen as target/launch/screen.png and its texts as
 * target/launch/screen.txt. With -Dlaunch.user=&lt;name&gt; a registered user with that name
 * (phone +821012345678) starts instead of a new one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws IOException {
        TestApp.reset();
        String user = System.getProperty("launch.user");
        MainActivity activity;
        if (user != null) {
            // The user gets 1000 coins and must exist before launchSignedIn, which signs that same
            // phone number in.
            TestApp.createUser("+821012345678", user, 1000);
            activity = TestApp.launchSignedIn("+821012345678");
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // This copy is effectively final, which lets the lambda below capture it; activity
            // itself is assigned in both branches, so the lambda cannot use it.
            MainActivity started = activity;
            TestApp.idleUntil(() -> started.getSupportFragmentManager().findFragmentByTag("phone_cert") != null);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size after setup; a width or height of 0
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        File dir = new File("target/launch");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, "screen.txt").toPath(),
                String.join("\n", TestApp.visibleTexts(root)).getBytes(StandardCharsets.UTF_8));
        System.out.println("Screen: " + new File(dir, "screen.png").getAbsolutePath());
    }
}
