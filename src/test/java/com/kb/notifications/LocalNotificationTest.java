/*
 * Tests the game's local reminders using Robolectric's shadow alarm and notification managers.
 * Each test starts the core, then either pauses the activity or calls NativeManager directly, and
 * compares each scheduled trigger time with the wall clock, allowing five seconds either way. It
 * then fires an alarm and checks whether a notification was posted: one is expected while the game
 * is paused and none while it runs.
 */
package com.kb.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.kb.common.NativeManager;
import com.kb.common.ShadowNative;
import com.kb.mobfree.Application;
import com.kb.mobfree.GameTestCase;
import com.kb.mobfree.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class LocalNotificationTest extends GameTestCase {

    @Test
    public void theBonusReminderIsSetOnPauseAndShownWhenItsAlarmFiresWhileTheGameIsAway() throws Exception {
        startCore();
        // The core's GetSecondsToGetBonus is made to answer 600, so the reminder is expected 600
        // s, or 600_000 ms, after the pause.
        ShadowNative.answer("GetSecondsToGetBonus", 600);
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Both channels must already exist once the core is up, before any notification is posted.
        assertNotNull(notifications.getNotificationChannel("main"));
        assertNotNull(notifications.getNotificationChannel("news"));

        // Read before the pause, so the expected trigger is now + 600_000; for example, with now =
        // 1_000_000 a trigger at 1_602_000 passes and one at 1_606_000 fails.
        long now = System.currentTimeMillis();
        controller.pause();
        // The alarm is waited for rather than read at once, and exactly one must be set.
        eventually(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        ShadowAlarmManager.ScheduledAlarm bonus = shadowOf(alarms).getScheduledAlarms().get(0);
        assertTrue(Math.abs(bonus.getTriggerAtMs() - now - 600_000) < 5_000);

        // Fired while the activity is still paused, which is the case in which the reminder must
        // become a visible notification.
        shadowOf(alarms).fireAlarm(bonus);
        idle();

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.notification_title), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.BonusNotification), shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("main", shown.getChannelId());
        // Tapping the notification must open the Application activity.
        assertEquals(Application.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void trophyShopAndTournamentRemindersAreSetAndNotShownWhileTheGameRuns() throws Exception {
        startCore();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();

        // The trophy-shop argument is checked as days (2 × 86_400_000 ms), and the tournament
        // arguments as seconds.
        NativeManager.Instance.registerTrophyShopNotification(2);
        NativeManager.Instance.registerTournamentNotification(3600, 1);
        NativeManager.Instance.registerTournamentNotification(7200, 2);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Three alarms mean one per call, so the two tournament reminders with ids 1 and 2 must
        // not replace each other; only the 7200 s one is checked by time.
        assertEquals(3, scheduled.size());
        assertTrue(scheduled.stream().anyMatch(alarm -> Math.abs(alarm.getTriggerAtMs() - now - 2 * 86_400_000L) < 5_000));
        assertTrue(scheduled.stream().anyMatch(alarm -> Math.abs(alarm.getTriggerAtMs() - now - 7_200_000L) < 5_000));

        // Fired while the game runs, so no notification may appear.
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        idle();

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
