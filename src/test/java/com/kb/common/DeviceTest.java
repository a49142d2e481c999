/*
 * Checks what NativeManager reports and keeps about the device: device UUIDs stored per phone
 * model in the auth_prefs preferences, time-zone offsets, the agent string, Android ID, OS
 * version, region, locales and a fingerprint. It also checks that a server region change waits for
 * the answer to a dialog. The tests change global state, such as the build model, the default time
 * zones and the resource configuration, through Robolectric and the platform APIs.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;

import com.kb.mobfree.GameTestCase;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceTest extends GameTestCase {
    private final NativeManager manager = NativeManager.Instance;

    @Test
    public void deviceUUIDsAreKeptPerModelInAuthPrefsAndMarkedForBackup() {
        ShadowBackupManager backup = Shadow.extract(Utils.getBackupManager());
        String model = Build.MODEL;
        // No UUID is stored before the first storeUUID.
        assertNull(manager.getDeviceUUID());

        manager.storeUUID("uuid-1");
        // Switching the model makes the next store a second entry; storing uuid-2 twice under the
        // same model adds no third one.
        ShadowBuild.setModel("Tablet");
        manager.storeUUID("uuid-2");
        manager.storeUUID("uuid-2");

        assertEquals("uuid-2", manager.getDeviceUUID());
        assertArrayEquals(new String[] {"uuid-1", "uuid-2"}, manager.getDeviceList());
        String keys = activity.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("device_list2", null);
        // The list is kept as keys of the form device_ plus the model, joined by semicolons, in
        // the order they were stored.
        assertEquals("device_" + model + ";device_Tablet", keys);

        // Dropping removes only the current model's entry; the UUID stored under the first model
        // stays in the list.
        manager.dropDeviceUUID();

        assertNull(manager.getDeviceUUID());
        assertArrayEquals(new String[] {"uuid-1"}, manager.getDeviceList());
        // Across the three stores and the drop, the backup manager is told of a data change four
        // times.
        assertEquals(4, backup.getDataChangedCount());
    }

    @Test
    public void theDeviceDescribesItself() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        TimeZone zone = TimeZone.getDefault();
        // Both the java.util and the ICU defaults are set to GMT+2, and the finally block restores
        // both, so later tests see the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone("GMT+02:00"));
        try {
            // For GMT+2, NativeManager gives -120, which is minutes with the sign reversed, while
            // Utils gives 7200, which is seconds east of UTC.
            assertEquals(-120, manager.getTimeZoneOffset());
            assertEquals(7200, Utils.getTimeZoneOffset());
        } finally {
            TimeZone.setDefault(zone);
            android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(zone.getID()));
        }

        assertEquals(Build.MANUFACTURER + "." + Build.MODEL + "_com.kb.mobfree_2.5.1_AndroidOS" + Build.VERSION.RELEASE, manager.getAgent());
        assertEquals("a1b2c3", manager.getAndroidID());
        assertEquals(Build.VERSION.RELEASE, manager.getOSVersion());
        assertEquals("US", manager.getRegion());
        String fingerprint = manager.getFingerprint();
        // The fingerprint is 40 lowercase hex digits and stays the same between calls; the locale
        // change further down gives a different one.
        assertTrue(fingerprint.matches("[0-9a-f]{40}"));
        assertEquals(fingerprint, manager.getFingerprint());

        setLocales(new LocaleList(Locale.US, Locale.GERMANY));

        // Locales come back as language codes, in the order of the list.
        assertArrayEquals(new String[] {"en", "de"}, Utils.getLocales());
        assertNotEquals(fingerprint, manager.getFingerprint());
    }

    @Test
    public void preferencesAreKeptAndTheRegionChangesOnlyWhenConfirmed() {
        manager.setPreferredSourceId(3);
        manager.setServerRegion(1);
        assertEquals(3, manager.getPreferredSourceId());

        manager.showChangeRegion("Move to the other servers?", 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Move to the other servers?", ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString());
        // The negative button leaves the region at 1; idle() lets the click's work run before the
        // region is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, manager.getServerRegion());

        manager.showChangeRegion("Move to the other servers?", 2);
        // The positive button applies the offered region, 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, manager.getServerRegion());
    }

    /**
     * Applies a locale list by updating the activity's resources with a copy of their current
     * configuration.
     */
    private void setLocales(LocaleList locales) {
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocales(locales);
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }
}
