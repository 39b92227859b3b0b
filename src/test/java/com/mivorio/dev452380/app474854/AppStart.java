/*
 * Starts the app under Robolectric the way a device would show it. The media server is started
 * first, then HomeActivity is built and set up at 360 by 640 dp. Every visible text is printed by
 * walking the view tree, and the drawn window is saved as a PNG. The server is stopped afterwards
 * even when a step fails.
 */
package com.mivorio.dev452380.app474854;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app: starts the stand-in media server, creates the launcher
 * screen, prints what it lists and writes its screenshot to target/home.png. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        MediaServer server = new MediaServer(RuntimeEnvironment.getApplication().getString(R.string.media_server));
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            View root = home.getWindow().getDecorView();
            print(root);
            // setup() has laid out the decor view, so its width and height give the bitmap the
            // screen's size in pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist; FileOutputStream does not create missing
            // folders.
            FileOutputStream out = new FileOutputStream("target/home.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: target/home.png");
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // Hidden texts are skipped, and a TextView is printed rather than descended into, so
        // buttons, which are TextView subclasses, print their labels too.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
