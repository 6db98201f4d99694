/*
 * Checks that the game activity sets its kiosk policies only when the app is device owner, through
 * Robolectric shadows of the policy, user, activity, audio, connectivity and Wi-Fi services. start
 * optionally makes the manifest's admin the device owner and then creates the activity, so
 * onCreate sees that state. assertKiosk checks the owner-independent effects all on or all off:
 * four user restrictions, lock task mode, the system update policy and a persistent home activity.
 * assertOwnerPolicies adds the owner-only grant and lock-task allow list. Other tests cover volume
 * handling, Wi-Fi state and the crash handler the activity installs.
 */
package nl.welveno.biestheuvel.escape.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import nl.welveno.biestheuvel.escape.BiestheuvelAREscapeLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BiestheuvelAREscapeActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final String mPackage = mApp.getPackageName();
    private final DevicePolicyManager mDpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final AudioManager mAudio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
    private final ComponentName mAdmin = DeviceAdminReceiver.getComponentName(mApp);

    /**
     * Without deviceOwner no owner is set, so the activity runs as a plain app.
     */
    private BiestheuvelAREscapeActivity start(boolean deviceOwner) {
        if (deviceOwner) {
            // The owner is the admin that the manifest registers, as provisioning would find it.
            List<ResolveInfo> admins = mApp.getPackageManager().queryBroadcastReceivers(
                    new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(mPackage), PackageManager.GET_META_DATA);
            // Exactly one receiver in this package must answer the admin-enabled broadcast.
            assertEquals(1, admins.size());
            try {
                DeviceAdminInfo info = new DeviceAdminInfo(mApp, admins.get(0));
                // The admin metadata has to declare the keyguard-features policy, or the owner
                // would lack it.
                assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_DISABLE_KEYGUARD_FEATURES));
                shadowOf(mDpm).setDeviceOwner(info.getComponent());
            } catch (Exception e) {
                // DeviceAdminInfo throws checked parsing exceptions; they surface as a test
                // failure.
                throw new AssertionError(e);
            }
        }
        // The activity is built only after the owner is set, so its creation sees the final owner
        // state.
        return Robolectric.buildActivity(BiestheuvelAREscapeActivity.class).setup().get();
    }

    private void assertKiosk(boolean on) {
        UserManager userManager = (UserManager) mApp.getSystemService(Context.USER_SERVICE);
        ActivityManager activityManager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // All four restrictions must match the expected state together.
        for (String restriction : new String[]{UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_FACTORY_RESET,
                UserManager.DISALLOW_ADD_USER, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA}) {
            assertEquals(restriction, on, userManager.hasUserRestriction(restriction));
        }
        assertEquals(on ? ActivityManager.LOCK_TASK_MODE_LOCKED : ActivityManager.LOCK_TASK_MODE_NONE,
                activityManager.getLockTaskModeState());
        SystemUpdatePolicy updatePolicy = mDpm.getSystemUpdatePolicy();
        // -1 stands for no update policy at all, so "off" requires the getter to return null.
        assertEquals(on ? SystemUpdatePolicy.TYPE_INSTALL_WINDOWED : -1,
                updatePolicy == null ? -1 : updatePolicy.getPolicyType());
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> homes = new ArrayList<>();
        shadowOf(mApp.getPackageManager()).getPersistentPreferredActivities(filters, homes, mPackage);
        // When on, exactly one persistent preferred activity must exist: the launcher, registered
        // for the HOME category.
        assertEquals(on ? 1 : 0, homes.size());
        if (on) {
            assertEquals(BiestheuvelAREscapeLauncherActivity.class.getName(), homes.get(0).getClassName());
            assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
        }
    }

    /** Only the owner may ask this; the other policies are checked for the owner and not. */
    private void assertOwnerPolicies(int grantState, String... lockTaskPackages) {
        assertEquals(grantState, mDpm.getPermissionGrantState(mAdmin, mPackage, Manifest.permission.ACCESS_WIFI_STATE));
        // With no packages passed, the varargs array is empty and the allow list must be empty
        // too.
        assertArrayEquals(lockTaskPackages, mDpm.getLockTaskPackages(mAdmin));
    }

    @Test
    public void asDeviceOwnerItAppliesTheKioskOnStart() {
        start(true);
        assertKiosk(true);
        assertOwnerPolicies(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, mPackage);
    }

    /** API 22 lacks the API 23 policy methods, which crash there; here they exist, so none may be applied. */
    @Test
    public void onApi22AsDeviceOwnerItPinsItselfWithoutTheApi23Policies() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked only around start, so onCreate takes the API 22 path while the later
        // checks run with the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            start(true);
        } finally {
            // Restoring in finally keeps the static field from leaking into later tests if start
            // fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        UserManager userManager = (UserManager) mApp.getSystemService(Context.USER_SERVICE);
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertTrue(((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode());
        assertNull(mDpm.getSystemUpdatePolicy());
        // Default grant state shows the API 23 grant was skipped, while the lock-task allow list
        // was still set.
        assertOwnerPolicies(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT, mPackage);
    }

    @Test
    public void asNoOwnerItAppliesNothing() {
        start(false);
        assertKiosk(false);
    }

    @Test
    public void unlockAppReversesTheKiosk() {
        start(true).unlockApp();
        assertKiosk(false);
        // unlockApp has to reset the grant and empty the lock-task allow list as well.
        assertOwnerPolicies(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
    }

    @Test
    public void asDeviceOwnerItHoldsTheVolumeUp() {
        int max = mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starts from volume 1 so that raising it to the maximum is visible.
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        BiestheuvelAREscapeActivity game = start(true);
        assertEquals(max, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // true means the activity consumed both volume keys.
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void asNoOwnerItLeavesTheVolumeAndItsKeys() {
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        BiestheuvelAREscapeActivity game = start(false);
        assertEquals(1, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // false means the keys pass through to normal volume handling.
        assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void wifiIsConnectedOnlyOnWifiWithALevelFromItsSignal() {
        BiestheuvelAREscapeActivity game = start(false);
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // A strong signal of -50 dBm must map to the top level, WIFI_LEVELS - 1.
        shadowOf(wifiInfo).setRssi(-50);
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertTrue(game.isWifiConnected());
        assertEquals(BiestheuvelAREscapeActivity.WIFI_LEVELS - 1, game.getWifiLevel());

        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        // The Wi-Fi info still reports -50 dBm here, yet a mobile active network must give
        // not-connected and level 0.
        assertFalse(game.isWifiConnected());
        assertEquals(0, game.getWifiLevel());

        // No active network at all must be handled the same way as a non-Wi-Fi one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(game.isWifiConnected());
        assertEquals(0, game.getWifiLevel());
    }

    @Test
    public void itsUncaughtExceptionHandlerLogsTheThrowableAndEndsTheProcess() {
        start(false);
        // Calls the default handler the activity installed, directly on the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityNfc");
        // The latest entry under that tag must be the logged crash.
        ShadowLog.LogItem logged = logs.get(logs.size() - 1);
        assertEquals(Log.ERROR, logged.type);
        assertTrue(logged.msg, logged.msg.contains("java.lang.IllegalStateException: boom"));
        // ShadowProcess records the kill of the current pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static NetworkInfo network(int type) {
        // A connected, available network of the given type with subtype 0.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }
}
