/*
 * Holds a waiting screen until a fixed time after boot has passed, then starts the AR escape
 * activity. onCreate uses the boot clock to record whether that window had already ended. onStart
 * polls once a second unless in standby mode, onResume runs a countdown label, and onStop removes
 * both. If a poll sees the window end during this instance's life, the process relaunches itself
 * through an alarm and exits; otherwise the poll, the button or the logo starts the main activity.
 */
package nl.welveno.biestheuvel.escape;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import nl.welveno.biestheuvel.escape.base.BiestheuvelAREscapeActivity;
import nl.welveno.biestheuvel.escape.base.R;

public class BiestheuvelAREscapeLauncherActivity extends Activity {

    // If the app is launched more than this many miliseconds after boot, we don't assume it's a first launch
    private static final long ASSUME_FIRST_LAUNCH_FOR_MILIS = 50000L;

    private static final String LOGGING_TAG =
            BiestheuvelAREscapeLauncherActivity.class.getSimpleName();
    public static final String FIRST_KILL_COMPLETED_EXTRA_NAME = "FirstKillCompleted";
    /**
     * Set to true by enterStandbyMode in BiestheuvelAREscapeActivity; onStart then skips the boot
     * poll, so the launcher waits for a tap instead of starting the main activity again at once.
     */
    public static final String STANDBY_MODE_INTENT_EXTRAS_NAME = "BiestheuvelLauncherStandbyMode";

    private Handler mHandler = new Handler();
    private NfcAdapter mNfcAdapter;

    private TextView mBootWaitTimerTextView;

    /**
     * Only set in onCreate, so it records whether the window had ended when this instance was
     * created, not at the latest poll.
     */
    private boolean mWasPhoneBootedAtLastPoll = false;

    /**
     * Sent to the main activity as its first-launch extra and cleared after one start, so later
     * taps pass false.
     */
    private boolean mFirstLaunch;
    private boolean mFirstKillCompleted;
    private boolean mLauncherStandbyMode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_layout);

        // elapsedRealtime counts from boot, so this is true only inside the boot window.
        mFirstLaunch = SystemClock.elapsedRealtime() < ASSUME_FIRST_LAUNCH_FOR_MILIS;
        Log.d(LOGGING_TAG, "Assuming first launch: " + mFirstLaunch);

        Button launchButton = findViewById(R.id.launch_button);
        launchButton.setOnClickListener(startAppClickListener);

        ImageView logoImageView = findViewById(R.id.logo);
        logoImageView.setOnClickListener(startAppClickListener);

        mBootWaitTimerTextView = findViewById(R.id.boot_wait_timer);

        // A missing bundle, a missing key or a false value all give false; firstKill sets this key
        // on its relaunch intent.
        mFirstKillCompleted = getIntent().getExtras() != null
                && getIntent().getExtras().containsKey(FIRST_KILL_COMPLETED_EXTRA_NAME)
                && getIntent().getExtras().getBoolean(FIRST_KILL_COMPLETED_EXTRA_NAME);

        mLauncherStandbyMode = getIntent().getExtras() != null
                && getIntent().getExtras().containsKey(STANDBY_MODE_INTENT_EXTRAS_NAME)
                && getIntent().getExtras().getBoolean(STANDBY_MODE_INTENT_EXTRAS_NAME);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        mWasPhoneBootedAtLastPoll = isPhoneBooted();
    }

    /**
     * Worked example: at 42,000 ms since boot this returns 8,000; at 60,000 ms it returns -10,000,
     * and isPhoneBooted is then true.
     */
    private long getTimeUntilBooted() {
        // This is positive while still inside the boot window and zero or negative after it.
        return ASSUME_FIRST_LAUNCH_FOR_MILIS - SystemClock.elapsedRealtime();
    }

    private boolean isPhoneBooted() {
        return getTimeUntilBooted() <= 0;
    }

    private final View.OnClickListener startAppClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            launchBiestheuvelApp();
        }
    };

    private void updateBootWaitTimerTextView() {
        long milisUntilBooted = getTimeUntilBooted();
        Log.d(LOGGING_TAG, "milisUntilBooted: " + milisUntilBooted);

        // While time remains, the label shows whole seconds (8,500 ms gives "8 seconds left") and
        // the method posts itself again a second later; at zero or less it shows Ready and stops
        // posting.
        if (milisUntilBooted > 0) {
            // Integer division rounds the seconds left down.
            mBootWaitTimerTextView.setText("Waiting for phone to boot, " + milisUntilBooted / 1000L + " seconds left");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateBootWaitTimerTextView();
                }
            }, 1000);
        }
        else {
            mBootWaitTimerTextView.setText("Ready!");
        }
    }

    /**
     * Checks once a second. If the window ended after onCreate it takes the relaunch path; if it
     * had already ended at onCreate it starts the main activity; otherwise it posts the next
     * check. Both end cases stop the loop.
     */
    private void startIfBootIsDone() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isPhoneBooted = isPhoneBooted();

                if (!mWasPhoneBootedAtLastPoll && isPhoneBooted) {
                    firstKill();
                }
                else if (isPhoneBooted) {
                    launchBiestheuvelApp();
                }
                else {
                    startIfBootIsDone();
                }
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!mLauncherStandbyMode) {
            startIfBootIsDone();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateBootWaitTimerTextView();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStart and onResume post the poll and the countdown again.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Points an intent at this activity with the first-kill extra, replaces any pending intent
     * with request code 0, sets a wall-clock alarm 100 ms ahead and exits the process. The fresh
     * instance finds the window over, so its first poll starts the main activity with first launch
     * false.
     */
    private void firstKill() {
        Log.i(LOGGING_TAG, "Attempting first kill");
        Intent intent = new Intent(getApplicationContext(), BiestheuvelAREscapeLauncherActivity.class);
        intent.putExtra(FIRST_KILL_COMPLETED_EXTRA_NAME, true);
        PendingIntent originalPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, originalPendingIntent);

        mFirstKillCompleted = true;
        System.exit(0);
    }

    private void launchBiestheuvelApp() {
        // Checked again because taps on the button or logo can come before the boot window ends;
        // in that case only a toast is shown.
        if (isPhoneBooted()) {
            Intent intent = new Intent(getApplicationContext(), BiestheuvelAREscapeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Log.d(LOGGING_TAG, "Starting Biestheuvel AR Escape with first launch=" + mFirstLaunch);
            intent.putExtra(BiestheuvelAREscapeActivity.FIRST_LAUNCH_BUNDLE_KEY, mFirstLaunch);

            mFirstLaunch = false;
            startActivity(intent);
        }
        else {
            Toast.makeText(getApplicationContext(), "Can't start app yet, waiting for device to boot...",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
