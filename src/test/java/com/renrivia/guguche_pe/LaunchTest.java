/*
 * Drives the app from its launch to the main screen, pressing the welcome screen's start button
 * when that screen comes first, then waits until the banner list and a banner image have been
 * requested from the backend. It prints the reached screen's class with the texts of its visible
 * views, which collectTexts gathers depth-first. It then lays the window out at 1080×1920 and
 * saves it as a PNG at target/screen.png.
 */
package com.renrivia.guguche_pe;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.activity.WelcomActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The start command (see README): the app launched as the phone would, against the backend
 * stand-in; prints the screen reached and saves a screenshot of it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

    @Test
    public void launchReachesTheHomeTabWithTheStandInsBanners() throws Exception {
        Activity screen = open(StartTest.launch());
        // A first launch lands on the welcome screen, whose start button leads on to the main
        // screen; a later launch goes straight to main.
        if (screen instanceof WelcomActivity) {
            screen.findViewById(R.id.start_btn).performClick();
            screen = follow(screen);
        }
        assertTrue(screen instanceof MainActivity);
        // Both the /getBanner call and at least one /static/images/banner path must have been
        // requested, so the home tab has its banners before the texts and the screenshot are
        // taken.
        waitUntil(() -> backend.requests.contains("/getBanner")
                && backend.requests.stream().anyMatch(p -> p.startsWith("/static/images/banner")));
        settle();

        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + "\nTexts:" + texts);

        // The window is given an exact 1080 by 1920 measure and layout before drawing, so the
        // bitmap of the same size receives a laid-out tree.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // mkdirs creates target/ when it is missing and leaves an existing directory as it is.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so only texts
        // that show are listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add nothing; any other text is appended as " [text]", so a label "Home" adds
        // " [Home]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
