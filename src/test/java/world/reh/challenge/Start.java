/*
 * Renders MainActivity's first screen for a person to look at instead of asserting anything. It
 * takes the activity through Robolectric's setup lifecycle, lays the decor view out at 1080 by
 * 1920, draws it into a bitmap saved as target/start.png, then prints the screen name and every
 * visible TextView's text.
 */
package world.reh.challenge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part only, kept out of the test run: builds and resumes MainActivity as Android
 * would, draws its window to target/start.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // A layout pass is needed before drawing, since until then the views have no size and draw
        // nothing.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); window.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888); window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen: " + activity.screen); print(window);
    }
    static void print(View view) {
        // isShown is false for a view that is hidden itself or sits under a hidden ancestor.
        if (view instanceof TextView && view.isShown()) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
