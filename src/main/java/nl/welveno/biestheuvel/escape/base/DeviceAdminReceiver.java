package nl.welveno.biestheuvel.escape.base;

import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device admin receiver. Once it is device owner, the game activity applies its kiosk
 * policies through it.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }
}
