/*
 * Shows the AR escape screen on top of the NFC reader base activity and, when the app is device
 * owner, turns the device into a single-app kiosk. onCreate fetches system services, reads the
 * launcher's first-launch flag and installs a process-wide crash handler. onStart tries to lock
 * the task and raise music volume to maximum, and onResume finishes the activity two seconds later
 * when the flag is set. setDefaultCosuPolicies applies or reverses the whole kiosk setup from one
 * flag: tryLockApp applies it before starting lock task, and unlockApp stops lock task before
 * reversing it. Public methods expose Wi-Fi strength, volume, standby and unlocking to callers.
 */
package nl.welveno.biestheuvel.escape.base;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import nl.welveno.biestheuvel.escape.BiestheuvelAREscapeLauncherActivity;
import nl.welveno.unitynfcdetector.NFCReaderActivity;

public class BiestheuvelAREscapeActivity extends NFCReaderActivity {

    /**
     * Must match the extra the launcher puts on its start intent; an absent or false value means
     * not a first launch.
     */
    public static final String FIRST_LAUNCH_BUNDLE_KEY = "FirstLaunch";
    private boolean mFirstLaunch;
    private AudioManager mAudioManager;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    private Handler mHandler = new Handler();

    /**
     * Bucket count for calculateSignalLevel, so getWifiLevel returns 0 to 4.
     */
    public static final int WIFI_LEVELS = 5;

    private DevicePolicyManager mDevicePolicyManager;
    /**
     * Identifies this app's DeviceAdminReceiver; every DevicePolicyManager call below passes it as
     * the admin.
     */
    private ComponentName mAdminComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdminComponentName = DeviceAdminReceiver.getComponentName(this);
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        Bundle extras = getIntent().getExtras();
        mFirstLaunch = extras != null
                && extras.containsKey(FIRST_LAUNCH_BUNDLE_KEY)
                && extras.getBoolean(FIRST_LAUNCH_BUNDLE_KEY);

        // This handler applies to every thread in the process. It logs the throwable, then ends the
        // process rather than leave it broken, so that Android can start the app again.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("UnityNfc", "The app crashed, attempting to restart" + e);
                Process.killProcess(Process.myPid());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("UnityNfc", "Detected first launch: " + mFirstLaunch + (mFirstLaunch ? ", attempting to restart application" : ""));
        // mFirstLaunch is only set in onCreate, so while it is true each resume posts a new finish
        // two seconds later.
        if (mFirstLaunch) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attemptRestart(5000);
                }
            }, 2000L);
        }
    }

    private void attemptRestart(int milisHence) {
        Log.d("UnityNfc", "Restart requested");
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Lock task APIs exist only from API 21, so older devices skip locking but still get the
        // volume change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tryLockApp();
        }

        trySetMaxVolume();
    }

    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void trySetMaxVolume() {
        trySetVolume(getMaxVolume());
    }

    /**
     * Only the device owner changes the volume, and other callers are ignored silently;
     * FLAG_REMOVE_SOUND_AND_VIBRATE drops the feedback sound or vibration of the change.
     */
    public void trySetVolume(int volumeLevel) {
        if (isDeviceOwner()) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    public int getWifiLevel() {
        // Stays 0 when not on Wi-Fi; otherwise RSSI is mapped to 0..WIFI_LEVELS-1, so the
        // strongest signal gives 4.
        int level = 0;
        if (isWifiConnected()) {
            WifiInfo info = mWifiManager.getConnectionInfo();
            level = WifiManager.calculateSignalLevel(info.getRssi(), WIFI_LEVELS);
        }

        return level;
    }

    public boolean isWifiConnected() {
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false; a Wi-Fi network that is still connecting
        // counts, but mobile data does not.
        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting()
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns to the launcher with the standby extra, so it shows its screen without polling and
     * does not start this activity again until tapped.
     */
    public void enterStandbyMode() {
        Intent intent = new Intent(getApplicationContext(), BiestheuvelAREscapeLauncherActivity.class);
        intent.putExtra(BiestheuvelAREscapeLauncherActivity.STANDBY_MODE_INTENT_EXTRAS_NAME, true);
        startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumeKeyEvent = true;

        // As device owner, volume up and down are reported as handled without reaching super, so
        // the user cannot change the volume; every other key, and every key when not owner, goes
        // through normal dispatch.
        if (isDeviceOwner()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // Consume volume key events
                    break;
                default:
                    consumeKeyEvent = super.dispatchKeyEvent(event);
            }
        }
        else {
            consumeKeyEvent = super.dispatchKeyEvent(event);
        }

        return consumeKeyEvent;
    }

    /**
     * Policies are applied first because setLockTaskPackages must list this package for
     * startLockTask to enter full lock task mode; canLock then blocks a second startLockTask while
     * a lock is already active.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tryLockApp() {
        boolean success = false;

        tryEnableCosuPolicies();

        if (canLock()) {
            startLockTask();
            success = true;
        }

        if (!success) {
            showDebugToast("App is not allowed to lock itself, please make it a device owner");
        }
    }

    public void tryEnableCosuPolicies() {
        if (isDeviceOwner()) {
            setDefaultCosuPolicies(true);
            showDebugToast("Biestheuvel COSU policies set");
        }
        else {
            showDebugToast("App is not a device owner");
        }
    }

    private boolean isDeviceOwner() {
        return mDevicePolicyManager.isDeviceOwnerApp(getPackageName());
    }

    /**
     * From API 23, getLockTaskModeState replaces isInLockTaskMode; locking is allowed only as
     * device owner and when the mode is NONE, meaning neither pinned nor locked.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canLock() {
        boolean lockingAllowed = false;

        // Only allow locking by device owner
        if (mDevicePolicyManager.isDeviceOwnerApp(getPackageName())) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                lockingAllowed = !am.isInLockTaskMode();
            } else {
                lockingAllowed = am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE;
            }
        }

        return lockingAllowed;
    }

    /**
     * Reverses tryLockApp's order: leave lock task first, then clear the policies with active
     * false.
     */
    public void unlockApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopLockTask();
            setDefaultCosuPolicies(false);
        }
    }

    /**
     * One flag drives every setting: true applies the kiosk setup, and false undoes each step by
     * clearing restrictions, resetting settings and removing the home preference.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setDefaultCosuPolicies(boolean active) {
        // Set user restrictions
        setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, active);
        setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, active);
        setUserRestriction(UserManager.DISALLOW_ADD_USER, active);
        setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, active);

        // Disable keyguard and status bar. These, the update policy and permission grants exist
        // only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mDevicePolicyManager.setKeyguardDisabled(mAdminComponentName, active);
            mDevicePolicyManager.setStatusBarDisabled(mAdminComponentName, active);
        }

         // Enable STAY_ON_WHILE_PLUGGED_IN
        enableStayOnWhilePluggedIn(active);

        // Set system update policy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (active) {
                // The window is in minutes after local midnight, so updates install automatically
                // between 01:00 and 02:00; null removes the policy.
                mDevicePolicyManager.setSystemUpdatePolicy(mAdminComponentName,
                        SystemUpdatePolicy.createWindowedInstallPolicy(60, 120));
            } else {
                mDevicePolicyManager.setSystemUpdatePolicy(mAdminComponentName, null);
            }
        }

        String[] applicationPermissions = null;
        try {
            PackageInfo appPackageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            applicationPermissions = appPackageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            showDebugToast("Could not load permissions for package " + getPackageName());
        }
        // If the package lookup fails, the array stays null and no grant state changes.
        if (applicationPermissions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Grant (or reset) all of the permissions the app requests
            for (String permission : applicationPermissions) {
                // With active false, each permission returns to the default state, letting the
                // user grant or deny it again, rather than being denied.
                grantSelfPermission(permission, active);
            }
        }

        // When active, only this package may enter lock task; the empty array removes every
        // package from the allow list.
        mDevicePolicyManager.setLockTaskPackages(mAdminComponentName,
                active ? new String[]{getPackageName()} : new String[]{});

        // Set default home activity if we can
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        intentFilter.addCategory(Intent.CATEGORY_HOME);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // MAIN plus HOME and DEFAULT is the home intent, so the persistent preference makes the
        // launcher answer Home presses without a chooser; clearing drops all persistent
        // preferences set for this package.
        if (active) {
            // Set the default home activity
            mDevicePolicyManager.addPersistentPreferredActivity(mAdminComponentName, intentFilter,
                    new ComponentName(getPackageName(), BiestheuvelAREscapeLauncherActivity.class.getName()));
        } else {
            // Clear the default home activity
            mDevicePolicyManager.clearPackagePersistentPreferredActivities(mAdminComponentName,
                                                                    getPackageName());
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void grantSelfPermission(String permission, boolean active) {
        mDevicePolicyManager.setPermissionGrantState(mAdminComponentName, getPackageName(), permission,
                active ? DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                        : DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setUserRestriction(String restriction, boolean disallow) {
        if (disallow) {
            mDevicePolicyManager.addUserRestriction(mAdminComponentName, restriction);
        } else {
            mDevicePolicyManager.clearUserRestriction(mAdminComponentName, restriction);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void enableStayOnWhilePluggedIn(boolean enabled) {
        if (enabled) {
            // The value is a bitmask: AC 1 | USB 2 | WIRELESS 4 gives "7", keeping the screen on
            // for any power source; "0" turns the setting off.
            mDevicePolicyManager.setGlobalSetting(
                    mAdminComponentName,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    Integer.toString(BatteryManager.BATTERY_PLUGGED_AC
                            | BatteryManager.BATTERY_PLUGGED_USB
                            | BatteryManager.BATTERY_PLUGGED_WIRELESS));
        } else {
            mDevicePolicyManager.setGlobalSetting(
                    mAdminComponentName,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    "0");
        }
    }

    private void showDebugToast(String message) {
    }
}
