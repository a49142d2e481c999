/*
 * Tests FCMService against a core faked by ShadowNative. Tokens must reach the core as
 * NewNotificationToken calls. Data messages must reach it as ProcessNotification calls carrying a
 * flag, the action as an int and the ids as a String array. A visible notification is expected
 * only while the activity is paused or destroyed. The service is created before the activity
 * launches, so tokens and messages can arrive before the core is up and must be held until it is.
 */
package com.kb.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;
import com.kb.common.ShadowNative;
import com.kb.mobfree.Application;
import com.kb.mobfree.GameTestCase;
import com.kb.mobfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushTest extends GameTestCase {
    private FCMService service;

    @Override
    protected void beforeLaunch() {
        // Created before launch so the first and last tests can deliver a token or message while
        // no core exists yet.
        service = Robolectric.buildService(FCMService.class).create().get();
    }

    @Test
    public void aNewTokenReachesTheCoreOnceItIsUpAndAgainWhenNotificationsAreAllowed() throws Exception {
        // Sent before startCore; the token must be held and passed on once the core starts.
        service.onNewToken("token-1");

        startCore();
        assertArrayEquals(new Object[] {"token-1"}, await("NewNotificationToken", 1).get(0).args);

        // Granting the notification permission must pass the token on a second time, hence the
        // count of 2.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        await("NewNotificationToken", 2);
    }

    @Test
    public void aMessageReachesTheCoreAtOnceAndIsShownOnlyWhileTheGameIsAway() throws Exception {
        startCore();

        service.onMessageReceived(message("action", "2", "tournamentId", "77", "body", "Your tournament starts"));

        // The first argument is false here, with the core already up, but true in the closed-game
        // test; "2" arrives as the int 2 and tournamentId as a one-element array.
        assertArrayEquals(new Object[] {false, 2, new String[] {"77"}}, await("ProcessNotification", 1).get(0).args);
        assertTrue(notifications().isEmpty());

        controller.pause();
        // The shown text must be the app's own string resource named by loc_key, not the key
        // itself.
        service.onMessageReceived(message("loc_key", "BonusNotification"));

        assertEquals(activity.getString(R.string.BonusNotification), notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        drainCoreCalls();
        // The count staying at 1 shows that the loc_key message, which has no action, was shown
        // but not passed to the core.
        assertEquals(1, ShadowNative.calls("ProcessNotification").size());
    }

    @Test
    public void aMessageWithoutDataIsShownOnlyWhileTheGameIsAwayAndNotPassedOn() throws Exception {
        startCore();
        // With an empty data map, the message sent while running shows nothing and the one sent
        // after the pause shows one notification; neither reaches the core.
        service.onMessageReceived(message());
        controller.pause();
        service.onMessageReceived(message());

        assertEquals(1, notifications().size());
        drainCoreCalls();
        assertTrue(ShadowNative.calls("ProcessNotification").isEmpty());
    }

    @Test
    public void aMessageWhileTheGameIsClosedIsShownAndKeptUntilTheCoreIsUp() throws Exception {
        controller.pause().stop().destroy();

        service.onMessageReceived(message("action", "3", "friendId", "5", "body", "Kim invites you"));

        assertEquals("Kim invites you", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // A fresh activity is set up, yet the held message must not reach the core before
        // startCore.
        controller = Robolectric.buildActivity(Application.class).setup();
        activity = controller.get();
        idle();
        assertTrue(ShadowNative.calls("ProcessNotification").isEmpty());

        startCore();

        // Delivered only now, with true as its first argument, action 3 and the friend id "5".
        assertArrayEquals(new Object[] {true, 3, new String[] {"5"}}, await("ProcessNotification", 1).get(0).args);
    }

    private List<Notification> notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException at
        // the last key; no arguments give an empty data map.
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(data);
    }
}
