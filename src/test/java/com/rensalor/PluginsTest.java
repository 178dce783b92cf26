/*
 * Tests two plugins through HostActivity.exec, which takes a plugin name, action, callback id and
 * JSON argument string and records each answer in host.results as "callbackId status payload", in
 * call order. host sets whether the device reports NFC before it builds the activity, so the
 * answer to checkNFCAvailable follows that setting.
 */
package com.rensalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.pelmelin.example.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The two small plugins, loaded by the Cordova host from config.xml and called as JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private HostActivity host(boolean nfc) {
        // The feature must be set before the build, because the activity is created inside this
        // method.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @Test
    public void checkNFCAvailableAnswersWhetherTheDeviceHasAnAdapter() {
        HostActivity host = host(true);
        host.exec("NativeUtilitiesPlugin", "checkNFCAvailable", "c1", "[]");
        // An action the plugin does not know is answered with INVALID_ACTION and a quoted message.
        host.exec("NativeUtilitiesPlugin", "vibrate", "c2", "[]");
        assertEquals(Arrays.asList("c1 OK true", "c2 INVALID_ACTION \"Invalid action\""), host.results);
    }

    @Test
    public void checkNFCAvailableIsFalseWithoutAdapter() {
        HostActivity host = host(false);
        host.exec("NativeUtilitiesPlugin", "checkNFCAvailable", "c1", "[]");
        assertEquals(Arrays.asList("c1 OK false"), host.results);
    }

    @Test
    public void privacyScreenSecuresTheHostWindowOnLoad() {
        HostActivity host = host(true);
        // The flag is set by setup alone, with no exec call.
        assertNotEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
