/*
 * Starts MainActivity under Robolectric against an in-memory ApiServer, runs the registration
 * service the activity started, waits for a user id, and writes a PNG of the screen to
 * target/start.png. The server's URL is put in the myserials.baseUrl system property before the
 * activity is built, and the server is stopped last.
 */
package com.jalderen.myserials;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalderen.myserials.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.ApiServer;

/**
 * Starts the app the way Android would, under Robolectric, against the stand-in server on
 * 127.0.0.1: `mvn test -Dtest=StartApp`. Not a test; surefire's default pattern leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, so the URL is only known after construction.
        ApiServer server = new ApiServer(0);
        System.setProperty("myserials.baseUrl", server.getBaseUrl());
        System.out.println("Server: " + server.getBaseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the service intent the activity started but does not run it, so the
        // next line runs it here.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, service).handleIntent();
        // The user id arrives over HTTP, so the main looper has to keep running until it is set.
        Ui.await(() -> Utils.getUserId(activity) != 0);
        System.out.println("Registered push token " + Utils.getUserToken(activity) + " as user " + Utils.getUserId(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        server.stop();
    }
}
