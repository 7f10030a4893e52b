/*
 * Checks the launch route and the main screen's tabs. launch builds LoadingActivity, runs three
 * seconds of main-looper time, requires the loading screen to have finished, and returns the
 * intent the application was asked to start; LaunchTest reuses it. The tab test clicks each radio
 * button in turn. Through assertShown it then requires exactly one tab fragment to be added, not
 * hidden and on screen, and again after the activity is recreated.
 */
package com.renrivia.guguche_pe;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.renrivia.guguche_pe.activity.LoadingActivity;
import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.activity.WelcomActivity;
import com.renrivia.guguche_pe.fragment.MHomeTabFragment;
import com.renrivia.guguche_pe.fragment.MessageTabFragment;
import com.renrivia.guguche_pe.fragment.MyTabFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch and the main screen. */
public class StartTest extends AppTest {

    /** Launches LoadingActivity as the phone does and returns the screen it opens. */
    static Intent launch() {
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // Three seconds of looper time run any work the loading screen posted within that span,
        // and by then it must have finished itself.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(loading.get().isFinishing());
        // The started intent is read from the application's shadow and taken off its queue, so
        // each call returns only the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsWelcomeThenLaterLaunchesGoStraightToMain() {
        // No welcome has been completed yet, so the first launch goes to the welcome screen; after
        // start is pressed, the second launch in the same test goes to main.
        Intent first = launch();
        assertEquals(WelcomActivity.class.getName(), first.getComponent().getClassName());
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class, first).setup().get();
        welcome.findViewById(R.id.start_btn).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        Intent second = launch();
        assertEquals(MainActivity.class.getName(), second.getComponent().getClassName());
    }

    @Test
    public void eachTabShowsItsFragment() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShown(main, MHomeTabFragment.class);
        ((RadioButton) main.findViewById(R.id.message_btn)).performClick();
        assertShown(main, MessageTabFragment.class);
        ((RadioButton) main.findViewById(R.id.my_info_btn)).performClick();
        assertShown(main, MyTabFragment.class);
        ((RadioButton) main.findViewById(R.id.home_page_btn)).performClick();
        assertShown(main, MHomeTabFragment.class);

        // Recreated (rotation), the screen keeps its tabs and shows the one it showed.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ((RadioButton) c.get().findViewById(R.id.message_btn)).performClick();
        // Idling runs the click's fragment transaction before recreate, so the saved state has the
        // message tab as the one shown.
        ShadowLooper.idleMainLooper();
        main = c.recreate().get();
        assertShown(main, MessageTabFragment.class);
        // The restored manager must hold the home and message tabs once each; the my tab was never
        // opened here, and a count above 2 would mean tabs were added again on restore.
        assertEquals("the home and message tabs, once each", 2, main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MHomeTabFragment || f instanceof MessageTabFragment || f instanceof MyTabFragment).count());
    }

    private static void assertShown(MainActivity main, Class<? extends Fragment> type) {
        // Pending fragment transactions from the last click run first.
        ShadowLooper.idleMainLooper();
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            boolean tab = f instanceof MHomeTabFragment || f instanceof MessageTabFragment || f instanceof MyTabFragment;
            // A tab counts as shown when it is added and not hidden; a second such tab fails at
            // once.
            if (tab && f.isAdded() && !f.isHidden()) {
                assertTrue("two tabs shown", shown == null);
                shown = f;
            }
        }
        assertTrue(type.isInstance(shown));
        // isShown also needs every ancestor view to be visible, so a tab inside a hidden container
        // still fails.
        assertTrue(shown.getView().isShown());
    }
}
