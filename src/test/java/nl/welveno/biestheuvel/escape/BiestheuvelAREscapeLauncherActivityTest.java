/*
 * Drives the launcher activity under Robolectric, whose main looper and clock move only when a
 * test idles them, so every timed step below is triggered by runFor. The tests assume a boot
 * window that ends when elapsed realtime reaches 50 s. Each test follows the launcher through that
 * window: the countdown text, toasts for early taps, the game start after the window, and the exit
 * with a reopening alarm when not in standby. They also cover the standby hand-off from the game
 * and the first-launch flag the launcher passes on. nextStarted pops one started intent per call,
 * so a later null means nothing further was started.
 */
package nl.welveno.biestheuvel.escape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;

import nl.welveno.biestheuvel.escape.base.BiestheuvelAREscapeActivity;
import nl.welveno.biestheuvel.escape.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BiestheuvelAREscapeLauncherActivityTest {

    /**
     * Elapsed-realtime mark, in milliseconds, at which the tests expect the launcher to treat boot
     * as done.
     */
    private static final long BOOT_WINDOW_MILLIS = 50000L;

    private static Intent launcherIntent(boolean standby) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), BiestheuvelAREscapeLauncherActivity.class.getName());
        // Outside standby the extra is absent, not false.
        return standby ? intent.putExtra(BiestheuvelAREscapeLauncherActivity.STANDBY_MODE_INTENT_EXTRAS_NAME, true) : intent;
    }

    private static Activity open(Intent intent) {
        // setup() runs the whole create, start and resume sequence, so timers the activity posts
        // on resume are already queued.
        return Robolectric.buildActivity(BiestheuvelAREscapeLauncherActivity.class, intent).setup().get();
    }

    private static void runFor(long millis) {
        // idleFor advances the shadow clock and runs every message that falls due in that span, so
        // delayed callbacks fire in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertStartsGame(Intent intent) {
        assertNotNull("the game activity was not started", intent);
        assertEquals(BiestheuvelAREscapeActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static String timerText(Activity launcher) {
        return ((TextView) launcher.findViewById(R.id.boot_wait_timer)).getText().toString();
    }

    @Test
    public void countsDownEverySecondThenShowsReady() {
        Activity launcher = open(launcherIntent(true));
        // Computed from the clock at setup with integer division, so it matches the launcher's
        // whole-second text; for example, at 1200 ms since boot (50000 - 1200) / 1000 = 48.
        long secondsLeft = (BOOT_WINDOW_MILLIS - SystemClock.elapsedRealtime()) / 1000;
        assertEquals("Waiting for phone to boot, " + secondsLeft + " seconds left", timerText(launcher));

        runFor(1000);
        assertEquals("Waiting for phone to boot, " + (secondsLeft - 1) + " seconds left", timerText(launcher));

        // Idling a full window from a point already past boot is sure to cross the 50 s mark,
        // whatever the starting clock.
        runFor(BOOT_WINDOW_MILLIS);
        assertEquals("Ready!", timerText(launcher));
    }

    @Test
    public void tapsStartNothingInsideTheWindowAndTheGameAfterIt() {
        Activity launcher = open(launcherIntent(true));
        launcher.findViewById(R.id.launch_button).performClick();
        launcher.findViewById(R.id.logo).performClick();
        assertNull(nextStarted());
        // Both taps, on the button and on the logo, must each show a toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Can't start app yet, waiting for device to boot...", ShadowToast.getTextOfLatestToast());

        runFor(BOOT_WINDOW_MILLIS);
        launcher.findViewById(R.id.logo).performClick();
        assertStartsGame(nextStarted());
    }

    @Test
    public void afterTheWindowItStartsTheGameWithinAPoll() {
        // Moves the clock past the window before the activity exists, so it starts already outside
        // it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(BOOT_WINDOW_MILLIS));
        open(launcherIntent(false));
        // Setup alone starts nothing; the start must come from a later poll, which the next second
        // of idling has to reach.
        assertNull(nextStarted());

        runFor(1000);
        assertStartsGame(nextStarted());
    }

    @Test
    public void whenTheWindowEndsItSetsTheReopeningAlarmBeforeExiting() {
        open(launcherIntent(false));
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ExitTrap exitTrap = new ExitTrap(alarmManager);
        // Installed only after setup, so creating the activity runs without the trap.
        System.setSecurityManager(exitTrap);
        try {
            runFor(BOOT_WINDOW_MILLIS);
            fail("the process did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removing the trap in finally lets later tests exit and check permissions normally.
            System.setSecurityManager(null);
        }

        // The alarm captured inside checkExit proves it was scheduled before the exit call, not
        // after.
        ShadowAlarmManager.ScheduledAlarm alarm = exitTrap.alarmAtExit;
        assertNotNull("no alarm was set before the exit", alarm);
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent reopen = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BiestheuvelAREscapeLauncherActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra(BiestheuvelAREscapeLauncherActivity.FIRST_KILL_COMPLETED_EXTRA_NAME, false));
        assertNull(nextStarted());
    }

    @Test
    public void inStandbyModeItStartsNothingByItself() {
        BiestheuvelAREscapeActivity game = Robolectric.buildActivity(BiestheuvelAREscapeActivity.class).setup().get();
        game.enterStandbyMode();
        Intent standby = nextStarted();
        assertEquals(BiestheuvelAREscapeLauncherActivity.class.getName(), standby.getComponent().getClassName());

        open(standby);
        // Two whole windows, to show that neither the boot end nor anything after it starts the
        // game or schedules an alarm in standby.
        runFor(2 * BOOT_WINDOW_MILLIS);
        assertNull(nextStarted());
        AlarmManager alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void handsTheFirstLaunchFlagToTheGameOnce() {
        Activity launcher = open(launcherIntent(true));
        runFor(BOOT_WINDOW_MILLIS);

        launcher.findViewById(R.id.launch_button).performClick();
        Intent first = nextStarted();
        assertStartsGame(first);
        assertTrue(first.getBooleanExtra(BiestheuvelAREscapeActivity.FIRST_LAUNCH_BUNDLE_KEY, false));
        Activity firstGame = Robolectric.buildActivity(BiestheuvelAREscapeActivity.class, first).setup().get();
        // A game opened with the flag set must still be running at 1900 ms and finishing by 2000
        // ms.
        runFor(1900);
        assertFalse(firstGame.isFinishing());
        runFor(100);
        assertTrue(firstGame.isFinishing());

        launcher.findViewById(R.id.launch_button).performClick();
        Intent second = nextStarted();
        // hasExtra separates an explicit false from a missing extra, which getBooleanExtra alone
        // cannot.
        assertTrue(second.hasExtra(BiestheuvelAREscapeActivity.FIRST_LAUNCH_BUNDLE_KEY));
        assertFalse(second.getBooleanExtra(BiestheuvelAREscapeActivity.FIRST_LAUNCH_BUNDLE_KEY, true));
        Activity secondGame = Robolectric.buildActivity(BiestheuvelAREscapeActivity.class, second).setup().get();
        runFor(BOOT_WINDOW_MILLIS);
        assertFalse(secondGame.isFinishing());
    }

    /** Refuses System.exit, so that the test JVM lives on, and notes the alarm set at that moment. */
    private static class ExitTrap extends SecurityManager {
        private final AlarmManager mAlarmManager;
        ShadowAlarmManager.ScheduledAlarm alarmAtExit;

        ExitTrap(AlarmManager alarmManager) {
            mAlarmManager = alarmManager;
        }

        @Override
        public void checkExit(int status) {
            // Reads the next scheduled alarm at the moment of the exit attempt and then refuses
            // the exit with the status in the message.
            alarmAtExit = shadowOf(mAlarmManager).peekNextScheduledAlarm();
            throw new SecurityException("exit " + status);
        }

        /**
         * Left empty so every other permission check passes, including the call that removes this
         * manager again.
         */
        @Override
        public void checkPermission(Permission permission) {
        }
    }
}
