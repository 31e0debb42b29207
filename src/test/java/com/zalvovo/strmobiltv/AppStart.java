/*
 * Starts the app through AppTest.launch against the local test server, draws the resulting
 * window's decor view into a bitmap the size of that view and writes it out as a PNG.
 */
package com.zalvovo.strmobiltv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start command: the app as Android starts it, its screen printed and saved as target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + server.baseUrl());
        Activity screen = launch();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist or FileOutputStream throws; PNG is lossless, so
        // the quality argument has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen shown: " + screen.getClass().getSimpleName() + ", saved as target/start.png");
    }
}
