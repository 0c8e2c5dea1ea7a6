package com.solmero.tilttrace.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmero.tilttrace.core.HeartRateFlowTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: Robolectric, the app's host here, opens MainActivity as the launcher would, delivers
 * each reading of -Dbpm (e.g. 72,88,121) to LiveHeartRateReceiver as another app's broadcast, two
 * seconds apart, prints the texts on the screen and writes target/tilttrace-screen.png. It asserts
 * nothing; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (String bpm : System.getProperty("bpm", "72,88,121").split(",")) {
            HeartRateFlowTest.broadcast(activity, new Intent().putExtra("bpm", bpm.trim()).putExtra("source", "Command line"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/tilttrace-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen written to target/tilttrace-screen.png");
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
