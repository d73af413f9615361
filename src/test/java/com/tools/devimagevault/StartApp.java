/*
 * Finds the activity the manifest marks as launcher and builds it, then follows the activities
 * each screen starts for as long as that screen finishes itself. It prints the class, title and
 * every visible non-empty text of the screen where it stops.
 */
package com.tools.devimagevault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: the activity the manifest marks MAIN/LAUNCHER, then each screen
 * it opens, and prints the screen the user lands on with its texts. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** Launches the app and follows the screens it hands on to; returns the one that stays. */
    public static Activity launch() throws Exception {
        // Resolved from the package manager; an app without a launcher activity gives null here
        // and fails at getComponent.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Runs before any activity is built, so providers, storage and file-provider roots are
        // ready and fresh.
        ScreenTestSupport.startHost();
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A screen that starts another but stays open is where the user lands, so the chain stops
        // there.
        while (activity.isFinishing() && next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        ScreenTestSupport.settle();
        return activity;
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children; texts print
        // indented by two spaces.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        printTexts(screen.getWindow().getDecorView());
    }
}
