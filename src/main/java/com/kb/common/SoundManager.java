/*
 * Plays game audio in one of two ways. Sounds loaded as buffered go into one shared SoundPool and
 * are played and stopped directly. Every other sound gets a SoundItem that manages a set of
 * MediaPlayer subclasses, each tagged with bit flags for its state. Play, stop and fade calls on
 * these items are wrapped in SoundEvent objects and queued to one worker SoundThread, which runs
 * them one at a time in order, while suspend and resume act on every item straight from the
 * caller. loadSound gives each item an integer id from a shared counter, and the other public
 * methods take that id as their handle.
 */
package com.kb.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor reads Utils.context, so that must be set before the first getInstance call. The
 * constructor also starts the worker thread at once, and only Dispose ends that thread.
 */
public class SoundManager {

    private static final String TAG = "SoundManager";
    /**
     * Created lazily by getInstance and cleared by disposeInstance.
     */
    private static SoundManager _instance;
    private final Context mContext;
    private SoundPool mSoundPool;
    /**
     * Null after Dispose. In that state fadeIn, fadeOut and the queued path of stop return early,
     * and addEvent drops its event.
     */
    private SoundThread soundThread;

    /**
     * Each SoundItem constructor takes the current value and then increments it, so ids start at 1
     * and keep growing. Dispose does not reset the counter, so it carries across instances.
     */
    static int LastSoundId = 1;

    /**
     * Mode values that vibrate accepts; any other value gives no vibration.
     */
    private static final int VIBRATION_MODE_NOTIFICATION = 0;
    private static final int VIBRATION_MODE_ROULETTE_TICK = 1;
    private static final int VIBRATION_MODE_SELECTION = 2;

    /**
     * Work that the worker thread runs against the item of one event.
     */
    public interface SoundEventCallback {
        void run(SoundItem s);
    }

    /**
     * Called by shapeVolume once the fade's duration has elapsed, on a Timer thread rather than
     * the sound thread.
     */
    public interface SoundListener {
        void shaperFinished(SoundItem.SoundPlayer player);
    }

    /**
     * The callback must be set through addCallback before the event is queued, because the worker
     * calls it without a null check.
     */
    private static class SoundEvent {
        private final SoundItem item;
        public SoundEventCallback callback;

        public SoundEvent(SoundItem i) {
            item = i;
        }

        public void addCallback(SoundEventCallback c) {
            callback = c;
        }
    }

    /**
     * The only consumer of the event queue, so events run strictly in the order they were put; a
     * stop queued after a play runs after that play.
     */
    private static class SoundThread extends Thread {

        /**
         * Unbounded, so put in addEvent never waits for room.
         */
        public BlockingQueue<SoundEvent> sounds = new LinkedBlockingQueue<>();
        /**
         * Volatile so the loop sees the false that cancel writes from the caller's thread.
         */
        public volatile boolean running = true;

        public void cancel() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            running = true;

            try {
                // cancel() clears the flag and interrupts a take() that waits for an event.
                while( running ) {
                    final SoundEvent e = sounds.take();

                    // Only InterruptedException is caught, so an exception thrown from a callback
                    // ends the thread and no later event is taken.
                    e.callback.run(e.item);
                }
            } catch( InterruptedException e ) {
                // Expected when cancel() ends the wait.
                if (running)
                    e.printStackTrace();
            }
        }
    }

    /**
     * A buffered item, built by the first constructor, holds only a SoundPool sample id and stream
     * id, and its player methods return early. A non-buffered item maps each live SoundPlayer to a
     * bit set of FLAG_ values. It uses Lock for compound updates and may hold several players at
     * once, up to SampleLimit.
     */
    private class SoundItem {
        /**
         * Each value is a mask of FLAG_ bits. An entry exists from addPlayer until removePlayer,
         * stop or release takes it out.
         */
        private final ConcurrentHashMap<SoundPlayer, Integer> AudioPlayers;
        /**
         * Players that suspend paused, restarted by resume; each of them also carries
         * FLAG_AUDIO_SUSPENDED in the map.
         */
        private final List<SoundPlayer> SuspendedPlayers;
        public int SoundID = 0;
        private final String SourceFilename;
        private final boolean SourceFromAssets;
        /**
         * When true, loadSound prepares a player ahead of time, and each completion loads a fresh
         * one so the next play finds a prepared player.
         */
        private final boolean PreloadedAudio;  //preset player
        /**
         * Chooses the SoundPool path when true and the MediaPlayer path otherwise; each public
         * entry point branches on it.
         */
        private final boolean Buffered;  //preset playbuffer
        private final ReentrantLock Lock;
        /**
         * Upper bound on players held at once; 0 or below means no limit. Only play checks it,
         * before it loads a new player.
         */
        private final int SampleLimit;
        /**
         * Sample id returned by the pool, or -1 when the raw resource was not found.
         */
        private int SampleId;
        /**
         * Stream id of the latest pool play; each play overwrites it, so stopFromPool reaches only
         * the most recent stream.
         */
        private int PlayingStreamId;

        /**
         * True only while suspend has paused at least one player; resume does nothing unless it is
         * set.
         */
        private boolean Suspended;

        /**
         * Shared by all players of the item. The last play with a usable rate sets it, and it is
         * read when a resampling player starts.
         */
        private float resampleRate;

        /**
         * Each flag is its own bit, so one player can carry several at once; bit 0 is not used.
         */
        public static final int FLAG_AUDIO_PREPARING = 1 << 1;
        public static final int FLAG_AUDIO_START_WHEN_PREPARED = 1 << 2;
        public static final int FLAG_AUDIO_PREPARED = 1 << 3;
        public static final int FLAG_AUDIO_SUSPENDED = 1 << 4;
        public static final int FLAG_AUDIO_RESAMPLING = 1 << 5;

        /**
         * Lock stays null here, so this item must never reach the methods that take it; the entry
         * points that lead there check Buffered first.
         */
        SoundItem(final String filename, final boolean loadFromAssets) {
            AudioPlayers = new ConcurrentHashMap<>();
            SuspendedPlayers = new ArrayList<>();
            SourceFilename = filename;
            SourceFromAssets = loadFromAssets;
            PreloadedAudio = true;
            Buffered = true;

            // Post-increment: this item gets the current value and the next item gets one more.
            SoundID = SoundManager.LastSoundId++;
            Lock = null;
            SampleLimit = 1;
            SampleId = 0;
        }

        /**
         * preload decides whether a player is prepared before any play, and sampleLimit caps how
         * many players exist at once.
         */
        SoundItem(final String filename,
                  final boolean preload,
                  final int sampleLimit,
                  final boolean loadFromAssets) {
            AudioPlayers = new ConcurrentHashMap<>();
            SuspendedPlayers = new ArrayList<>();
            SourceFilename = filename;
            SourceFromAssets = loadFromAssets;
            PreloadedAudio = preload;
            SampleLimit = sampleLimit;
            Lock = new ReentrantLock();

            SoundID = SoundManager.LastSoundId++;
            Suspended = false;
            Buffered = false;
        }

        /**
         * Every new player starts as preparing. The prepared listener clears that bit, and while
         * it is set play defers the start.
         */
        void addPlayer(SoundPlayer player) {
            Lock.lock();
            AudioPlayers.put(player, FLAG_AUDIO_PREPARING);
            Lock.unlock();
        }

        /**
         * Does nothing for a player that is not in the map, so a late flag update cannot bring
         * back a removed player.
         */
        void addPlayerFlag(SoundPlayer player, int flag) {
            Lock.lock();
            if (!AudioPlayers.isEmpty()) {
                Integer value = AudioPlayers.get(player);
                if (value != null) {
                    value |= flag;
                    AudioPlayers.put(player, value);
                }
            }
            Lock.unlock();
        }

        /**
         * Reads without the lock; callers that pair it with an update hold Lock around both. It
         * needs every bit of flag to be set. Example: value 10 (PREPARING 2 plus PREPARED 8) with
         * flag 8 gives 10 & 8 = 8, so the result is true.
         */
        boolean containsFlag(SoundPlayer player, int flag) {
            if (AudioPlayers.isEmpty()) {
                return false;
            } else {
                Integer value = AudioPlayers.get(player);
                if (value == null) {
                    return false;
                } else {
                    return (value & flag) == flag;
                }
            }
        }

        boolean containsPlayer(SoundPlayer player) {
            return AudioPlayers.containsKey(player);
        }

        /**
         * Fades every current player of the item from silence up to volume over time seconds.
         */
        void fadeIn(float volume, float time) {
            if (Buffered) {
                return;
            }

            Lock.lock();
            for (SoundPlayer audio : AudioPlayers.keySet()) {
                fadeIn(audio, volume, time);
            }
            Lock.unlock();
        }

        /**
         * With stop set, each player is stopped and removed once its own fade ends.
         */
        void fadeOut(float volume, float time, boolean stop) {
            if (Buffered) {
                return;
            }

            Lock.lock();
            for (SoundPlayer audio : AudioPlayers.keySet()) {
                fadeOut(audio, volume, time, stop);
            }
            Lock.unlock();
        }

        /**
         * Creates a player, registers it as preparing and starts asynchronous preparation, so the
         * returned player may not be playable yet. Returns null when the raw resource is not found
         * or setup throws.
         */
        SoundPlayer load() {
            if (PreloadedAudio)
                Log.i(TAG, "Loading sound effect " + SourceFilename + "...");
            else
                Log.i(TAG, "Loading music " + SourceFilename + "...");


            SoundPlayer newAudio = null;
            try {
                // setDataSource and prepare.
                newAudio = new SoundPlayer();
                // Captured so the listeners can reach this item.
                SoundItem item = this;
                // A finished player is removed and released. For a preloaded item a fresh player
                // is then loaded, so later plays still find a prepared one. A player no longer in
                // the map, for example one already stopped, is ignored.
                final MediaPlayer.OnCompletionListener onCompletionListener = mediaPlayer -> {
                    final SoundPlayer audio = (SoundPlayer) mediaPlayer;
                    if (item.containsPlayer(audio)) {
                        Log.i(TAG, "Completion " + item.SourceFilename);
                        item.removePlayer(audio);
                        if (item.PreloadedAudio) {
                            load();
                        }
                    }
                };
                newAudio.setOnCompletionListener(onCompletionListener);
                // When preparation ends, the listener either starts the playback that play
                // deferred or marks the player prepared so a later play can pick it.
                final MediaPlayer.OnPreparedListener onPreparedListener = mediaPlayer -> {
                    final SoundPlayer audio = (SoundPlayer) mediaPlayer;
                    if (item.containsPlayer(audio)) {
                        Log.i(TAG, "Prepaired " + item.SourceFilename);
                        // Under Lock, so play() sees the player wholly preparing or prepared.
                        item.Lock.lock();
                        item.removePlayerFlag(audio, FLAG_AUDIO_PREPARING);
                        if (item.containsFlag(audio, FLAG_AUDIO_START_WHEN_PREPARED)) {
                            // On the resampling path, setting a nonzero speed through
                            // setPlaybackParams starts playback by itself, so start() is not
                            // called.
                            if (item.containsFlag(audio, FLAG_AUDIO_RESAMPLING) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                PlaybackParams pbp = mediaPlayer.getPlaybackParams();
                                pbp.setSpeed(item.resampleRate);
                                mediaPlayer.setPlaybackParams(pbp);
                            } else {
                                mediaPlayer.start();
                            }
                            removePlayerFlag(audio, FLAG_AUDIO_START_WHEN_PREPARED);
                        } else {
                            addPlayerFlag(audio, FLAG_AUDIO_PREPARED);
                        }
                        item.Lock.unlock();
                    }
                };
                newAudio.setOnPreparedListener(onPreparedListener);
                // Asset sounds are looked up as raw resources by their name without extension; a
                // missing resource returns null before the player is registered.
                if (SourceFromAssets) {
                    int id = getSoundId(SourceFilename);
                    if (id > 0) {
                        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(id);
                        newAudio.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                    } else {
                        return null;
                    }
                } else {
                    newAudio.setDataSource(SourceFilename);
                }
                // Set before prepareAsync, because MediaPlayer takes the stream type only before
                // preparation.
                newAudio.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Added before prepareAsync so the prepared listener finds the player in the map.
                // Otherwise the listener would ignore the player, and it would never be marked
                // prepared.
                addPlayer(newAudio);
                newAudio.prepareAsync();

            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
                // A player that could not be set up is dropped, and the load fails.
                if (containsPlayer(newAudio))
                    removePlayer(newAudio);
                else
                    newAudio.release();
                return null;
            }

            return newAudio;
        }

        /**
         * SoundPool loads in the background, so a play issued right after this may find the sample
         * not ready.
         */
        void loadFromPool(SoundPool pool) {
            // -1 stays when the resource is not found.
            SampleId = -1;
            if (SourceFromAssets) {
                int id = getSoundId(SourceFilename);
                if (id > 0) {
                    AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(id);
                    SampleId = pool.load(afd, 0);
                    try {
                        afd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                SampleId = pool.load(SourceFilename, 0);
            }
        }

        /**
         * Reuses a prepared player when one exists, else loads a new one within SampleLimit, with
         * volume capped at 1. With restart, any existing player qualifies, even one that is
         * playing or still preparing, and only its volume changes.
         */
        void play(float volume, float resampleRate, boolean loop, float fadeInTime, boolean restart) {
            if (Buffered) {
                return;
            }

            volume = Math.min(1f, volume);

            SoundPlayer audio = null;
            Lock.lock();
            // Without restart only a player marked prepared qualifies. Players that were started
            // had that bit cleared below, so they are skipped.
            for (SoundPlayer p : AudioPlayers.keySet()) {
                if (restart || containsFlag(p, FLAG_AUDIO_PREPARED)) {
                    audio = p;
                    break;
                }
            }
            Lock.unlock();

            //при перезапуске у уже существующего плеера только обновляем громкость
            if (restart && audio != null) {
                audio.setVolume(volume, volume);
                return;
            }

            //свободного плеера нет: создаём новый, если не превышен лимит проигрываний
            if (audio == null) {
                // Example: with SampleLimit 3 and three players already in the map, playing or
                // preparing, this play is dropped without a sound.
                if (SampleLimit > 0) {
                    if (AudioPlayers.size() >= SampleLimit) {
                        return;
                    }
                }
                audio = load(); //load returns null if there is some problem like missing file
                if (audio == null) {
                    return;
                }
                // Looping is set only on a newly loaded player; a reused preloaded player keeps
                // the setting it was created with.
                audio.setLooping(loop);
            }
            audio.setVolume(volume, volume);

            //play
            if (resampleRate != 1.0 && resampleRate > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // Reached only for a rate above 0 other than 1 on API 24 and above. Any other rate
                // leaves the flag unset, so the player starts at normal speed.
                this.resampleRate = resampleRate;
                addPlayerFlag(audio, FLAG_AUDIO_RESAMPLING);
            }

            // Fade-in applies only to items that are not preloaded, on API 26 and above; it ramps
            // from 0 up to volume.
            if (!PreloadedAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fadeInTime > 0) {
                fadeIn(audio, volume, fadeInTime);
            }

            // A player still preparing cannot start; the flag defers the start to the prepared
            // listener, which runs wholly before or after this under Lock.
            Lock.lock();
            if (containsFlag(audio, FLAG_AUDIO_PREPARING)) { //ждём завершения подготовки обьекта
                addPlayerFlag(audio, FLAG_AUDIO_START_WHEN_PREPARED);
            } else {//запускаем на проигрывание
                // Clearing PREPARED takes the player out of the idle set that play chooses from.
                removePlayerFlag(audio, FLAG_AUDIO_PREPARED);
                if (containsFlag(audio, FLAG_AUDIO_RESAMPLING) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final PlaybackParams pbp = audio.getPlaybackParams();
                    pbp.setSpeed(this.resampleRate);
                    audio.setPlaybackParams(pbp);
                } else {
                    audio.start();
                }
            }
            Lock.unlock();
        }

        /**
         * Scales the requested volume by the music stream's level, then plays the pool sample on
         * the caller's thread.
         */
        void playFromPool(float volume, float resampleRate, boolean loop, SoundPool pool) {
            if (!Buffered) {
                return;
            }

            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Scales by the music stream's current level. Example: stream at 10 of 15 and
            // requested 0.9 gives 0.6. SoundPool's loop count of -1 repeats until stopped.
            float volumeBalance = actualVolume / maxVolume;
            volume = volume * volumeBalance;

            // play returns the stream id that stop takes.
            PlayingStreamId = pool.play(SampleId, volume, volume, 1, loop ? -1 : 0, resampleRate);
        }

        /**
         * For a buffered item both steps return early and the pool sample stays loaded.
         */
        void release() {
            stop();

            if (Buffered) {
                return;
            }

            Lock.lock();
            for (SoundPlayer audio : AudioPlayers.keySet()) {
                audio.stopShaper();
                audio.release();
            }
            AudioPlayers.clear();
            Lock.unlock();
        }

        /**
         * Also drops the player from the resume list if it was suspended. Null or unknown players
         * are ignored, so a second call for the same player does nothing.
         */
        void removePlayer(SoundPlayer player) {
            if (player == null) {
                return;
            }

            Lock.lock();

            if (containsPlayer(player)) {
                if (containsFlag(player, FLAG_AUDIO_SUSPENDED)) {
                    SuspendedPlayers.remove(player);
                }

                AudioPlayers.remove(player);
                player.release();
            }

            Lock.unlock();
        }

        /**
         * Clears only the given bits and keeps the rest. Example: value 10 with flag 2 (PREPARING)
         * gives 10 & ~2 = 8, leaving PREPARED.
         */
        void removePlayerFlag(SoundPlayer player, int flag) {
            Lock.lock();
            if (containsPlayer(player)) {
                Integer value = AudioPlayers.get(player);
                value &= ~flag;
                AudioPlayers.put(player, value);
            }
            Lock.unlock();
        }

        /**
         * Suspended is cleared even for a buffered item, which has no players to restart.
         */
        void resume() {
            if (!Suspended) {
                return;
            }

            Suspended = false;

            if (Buffered) {
                return;
            }

            Log.i(TAG, "Resuming for " + SourceFilename + " count " + SuspendedPlayers.size());

            Lock.lock();
            for (SoundPlayer audio : SuspendedPlayers) {
                removePlayerFlag(audio, FLAG_AUDIO_SUSPENDED);
                audio.start();
            }
            Lock.unlock();

            // Cleared only after the loop, so the list is not changed while it is being iterated.
            SuspendedPlayers.clear();
        }

        /**
         * Players still preparing are released too. Afterwards a preloaded item has no prepared
         * player until a later play loads one.
         */
        void stop() {
            if (Buffered) {
                return;
            }

            Lock.lock();
            for (SoundPlayer audio : AudioPlayers.keySet()) {
                if (containsFlag(audio, FLAG_AUDIO_PREPARING)) {
                    Log.i(TAG, "Stopping while preparing!!!");
                }
                // stop() is called only on a player that is playing; release follows in every
                // case.
                if (audio.isPlaying()) {
                    audio.stop();
                }
                audio.stopShaper();
                audio.release();
            }
            AudioPlayers.clear();
            // Released players are not started again on resume.
            SuspendedPlayers.clear();
            Lock.unlock();
        }

        void stopFromPool(SoundPool pool) {
            pool.stop(PlayingStreamId);
        }

        /**
         * Pauses each playing player and records it for resume. The loop walks a copy of the key
         * set because it writes flags back into the map as it goes.
         */
        void suspend() {
            if (Buffered) {
                return;
            }

            SuspendedPlayers.clear();
            Lock.lock();
            for (SoundPlayer audio : new HashSet<>(AudioPlayers.keySet())) {
                if (audio.isPlaying()) {
                    addPlayerFlag(audio, FLAG_AUDIO_SUSPENDED);
                    audio.pause();
                    SuspendedPlayers.add(audio);
                }
            }
            Lock.unlock();

            Suspended = SuspendedPlayers.size() > 0;
        }

        /**
         * Acts only on a non-buffered item on API 26 and above, and its completion listener does
         * nothing.
         */
        void fadeIn(SoundPlayer audio, float volume, float time) {
            if (!Buffered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audio.shapeVolume(0f, volume, time, player -> {});
            }
        }

        /**
         * Starts from the player's last setVolume value. getCurrentVolume does not follow the
         * shaper, so a fade started mid-fade begins from that stored level.
         */
        void fadeOut(SoundPlayer audio, float volume, float time, boolean stop) {
            if (!Buffered && audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SoundItem item = this;
                // по окончании затухания при необходимости останавливаем и удаляем плеер
                audio.shapeVolume(audio.getCurrentVolume(), volume, time, player -> {
                    if (stop) {
                        if (item.containsPlayer(player)) {
                            try {
                                // stop can throw IllegalStateException when the player is in a
                                // state that cannot stop; the player is removed either way.
                                player.stop();
                            } catch (IllegalStateException e) {
                            }
                            item.removePlayer(player);
                        }
                    }
                });
            }
        }

        /**
         * A MediaPlayer that remembers its last volume and keeps at most one active VolumeShaper.
         */
        public class SoundPlayer extends MediaPlayer {
            /**
             * Left-channel level from the last setVolume call; 0 until the first call.
             */
            float currentVolume;
            VolumeShaper shaper = null;

            public float getCurrentVolume() {
                return currentVolume;
            }

            @Override
            public void setVolume(float leftVolume, float rightVolume) {
                currentVolume = leftVolume;

                super.setVolume(leftVolume, rightVolume);
            }

            /**
             * Closes any earlier shaper first. The curve runs linearly from 'from' at time 0 to
             * 'to' at time 1, stretched over the duration. Example: forSeconds 1.5 gives 1500 ms.
             */
            public void shapeVolume(float from, float to, float forSeconds, SoundListener listener) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (shaper != null) {
                        shaper.close();
                    }
                    final VolumeShaper.Configuration.Builder builder = VolumeShaperConfigs.createConfigurationBuilder();
                    // Fractions of a millisecond are dropped, e.g. 0.0015 s becomes 1 ms.
                    final long millis = (long) (forSeconds * 1000);
                    final VolumeShaper.Configuration config = builder
                            .setDuration(millis)
                            .setCurve(new float[]{0f, 1f}, new float[]{from, to})
                            .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                            .build();

                    shaper = createVolumeShaper(config);
                    shaper.apply(VolumeShaper.Operation.PLAY);

                    // Each fade uses a new Timer that cancels itself inside its task so its thread
                    // ends. stopShaper does not cancel the timer, so the listener still runs after
                    // a shaper is closed.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            listener.shaperFinished(SoundPlayer.this);
                            timer.cancel();
                            timer.purge();
                        }
                    }, millis);
                }
            }

            /**
             * Does nothing when no shaper exists, and leaves the field null afterwards.
             */
            public void stopShaper() {
                if (shaper == null) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    shaper.close();
                }
                shaper = null;
            }
        }
    }

    /**
     * Routes hardware volume keys to the music stream, the stream that the MediaPlayer path plays
     * on and that playFromPool reads for scaling.
     */
    public SoundManager() {
        Utils.context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mContext = Utils.context;

        SoundItems = new ConcurrentHashMap<>();

        soundThread = new SoundThread();
        soundThread.start();

        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setUsage(AudioAttributes.USAGE_GAME);

        // At most five pool streams sound at once.
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(attrBuilder.build())
                .build();
    }

    /**
     * Cancelling the worker means events still waiting in the queue are not run. After that, every
     * item is stopped and released and the pool is released.
     */
    public void Dispose() {
        if (soundThread != null) {
            soundThread.cancel();
        }
        soundThread = null;

        for (SoundItem item : SoundItems.values()) {
            item.stop();
            item.release();
        }
        SoundItems.clear();
        mSoundPool.release();
    }

    /**
     * Creates the manager on the first call; later calls return the same one until
     * disposeInstance.
     */
    public static SoundManager getInstance() {
        if (_instance == null)
            _instance = new SoundManager();
        return _instance;
    }

    public static void disposeInstance() {
        if (_instance != null) {
            _instance.Dispose();
            _instance = null;
        }
    }

    /**
     * Maps ids from loadSound to items. An unknown id makes play, stop and both fades return
     * without effect.
     */
    private final ConcurrentHashMap<Integer, SoundItem> SoundItems;

    /**
     * Strips the last extension and looks the name up among the package's raw resources. Example:
     * "click.ogg" becomes "click". getIdentifier returns 0 when nothing matches, and a name
     * without a dot makes substring throw.
     */
    private int getSoundId(String filename) {
        String id = filename.substring(0, filename.lastIndexOf('.'));
        return mContext.getResources().getIdentifier(id, "raw", mContext.getPackageName());
    }

    /**
     * Drops the event when the worker is gone. The queue is unbounded, so put throws only if the
     * calling thread is interrupted.
     */
    private void addEvent(SoundEvent e) {
        if (soundThread != null) {
            try {
                soundThread.sounds.put(e);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Below API 26 there is no shaper, so a fade-in becomes a plain non-looping play at the target
     * volume, without restart.
     */
    public void fadeIn(int soundID, float volume, float time) {
        SoundItem item = SoundItems.get(soundID);
        if (item == null) {
            return;
        }
        if (soundThread == null) return;

        SoundEvent event = new SoundEvent(item);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            event.addCallback(s -> s.fadeIn(volume, time));
        else
            event.addCallback(s -> s.play(volume, 1, false, 0, false));
        addEvent(event);
    }

    /**
     * Below API 26 the fade is skipped: with stop the item stops at once, otherwise nothing
     * happens.
     */
    public void fadeOut(int soundID, float volume, float time, boolean stop) {
        SoundItem item = SoundItems.get(soundID);
        if (item == null) {
            return;
        }
        if (soundThread == null) return;

        SoundEvent event = new SoundEvent(item);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            event.addCallback(s -> s.fadeOut(volume, time, stop));
        else
            event.addCallback(s -> {
                if (stop)
                    s.stop();
            });
        addEvent(event);
    }

    /**
     * Returns 0 when the duration cannot be read. For non-buffered items under 5000 ms of duration
     * count as short effects and are preloaded; longer ones are treated as music and loaded at
     * play time.
     */
    public int loadSound(String filename, int sampleLimit, boolean fromAssets, boolean buffered) {
        // A resource that is not found also yields 0 here, so nothing is created for it.
        final int duration = getSoundDuration(filename, fromAssets);
        if (duration == 0) {
            return 0;
        }
        SoundItem s;
        if (buffered) {
            s = new SoundItem(filename, fromAssets);
            s.loadFromPool(mSoundPool);
        } else {
            // Example: 3200 ms is preloaded as an effect, while 5000 ms or more is loaded only
            // when played.
            s = new SoundItem(filename, duration < 5000, sampleLimit, fromAssets);
            if (s.PreloadedAudio) {
                s.load();
            }
        }
        if (s.SoundID == 0) {
            s.release();
            return 0;
        }
        // This id is the handle callers pass to play, stop and the fades.
        SoundItems.put(s.SoundID, s);
        return s.SoundID;
    }

    /**
     * Returns the duration in milliseconds from the file's metadata, or 0 when no duration could
     * be read.
     */
    private int getSoundDuration(final String filename, final boolean fromAssets) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String durationStr = null;

        try {
            if (fromAssets) {
                final int id = getSoundId(filename);
                if (id > 0) {
                    final AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(id);
                    mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }
            } else {
                mmr.setDataSource(filename);
            }
            durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (IllegalArgumentException | IOException e) {
            // A missing or unreadable file has no duration.
            e.printStackTrace();
        }
        // The retriever is released whether or not reading succeeded.
        try {
            mmr.release();
        } catch (IOException e) {

        }
        if (durationStr == null) {
            return 0;
        }
        return Integer.parseInt(durationStr);
    }

    /**
     * Buffered items play at once on the caller's thread. Others are queued, so their MediaPlayer
     * work runs on the worker in order with stop and the fades.
     */
    public void play(int soundID, float volume, float resampleRate, boolean loop, float fadeInTime, boolean restart) {
        final SoundItem item = SoundItems.get(soundID);
        if (item == null) {
            return;
        }
        if (item.Buffered) {
            item.playFromPool(volume, resampleRate, loop, mSoundPool);
        } else {
            SoundEvent event = new SoundEvent(item);
            event.addCallback(s -> s.play(volume, resampleRate, loop, fadeInTime, restart));
            addEvent(event);
        }
    }

    /**
     * Runs directly on the caller's thread rather than through the event queue.
     */
    public void resume() {
        Log.i(TAG, "All sounds are resumed");
        for (SoundItem item : SoundItems.values()) {
            item.resume();
        }
    }

    /**
     * Buffered items stop their latest pool stream directly; the worker check guards only the
     * queued path.
     */
    public void stop(int soundID) {
        final SoundItem item = SoundItems.get(soundID);
        if (item == null) {
            return;
        }
        if (item.Buffered) {
            item.stopFromPool(mSoundPool);
        } else {
            if (soundThread == null) return;
            SoundEvent event = new SoundEvent(item);
            event.addCallback(s -> s.stop());
            addEvent(event);
        }
    }

    /**
     * Pauses the playing MediaPlayers of every item; pool streams are left playing.
     */
    public void suspend() {
        Log.i(TAG, "All sounds are suspended");
        for (SoundItem item : SoundItems.values()) {
            item.suspend();
        }
    }

    /**
     * On API 26 and above it uses one-shot effects with explicit amplitudes out of 255; older
     * versions take only a duration. Tick and selection both last 10 ms and differ only in
     * amplitude on newer platforms.
     */
    public void vibrate(int mode) {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = null;
            if (mode == VIBRATION_MODE_NOTIFICATION) {
                effect = VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE);
            } else if (mode == VIBRATION_MODE_ROULETTE_TICK) {
                effect = VibrationEffect.createOneShot(10, 200);
            } else if (mode == VIBRATION_MODE_SELECTION) {
                effect = VibrationEffect.createOneShot(10, 255);
            }
            // An unknown mode leaves effect null, so nothing vibrates.
            if (effect != null)
                vibrator.vibrate(effect);
        } else {
            if (mode == VIBRATION_MODE_NOTIFICATION) {
                vibrator.vibrate(100);
            } else if (mode == VIBRATION_MODE_ROULETTE_TICK) {
                vibrator.vibrate(10);
            } else if (mode == VIBRATION_MODE_SELECTION) {
                vibrator.vibrate(10);
            }

        }

    }

}
