/*
 * Launches the app the way the system would: from the package's launcher intent, with the real
 * application class and INTERNET granted. It then checks that the loading mask shows, that its
 * loading text is on screen, and that the web view loads a fixed start address. What it found is
 * also printed to standard output.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android does: the launcher intent, the real MyApplication, INTERNET granted. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensLoadingScreenAndLoadsPackageUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper();

        String loaded = shadowOf(Shell.inner(activity)).getLastLoadedUrl();
        StringBuilder screen = new StringBuilder();
        // Collects text from visible views only; a hidden view's children are skipped along with
        // it.
        visibleTexts(activity.getWindow().getDecorView(), screen);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Web view loads: " + loaded);
        System.out.println("Screen shows: " + screen);

        assertTrue(app instanceof MyApplication);
        assertEquals("https://www.loader-host.example", loaded);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadMask).getVisibility());
        assertTrue(screen.toString().contains("正在加载中..."));
    }

    private static void visibleTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and each found text is written in brackets followed by a space,
        // such as "[正在加载中...] ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
