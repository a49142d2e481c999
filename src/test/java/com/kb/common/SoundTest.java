/*
 * Tests SoundManager through NativeManager. An asset sound gets its MediaPlayer at load, but file
 * music gets one only when first played. A sound plays no more often at once than its limit, a
 * fade-out stops only when asked, music stopped while paused stays stopped, and pooled sounds stop
 * by stream id. It also checks the vibration lengths. beforeLaunch makes every asset a 200 ms tone
 * and each file a 60 s track, and records each MediaPlayer created, in order.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.kb.mobfree.GameTestCase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shadow replaces Robolectric's SoundPool shadow for this class, so its stop calls can be
 * checked.
 */
@Config(shadows = SoundTest.StopRecordingSoundPool.class)
public class SoundTest extends GameTestCase {
    /**
     * Every asset descriptor is mapped to this name, so the metadata and media info for tones are
     * keyed on it.
     */
    private static final String RAW = "raw resource";
    private final NativeManager manager = NativeManager.Instance;
    /**
     * Copy-on-write, since players may be added off the test thread while the test reads the list.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    /** SoundPool's shadow, also noting the streams stopped. */
    @Implements(SoundPool.class)
    public static class StopRecordingSoundPool extends ShadowSoundPool {
        /**
         * Static, so it is cleared in beforeLaunch before each test.
         */
        static final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected void stop(int streamId) {
            // Only records the id; the base shadow's stop is not called.
            stopped.add(streamId);
        }
    }

    /** The host knows the media: the raw resources are short tones, the files long music. */
    @Override
    protected void beforeLaunch() {
        // Every asset file descriptor becomes the RAW source, whatever its offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> RAW);
        ShadowMediaMetadataRetriever.addMetadata(RAW, MediaMetadataRetriever.METADATA_KEY_DURATION, "200");
        // 200 ms for RAW and 60000 for any other source, each with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(DataSource.toDataSource(RAW)) ? 200 : 60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StopRecordingSoundPool.stopped.clear();
    }

    @Test
    public void effectsAreLoadedAtOnceMusicAtPlayAndBothPlayAsTheCoreAsks() throws Exception {
        int effect = manager.loadSoundFromAssets("ready.wav", 2, false);
        int music = manager.loadSound(music("theme.ogg"), 1, false);
        // Ids are positive and rise with each load; 0 marks a failed load, as the missing-resource
        // test shows.
        assertTrue(effect > 0 && music > effect);
        // Only the asset sound has a player so far.
        assertEquals(1, players.size());
        eventually(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.PREPARED);

        manager.playSound(effect, 0.5f, 1f, false, 0f, false);
        eventually(() -> players.get(0).isPlaying());
        // The volume given to playSound is set as the player's left volume.
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0);

        manager.playSound(music, 0.8f, 1f, true, 2f, false);
        eventually(() -> players.size() == 2 && players.get(1).isPlaying());
        MediaPlayer theme = players.get(1);
        assertTrue(theme.isLooping());
        // The fade time of 2 leaves the player's shaper field set.
        assertNotNull(ReflectionHelpers.getField(theme, "shaper"));

        // A restart only sets the volume of the sound already playing.
        manager.playSound(music, 0.3f, 1f, true, 0f, true);
        eventually(() -> shadowOf(theme).getLeftVolume() == 0.3f);
        // The restart made no new player.
        assertEquals(2, players.size());

        manager.stopSound(music);
        // stopSound releases the player, leaving it in END.
        eventually(() -> shadowOf(theme).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void aSoundPlaysNoMoreAtOnceThanItsLimit() throws Exception {
        int effect = manager.loadSoundFromAssets("notify.wav", 1, false);
        int music = manager.loadSound(music("theme.ogg"), 1, false);
        eventually(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.PREPARED);

        manager.playSound(effect, 1f, 1f, false, 0f, false);
        manager.playSound(effect, 1f, 1f, false, 0f, false);
        // The effect's limit is 1, so its second play adds no player; only the music adds the
        // second.
        manager.playSound(music, 1f, 1f, false, 0f, false);

        eventually(() -> players.size() == 2 && players.get(1).isPlaying());
        // The first play of the effect is still going.
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void aFadeOutStopsTheSoundOnlyWhenAsked() throws Exception {
        int kept = manager.loadSound(music("theme.ogg"), 1, false);
        int stopped = manager.loadSound(music("battle.ogg"), 1, false);
        manager.playSound(kept, 1f, 1f, false, 0f, false);
        manager.playSound(stopped, 1f, 1f, false, 0f, false);
        eventually(() -> players.size() == 2 && players.get(0).isPlaying() && players.get(1).isPlaying());

        // Both fade to 0 over 0.05; only the call with true stops and releases its sound.
        manager.fadeOutSound(kept, 0f, 0.05f, false);
        manager.fadeOutSound(stopped, 0f, 0.05f, true);

        eventually(() -> shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.END);
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void musicStoppedWhileTheGameIsAwayStaysStoppedWhenItComesBack() throws Exception {
        int music = manager.loadSound(music("theme.ogg"), 1, false);
        manager.playSound(music, 1f, 1f, true, 0f, false);
        eventually(() -> players.size() == 1 && players.get(0).isPlaying());

        // Stopping while paused releases the player, and the resume must not bring it back.
        controller.pause();
        manager.stopSound(music);
        eventually(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
        controller.resume();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aMissingResourceLoadsNothing() {
        // 0 is the failed-load id, and no player is made.
        assertEquals(0, manager.loadSoundFromAssets("missing.wav", 1, false));
        assertTrue(players.isEmpty());
    }

    @Test
    public void pooledSoundsLoopUntilTheirStreamIsStopped() throws Exception {
        String first = music("click.ogg");
        String second = music("dice.ogg");
        manager.loadSound(first, 1, true);
        int dice = manager.loadSound(second, 1, true);
        // The pool is read from SoundManager's private field.
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "mSoundPool");

        manager.playSound(dice, 1f, 1f, true, 0f, false);
        manager.stopSound(dice);

        ShadowSoundPool.Playback playback = shadowOf(pool).getPathPlaybacks(second).get(0);
        // -1 is SoundPool's loop-forever value.
        assertEquals(-1, playback.loop);
        // The stream id that play gave, not the sample id that load gave.
        assertEquals(List.of(1), StopRecordingSoundPool.stopped);
        // dice was the second sample loaded, so it has sample id 2.
        assertEquals(2, playback.soundId);
    }

    @Test
    public void vibrationModesLastAsTheCoreAsks() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);

        manager.vibrate(0);
        // Mode 0 vibrates for 100 ms; modes 1 and 2 both vibrate for 10 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        manager.vibrate(1);
        assertEquals(10, shadowOf(vibrator).getMilliseconds());
        manager.vibrate(2);
        assertEquals(10, shadowOf(vibrator).getMilliseconds());
    }

    /** A music file the host knows. */
    private String music(String name) {
        // Registers a 60 s duration for the path; the file itself need not exist.
        String path = new File(activity.getFilesDir(), name).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        return path;
    }
}
