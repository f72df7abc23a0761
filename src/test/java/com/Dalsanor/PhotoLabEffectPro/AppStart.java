/*
 * Launches MainScreen through Robolectric's full activity setup and runs queued main-looper work.
 * It then walks the window's view tree for visible text and draws the same decor view into an ARGB
 * bitmap saved as PNG. NATIVE graphics mode is what makes that drawing produce real pixels.
 */
package com.Dalsanor.PhotoLabEffectPro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (Robolectric): builds the home screen, prints its texts and writes
 * a picture of it to target/home.png. Run with `mvn -B test -Dtest=AppStart`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainScreen home = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Runs messages posted during setup, so any text or layout they change is in place before
        // the texts are read and the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = home.getWindow().getDecorView();
        printTexts(decor);

        // The bitmap takes the decor view's laid-out size, so the picture matches the window the
        // activity was given.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File out = new File("target/home.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Home screen picture: " + out.getAbsolutePath());
    }

    private void printTexts(View view) {
        // Prints only shown TextViews with non-empty text; newlines become spaces so each text
        // stays on one output line.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("Home screen: " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            // Recurses depth-first through children in index order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
