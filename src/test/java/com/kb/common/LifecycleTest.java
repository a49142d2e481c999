/*
 * Checks the calls the core receives as the activity pauses and resumes. Pausing and then saving
 * state give one ResignActive and one EnterBackground, ask the core for the seconds until a bonus,
 * schedule one alarm and pause the playing music. Resuming gives EnterForeground and BecomeActive,
 * clears the alarm and restarts the music.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.kb.mobfree.GameTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LifecycleTest extends GameTestCase {

    @Test
    public void pauseAndSaveSendTheCoreToTheBackgroundOnceAndResumeBringsItBack() throws Exception {
        startCore();
        // With 3600 as the core's answer, exactly one alarm is expected once the game goes to the
        // background.
        ShadowNative.answer("GetSecondsToGetBonus", 3600);
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        MediaPlayer music = playMusic();

        controller.pause();
        // Saving state right after the pause must not send the core to the background a second
        // time.
        controller.saveInstanceState(new Bundle());

        await("GetSecondsToGetBonus", 1);
        assertEquals(1, ShadowNative.calls("ResignActive").size());
        assertEquals(1, ShadowNative.calls("EnterBackground").size());
        eventually(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        assertFalse(music.isPlaying());

        controller.resume();

        await("EnterForeground", 1);
        assertEquals(1, ShadowNative.calls("BecomeActive").size());
        eventually(() -> shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(music.isPlaying());
    }

    /** A long sound (music) played as the core plays it; the host knows its duration. */
    private MediaPlayer playMusic() throws Exception {
        // Registers a 60000 ms duration with both shadows, so the file can be loaded and played
        // without real audio data.
        String path = new File(activity.getFilesDir(), "music.ogg").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener captures the player that the sound code builds, which the helper
        // then waits on and returns.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        int sound = NativeManager.Instance.loadSound(path, 1, false);
        NativeManager.Instance.playSound(sound, 1f, 1f, false, 0f, false);
        eventually(() -> !players.isEmpty() && players.get(0).isPlaying());
        return players.get(0);
    }
}
