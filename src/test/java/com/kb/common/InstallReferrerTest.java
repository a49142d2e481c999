/*
 * Checks that checkReferrerUrl reads the install referrer from the Play Store's referrer service
 * and hands it to the core as Referrer. Without that service, no Referrer call is made.
 * Robolectric installs a fake store package and binds its service to a local stub.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.kb.mobfree.GameTestCase;

import org.junit.Test;

public class InstallReferrerTest extends GameTestCase {

    @Test
    public void theReferrerThePlayStoreKnowsReachesTheCore() throws Exception {
        startCore();
        installPlayStore("utm_source=friends&utm_medium=invite");

        NativeManager.Instance.checkReferrerUrl();
        // idle() lets queued work, such as the service binding and its answer, run before the
        // checks.
        idle();

        assertArrayEquals(new Object[] {"utm_source=friends&utm_medium=invite"}, await("Referrer", 1).get(0).args);
    }

    @Test
    public void withoutThePlayStoreTheConnectionEndsQuietly() throws Exception {
        startCore();

        NativeManager.Instance.checkReferrerUrl();
        // No store package is installed, so the bind has no service to reach.
        idle();

        drainCoreCalls();
        assertTrue(ShadowNative.calls("Referrer").isEmpty());
    }

    /** The Play Store, the host of the referrer service, installed with its answer. */
    private void installPlayStore(String referrer) {
        // Registers the store package, its referrer service with the bind intent filter, and the
        // stub to hand out when that service is bound. The stub answers any request with the given
        // referrer under install_referrer.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 83000000;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(activity.getPackageManager()).installPackage(store);

        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }
}
