/*
 * Prints six snapshots, at 0 to 5 s of shadow clock, each a depth-first walk of the visible views
 * plus at most one activity start taken from the queue. Nothing is asserted; the walk and the
 * start queue are the only outputs.
 */
package nl.welveno.biestheuvel.escape;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, as Android's launcher would: it opens the activity
 * that answers the package's MAIN/LAUNCHER intent, runs the main looper for some seconds of clock
 * and prints what the screen shows each second. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartInRobolectric {

    private static final int SECONDS = 5;

    @Test
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Returns null when the package declares no launcher activity, and the next line then
        // fails with a NullPointerException.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // The explicit class name pins the resolved activity, and NEW_TASK matches how a home
        // screen launches it.
        intent.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

        // The inclusive bound gives SECONDS + 1 snapshots, the first before any idling.
        for (int second = 0; second <= SECONDS; second++) {
            StringBuilder screen = new StringBuilder();
            describe(activity.getWindow().getDecorView(), screen);
            System.out.println("[screen at " + SystemClock.elapsedRealtime() + " ms since boot]" + screen);
            // Pops only one start per second; any further starts stay queued and print on later
            // iterations.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("[started " + started.getComponent().getClassName() + "]");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static void describe(View view, StringBuilder screen) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons extend TextView, so they print here under their own simple class name with
            // their label.
            screen.append(" | ").append(view.getClass().getSimpleName()).append(" \"")
                    .append(((TextView) view).getText()).append('"');
        } else if (view instanceof ImageView) {
            // getResourceEntryName throws Resources.NotFoundException for an ImageView with no id.
            screen.append(" | ImageView ").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
