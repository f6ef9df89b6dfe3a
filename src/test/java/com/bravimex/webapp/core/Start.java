/*
 * Produces a screenshot and request log of startup instead of checking results: it waits for the
 * logstat and f=7 requests, draws the decor view to a PNG and prints what was loaded and recorded.
 */
package com.bravimex.webapp.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The README's start command: launches the app under Robolectric, plays the page's opening calls
 * (index.html tells the bridge it is running and clears the splash), saves the first screen as
 * target/start-screen.png and prints what the page and the server stand-in were given.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch();
        bridge().aleartAppIsRunning();
        bridge().clearSplash();
        waitFor(() -> !received("/logstat.php").isEmpty() && !received("f=7").isEmpty());
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path: the target folder must exist under the working directory or the stream
        // throws.
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Page loaded: " + page());
        System.out.println("Bridge: \"Android\" -> " + bridge().getClass().getName());
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("The server stand-in received:");
        for (String line : StandInServer.requests()) System.out.println("  " + line);
    }
}
