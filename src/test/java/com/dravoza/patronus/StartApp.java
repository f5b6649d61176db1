/*
 * Each test passes one launcher activity to show. show builds it with Robolectric, lets the main
 * looper run, and keeps following the next started activity for as long as the current one is
 * finishing. print then walks the view tree of the screen that was reached and writes out each
 * visible text.
 */
package com.dravoza.patronus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a part of the app in its host from its launcher, follows the screens that open while the ones
 * before them finish, and prints the screen that it reaches. It asserts nothing; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void phone() throws Exception {
        show(LoginActivity.class);
    }

    @Test
    public void watch() throws Exception {
        show(WearAboutActivity.class);
    }

    private static void show(Class<?> launcher) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), launcher);
        Activity screen;
        do {
            // The class comes from the started intent's component, so each step builds exactly the
            // activity that the previous one started, with that intent.
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(next, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (screen.isFinishing() && intent != null);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Views that are hidden or have no visible area are skipped together with all their
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint; String.valueOf turns a null hint into the text
            // null, which the next line drops.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!"null".equals(shown)) System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
