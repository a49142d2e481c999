/*
 * Tests how the app asks for runtime permissions: at launch it shows a rationale dialog and
 * requests notifications once the user agrees. Permissions.checkPermissions either returns true
 * for a permission already granted, or shows an explanation, requests the permission after the
 * positive button and then calls the listener on a grant or shows a toast on a refusal. Each test
 * clicks the dialog's button, idles the main looper and answers the request through
 * GameTestCase.answerPermissionRequest.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.kb.mobfree.GameTestCase;
import com.kb.mobfree.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PermissionsTest extends GameTestCase {
    /**
     * The one-permission array that is passed to checkPermissions and compared with what the
     * activity requested.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /** The user refused notifications before. */
    @Override
    protected void beforeLaunch() {
        // Set before the activity is built, because the first test expects the rationale dialog to
        // be showing right after launch, with no further action.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
    }

    @Test
    public void theNotificationPermissionIsAskedAtStartAfterItsRationale() {
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissions_post_notification), message(rationale));

        // The click only posts work, so the looper is idled before the last request is read.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aDeniedPermissionIsExplainedThenRequestedAndItsGrantCallsTheListener() {
        boolean[] granted = new boolean[1];

        // False because camera is not granted, so the call shows its dialog instead of calling the
        // listener; the one-element array lets the lambda record that it ran.
        assertFalse(Permissions.getInstance().checkPermissions(CAMERA, () -> granted[0] = true));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game needs these permissions: camera", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The listener runs inside this answer, since the next assertion reads the flag without
        // idling.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(granted[0]);
    }

    @Test
    public void aRefusalToastsAndAGrantedPermissionNeedsNoRequest() {
        boolean[] granted = new boolean[1];
        Permissions.getInstance().checkPermissions(CAMERA, () -> granted[0] = true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        answerPermissionRequest(PackageManager.PERMISSION_DENIED);

        assertEquals("The permission was not granted.", ShadowToast.getTextOfLatestToast());
        assertFalse(granted[0]);
        // A refusal is only reported; the game keeps running.
        assertFalse(activity.isFinishing());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, the call returns true at once and shows no dialog.
        assertTrue(Permissions.getInstance().checkPermissions(CAMERA, () -> granted[0] = true));
    }

    /**
     * Reads the message through the Robolectric shadow, since AlertDialog itself offers no getter
     * for it.
     */
    private static String message(AlertDialog dialog) {
        return ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString();
    }
}
