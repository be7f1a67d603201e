/*
 * Plays sound items through one MediaPlayer per playback, each fed from an in-memory byte array
 * read from a slice of a local file or of a shared asset stream. startSound loads the bytes and
 * then plays them directly or, in reverse mode, plays an FFmpeg-reversed copy, reusing a cached
 * reversed WAV when the title is already cached. startPlayback attaches a reverb and a loudness
 * enhancer to the player's session, prepares it, starts it and records it in playingSounds, the
 * list every stop, query and effect setter walks. The speed, pitch, gain and reverb setters store
 * the value for later players and push it into the players already tracked. Completion, eviction
 * of the oldest sound and stopAll post events to the EventBus listener, so setListener must be
 * called before any of them can fire.
 */
package fun.norletro.andanylo;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.LoudnessEnhancer;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.gms.common.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class SoundPlayer {

    private static final String TAG = SoundPlayer.class.getSimpleName();

    /**
     * playSound reads this. ONCE stops everything first. When the same title already has a live
     * player, NORMAL and REPEAT restart it from the start, SIMPLE stops it, and MULTI starts
     * another copy.
     */
    public enum PlayMode {
        ONCE,
        SIMPLE,
        NORMAL,
        REPEAT,
        MULTI
    }

    /**
     * This list is static, so all instances share it. Each entry holds the bounds for one
     * EnvironmentalReverb setter, and applyReverbLevel overwrites its value on every call.
     */
    private static final ArrayList reverbPresets = new ArrayList<ReverbPreset>();

    /**
     * Both start at 1.0. startPlayback applies them to new players, and applyPlaybackParams
     * applies them to players already tracked.
     */
    private float speed, pitch;
    /**
     * enqueue stops the entry at index 0 once this many are tracked, before it starts the next
     * sound.
     */
    private int maxSimultaneous = 15;
    private Context context;
    /**
     * This is a scratch reference. stopAndRelease and stopAll set it, and stopAndRelease clears it
     * to null after the player is released.
     */
    private MediaPlayer currentPlayer;
    /**
     * The target gain passed to LoudnessEnhancer.setTargetGain. startPlayback enables the enhancer
     * only when this is nonzero.
     */
    private int distortionGain = 0;
    /**
     * The fraction applyReverbLevel uses to place each preset between its bounds. Zero disables
     * the reverb instead.
     */
    private float reverbLevel = 0f;
    private EnvironmentalReverb environmentalReverb;
    private boolean reverbEnabled = false;
    private boolean reverseMode = false;
    /**
     * These times feed only the timing log written after a reversal. beginTime also goes into the
     * temp file names.
     */
    private long beginTime, decodeStartTime, reverseStartTime, reverseEndTime;
    /**
     * Entries are kept in start order, so index 0 is the oldest. CopyOnWriteArrayList iterates
     * over a snapshot, which lets the stop loops remove entries while iterating without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList playingSounds = new CopyOnWriteArrayList<PlayingSound>();
    /**
     * This bus receives int arrays holding section and sectionOffset (plus the playing count on
     * completion), and the list of items stopped by stopAll.
     */
    private org.greenrobot.eventbus.EventBus listener;
    private PlayMode playMode = PlayMode.REPEAT;

    /**
     * Keeps the application context rather than the caller's. Fills the shared presets only if no
     * earlier instance has done so.
     */
    public SoundPlayer(Context context) {
        this.context = context.getApplicationContext();
        this.speed = 1.0f;
        this.pitch = 1.0f;
        this.reverseMode = false;
        initReverbPresets();
    }

    /**
     * Releases the effects first, then marks the item stopped and the entry REMOVE, then stops,
     * resets and releases the player. Each player step swallows its exception, because stop and
     * reset throw in some player states. The entry stays in playingSounds, and every caller
     * removes it afterwards. An entry with a null player is left untouched.
     */
    private void stopAndRelease(PlayingSound sound) {
        currentPlayer = sound.getPlayer();
        if (currentPlayer != null) {
            releaseEnhancer(sound.enhancer);
            releaseReverb(sound.reverb);
            sound.getSound().stopPlayback();
            sound.setState(PlaybackState.REMOVE);
            try {
                if (currentPlayer.isPlaying()) {
                    currentPlayer.stop();
                }
            } catch (Exception e) {
            }
            try {
                currentPlayer.reset();
                currentPlayer.release();
            } catch (Exception e) {
            }
            currentPlayer = null;
        }
    }


    /**
     * A new object carries both speed and pitch, because setPlaybackParams replaces both values at
     * once.
     */
    private PlaybackParams createPlaybackParams(float speed, float pitch) {
        PlaybackParams params = new PlaybackParams();
        params.setSpeed(speed);
        params.setPitch(pitch);
        params.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT);
        AppLogger.info(TAG, "setPlaybackParams: " + speed + ":" + pitch);
        return params;
    }

    /**
     * For each tracked player, the item's current position is saved as its pending time when its
     * state has changed before (getStateChangedAt above 0), and then the params are applied. One
     * try covers the whole loop, so an exception ends the update for the remaining players.
     */
    private void applyPlaybackParams(PlaybackParams params) {
        try {
            if (!playingSounds.isEmpty()) {
                for (Object obj : playingSounds) {
                    PlayingSound so = (PlayingSound) obj;
                    MediaPlayer player = so.getPlayer();
                    if (player != null) {
                        SoundItem sound = so.getSound();
                        if (sound != null && sound.getStateChangedAt() > 0) {
                            sound.setPendingTime(player.getCurrentPosition());
                        }
                        player.setPlaybackParams(params);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Calls a setter by name, preferring the short overload and falling back to the int one.
    private void invokeShortSetter(Object target, String methodName, Short arg) {
        try {
            Method setter;
            try {
                setter = target.getClass().getMethod(methodName, short.class);
            } catch (NoSuchMethodException e) {
                setter = target.getClass().getMethod(methodName, int.class);
            }
            // The short value is passed for either overload. Method.invoke widens it to int when
            // only the int setter exists. Any failure, including a setter missing under both
            // signatures, is swallowed and that preset is skipped.
            setter.invoke(target, arg.shortValue());
        } catch (Exception e) {
        }
    }

    /**
     * Looks up a reversed copy by item title. It returns false when nothing is cached or when
     * startPlayback throws, and in that case the caller goes on to convert the bytes afresh with
     * the same player.
     */
    private boolean playFromReversedCache(SoundItem sound, MediaPlayer player) {
        ReversedSound foundReversed = cache.findReversed(sound.getTitle());
        if (foundReversed != null) {
            try {
                // Reads never move the cached buffer's position (see readAt); it is rewound before
                // handing it to a new data source all the same.
                foundReversed.buffer.rewind();
                ByteBufferDataSource byteBufferDataSource = new ByteBufferDataSource(foundReversed.buffer);
                player.setDataSource(byteBufferDataSource);
                this.startPlayback(sound, player);
            } catch (Exception e) {
                AppLogger.error(TAG, "findInReversedCache:: Can't call MediaPlayer with reverse buffer " + e.getMessage());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs its body only while the static list is empty, so the presets are built once per
     * process. The arguments are the minimum, the maximum, a starting value of 0 and the setter
     * suffix; for example, DecayTime spans 100 to 20000.
     */
    private void initReverbPresets() {
        if (reverbPresets.size() == 0) {
            reverbPresets.add(new ReverbPreset(-3999, 0, 0, "RoomLevel"));
            reverbPresets.add(new ReverbPreset(-9000, 0, 0, "RoomHFLevel"));
            reverbPresets.add(new ReverbPreset(100, 20000, 0, "DecayTime"));
            reverbPresets.add(new ReverbPreset(100, 2000, 0, "DecayHFRatio"));
            reverbPresets.add(new ReverbPreset(-9000, 1000, 0, "ReflectionsLevel"));
            reverbPresets.add(new ReverbPreset(0, 300, 0, "ReflectionsDelay"));
            reverbPresets.add(new ReverbPreset(-3999, 2000, 0, "ReverbLevel"));
            reverbPresets.add(new ReverbPreset(0, 100, 0, "ReverbDelay"));
            reverbPresets.add(new ReverbPreset(0, 1000, 0, "Diffusion"));
            reverbPresets.add(new ReverbPreset(0, 1000, 0, "Density"));
            this.reverbLevel = 0f;
        }
    }

    /**
     * Opened lazily by loadSoundBytes and shared by all instances. A mark at its start lets each
     * read return there with reset.
     */
    private static InputStream assetStream;

    /**
     * Loops because read may return fewer bytes than requested. It stops at end of stream (-1) and
     * returns the count read so far; for example, an array of 1000 bytes with 600 left in the
     * stream returns 600. Exceptions are printed and never thrown.
     */
    private int readFully(InputStream input, byte[] bytes) {
        int bytesRead = 0;
        try {
            while (bytesRead < bytes.length) {
                int result = input.read(bytes, bytesRead, bytes.length - bytesRead);
                if (result == -1) break;
                bytesRead += result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytesRead;
    }

    /**
     * Disabling and releasing each have their own try, so a failure to disable still lets release
     * run. Null is ignored.
     */
    private void releaseEnhancer(LoudnessEnhancer loudnessEnhancer) {
        if (loudnessEnhancer != null) {
            try {
                if (loudnessEnhancer.getEnabled()) {
                    loudnessEnhancer.setEnabled(false);
                }
            } catch (Exception ne) {
            }
            try {
                loudnessEnhancer.release();
            } catch (Exception re) {
            }
        }
    }

    private void releaseReverb(EnvironmentalReverb reverb) {
        if (reverb != null) {
            try {
                if (reverb.getEnabled()) {
                    reverb.setEnabled(false);
                }
            } catch (Exception ne) {
            }
            try {
                reverb.release();
            } catch (Exception re) {
            }
        }
    }

    /**
     * Handles the entry at index 0, the earliest still tracked. If other entries share its title,
     * the entry is just dropped. If it is the last one for that title, the item is also marked
     * stopped and its section and sectionOffset are posted, which needs a listener. stop and
     * release here are not wrapped in a try.
     */
    public void stopOldest() {
        if (!playingSounds.isEmpty()) {
            int indx = 0;
            PlayingSound sound = (PlayingSound) playingSounds.get(indx);
            releaseEnhancer(sound.enhancer);
            releaseReverb(sound.reverb);
            sound.getPlayer().stop();
            sound.getPlayer().release();
            SoundItem entry = sound.getSound();
            if (this.countPlaying(entry.getTitle()) != 1) {
                playingSounds.remove(indx);
                return;
            }
            entry.stopPlayback();
            playingSounds.remove(indx);
            listener.post(new int[]{entry.section, entry.sectionOffset});
        }
    }

    /**
     * One cache for the whole process, shared by every SoundPlayer.
     */
    private static final ReversedSoundCache cache = ReversedSoundCache.getInstance();

    /**
     * Returns at once on a cache hit. Otherwise it writes the bytes to a temp MP3 and runs FFmpeg
     * asynchronously, so it returns before the conversion ends. The IOException covers only the
     * temp file write, and playback starts later inside the callback.
     */
    public void playReversedWithFfmpeg(final byte[] bytes, final SoundItem entry, final MediaPlayer player) throws IOException {
        this.beginTime = System.currentTimeMillis();

        if (this.playFromReversedCache(entry, player)) {
            return;
        }


        // The names include beginTime, so beginTime 12345 gives .tmpconvert_12345_in.mp3 and
        // .tmpconvert_12345_out.wav in the app cache directory.
        final String fileIn = String.valueOf(this.context.getCacheDir()) + File.separator + ".tmpconvert_" + this.beginTime + "_in.mp3";
        final OutputStream outStreamMP3 = new FileOutputStream(fileIn);
        outStreamMP3.write(bytes, 0, bytes.length);
        outStreamMP3.close();

        final String fileOut = this.context.getCacheDir() + File.separator + ".tmpconvert_" + this.beginTime + "_out.wav";

        // -vn drops any video stream, -af areverse reverses the audio, -ac 1 mixes it down to
        // mono, and -y overwrites an existing output file. The .wav extension selects the output
        // format.
        final String cmd = "-i " + fileIn + " -vn -af areverse -ac 1 -y " + fileOut;
        decodeStartTime = System.currentTimeMillis();

        // The callback runs when the FFmpeg session ends, off the calling thread. On a failed
        // return code only a debug message is logged.
        FFmpegKit.executeAsync(cmd, session -> {
            ReturnCode returnCode = session.getReturnCode();
            if (ReturnCode.isSuccess(returnCode)) {
                reverseStartTime = System.currentTimeMillis();
                try {
                    // The channel count of 1 matches the -ac 1 in the command.
                    ReversedSound reversedSound = new ReversedSound(entry.getTitle(), 1, 41000);

                    File wavFile = new File(fileOut);
                    InputStream inStream = new FileInputStream(wavFile);

                    reversedSound.buffer = ByteBuffer.wrap(IOUtils.toByteArray(inStream));
                    inStream.close();

                    // addToCache ignores a title that is already cached. The cache and this data
                    // source hold the same buffer, which is why readAt reads through duplicates.
                    cache.addToCache(reversedSound);

                    ByteBufferDataSource srcReverted = new ByteBufferDataSource(reversedSound.buffer);
                    player.setDataSource(srcReverted);

                    startPlayback(entry, player);
                    // The temp files are deleted after playback starts; the whole WAV is already
                    // held in the byte buffer. If an exception occurs earlier, the catch below
                    // deletes them and releases the player.

                    if (wavFile.exists()) {
                        wavFile.delete();
                    }
                    File mp3File = new File(fileIn);
                    if (mp3File.exists()) {
                        mp3File.delete();
                    }

                    // All three durations are measured up to this moment: from the call, from the
                    // start of decoding, and from the start of the callback's work.
                    reverseEndTime = System.currentTimeMillis();
                    AppLogger.warn(TAG, "reverseSoundFFMPEG DONE: , beginTime:" + (reverseEndTime - this.beginTime) + ", decodeTime:" + (reverseEndTime - this.decodeStartTime) + "ms, reverseTime: " + (reverseEndTime - this.reverseStartTime) + "ms");
                } catch (Exception e) {
                    e.printStackTrace();
                    new File(fileOut).delete();
                    new File(fileIn).delete();
                    player.release();
                }
            } else {
                AppLogger.debug(TAG, String.format("Async command execution failed with returnCode %s", returnCode));
            }
        });
    }

    /**
     * Stores the gain for future players and updates each tracked enhancer. The XOR is true only
     * when the enhancer's enabled state disagrees with the gain being positive. For example, gain
     * 500 on a disabled enhancer enables it, and gain 0 on an enabled one disables it; a negative
     * gain also disables it here. An enhancer that throws is released and set to null, so its
     * sound plays on without it.
     */
    public void setDistortionGain(int distortionGain) {
        this.distortionGain = distortionGain;
        if (!playingSounds.isEmpty()) {
            for (Object obj : playingSounds) {
                PlayingSound so = (PlayingSound) obj;
                try {
                    if (so.enhancer != null) {
                        try {
                            so.enhancer.setTargetGain(distortionGain);
                            if (distortionGain > 0 ^ so.enhancer.getEnabled()) {
                                so.enhancer.setEnabled(distortionGain > 0);
                            }
                        } catch (Exception e) {
                            try {
                                so.enhancer.setEnabled(false);
                                so.enhancer.release();
                            } catch (Exception ne) {
                            }
                            so.enhancer = null;
                        }
                    }

                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Every post goes through this bus. Completions, stopOldest and a non-empty stopAll
     * dereference it without a null check.
     */
    public void setListener(org.greenrobot.eventbus.EventBus callback) {
        listener = callback;
    }

    /**
     * Keeps the current speed, because the new params carry both values.
     */
    public void setPitch(float pitch) {
        this.pitch = pitch;
        this.applyPlaybackParams(this.createPlaybackParams(this.speed, pitch));
    }

    /**
     * Re-scales every tracked reverb to the new level. A reverb that throws is released and set to
     * null, and its sound plays on without reverb.
     */
    public void setReverbLevel(float reverbLevel) {
        this.reverbLevel = reverbLevel;
        if (!playingSounds.isEmpty()) {
            for (Object obj : playingSounds) {
                PlayingSound so = (PlayingSound) obj;
                try {
                    if (so.reverb != null) {
                        try {
                            applyReverbLevel(this.reverbLevel, so.reverb);
                        } catch (Exception e) {
                            try {
                                so.reverb.setEnabled(false);
                                so.reverb.release();
                            } catch (Exception ne) {
                            }
                            so.reverb = null;
                        }
                    }

                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Affects only the environmentalReverb field, not the per-player reverbs, which follow
     * reverbLevel.
     */
    public void setReverbEnabled(boolean enabled) {
        this.reverbEnabled = enabled;
        if (this.environmentalReverb != null) {
            try {
                if (this.environmentalReverb.getEnabled() != this.reverbEnabled) {
                    this.environmentalReverb.setEnabled(this.reverbEnabled);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Affects only sounds started afterwards. switchReverseMode also restarts the ones already
     * playing.
     */
    public void setReverseMode(boolean reverseMode) {
        this.reverseMode = reverseMode;
    }

    public void setPlayMode(PlayMode mode) {
        this.playMode = mode;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        this.applyPlaybackParams(this.createPlaybackParams(speed, pitch));
    }

    /**
     * The effects are created on the player's audio session before prepare. If either cannot be
     * created, null is stored and playback proceeds without it. After prepare come the seek to any
     * saved progress, the duration, speed and pitch, start and the completion listener, and only
     * then is the player tracked.
     */
    protected void startPlayback(SoundItem sound, MediaPlayer player) {
        EnvironmentalReverb tmpReverb = null;
        LoudnessEnhancer tmpEnhancer = null;
        try {
            int mpSessionId = player.getAudioSessionId();
            AppLogger.info(TAG, "mp.getAudioSessionId() = " + mpSessionId);
            // Priority 0 is passed together with the player's session id, so the reverb applies to
            // this player alone.
            tmpReverb = new android.media.audiofx.EnvironmentalReverb(0, mpSessionId);
            AppLogger.info(TAG, "controlReverberation = " + tmpReverb + ", is enabled " + tmpReverb.getEnabled());
            applyReverbLevel(this.reverbLevel, tmpReverb);
        } catch (Exception e) {
            AppLogger.error(TAG, "Can't set Reverberation for MediaPlayer. " + e.getMessage());
        }

        try {
            tmpEnhancer = new android.media.audiofx.LoudnessEnhancer(player.getAudioSessionId());
            tmpEnhancer.setTargetGain(this.distortionGain);
            // A gain of 0 leaves the enhancer created but disabled, so setDistortionGain can
            // enable it later.
            tmpEnhancer.setEnabled(this.distortionGain != 0);
        } catch (Exception e) {
            AppLogger.error(TAG, "Can't set Distortion for MediaPlayer.");
        }

        try {
            // prepare must succeed before seekTo and getDuration. A failure here releases the
            // effects and is rethrown, so the item is not added to playingSounds.
            player.prepare();
            // progress is a one-time start offset in milliseconds. It is cleared after the seek so
            // the next start begins at 0; switchReverseMode is the code that sets it.
            if (sound.progress != 0) {
                player.seekTo(sound.progress);
                sound.progress = 0;
            }
            sound.setPlayDuration(player.getDuration());
        } catch (Exception e) {
            AppLogger.error(TAG, "Can't prepare MediaPlayer");
            releaseEnhancer(tmpEnhancer);
            releaseReverb(tmpReverb);
            throw new IllegalArgumentException("Cant find filetoplay d");
        }

        try {
            player.setPlaybackParams(this.createPlaybackParams(speed, pitch));
        } catch (Exception e) {
            AppLogger.error(TAG, "Can't set speed/pitch for MediaPlayer.");
        }

        try {
            // The item's own state is set before start. If start throws, the exception is
            // printed, the effects are released and it is rethrown; the player is never tracked.
            sound.pausePlayback();
            player.start();
            // On completion the player is rewound, then stopByPlayer releases it and drops its
            // entry, and then the count is posted. Because the count is read after removal, two
            // sounds with one completing post a count of 1.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != null) {
                        try {
                            mp.seekTo(0);
                        } catch (Exception e) {
                        }
                    }
                    stopByPlayer(mp);
                    listener.post(new int[]{sound.section, sound.sectionOffset, getPlayingCount()});
                }
            });
            this.playingSounds.add(new PlayingSound(sound, player, tmpEnhancer, tmpReverb));

        } catch (Exception e) {
            e.printStackTrace();
            releaseEnhancer(tmpEnhancer);
            releaseReverb(tmpReverb);
            throw new IllegalArgumentException("Cant start MediaPlayer");
        }
    }

    /**
     * With 15 entries tracked, the oldest is stopped first. Exceptions from startSound reach the
     * caller.
     */
    public void enqueue(SoundItem sound) {
        if (this.playingSounds.size() >= this.maxSimultaneous) {
            this.stopOldest();
        }
        this.startSound(sound);
    }

    /**
     * Stops and drops every entry with this title. soundName must not be null.
     */
    public void stopNamed(String soundName) {
        if (!this.playingSounds.isEmpty()) {
            for (Object obj : this.playingSounds) {
                PlayingSound so = (PlayingSound) obj;
                if (soundName.equals(so.getSound().getTitle())) {
                    this.stopAndRelease(so);
                    this.playingSounds.remove(so);
                }
            }
        }
    }

    /**
     * For each item, stopPlayback is called and then startPlayback; stopAndRelease later calls
     * stopPlayback once more. The completion listener is replaced with an empty one, so a
     * completion during teardown neither removes entries nor posts. The stopped items are posted
     * once, as a single list.
     */
    public void stopAll() {
        if (!playingSounds.isEmpty()) {
            ArrayList changed = new ArrayList<SoundItem>();
            for (Object obj : playingSounds) {
                PlayingSound so = (PlayingSound) obj;
                SoundItem sound = so.getSound();
                sound.stopPlayback();
                sound.startPlayback();
                changed.add(sound);
                MediaPlayer player = so.getPlayer();
                currentPlayer = player;
                if (player != null) {
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                        }
                    });
                }
                stopAndRelease(so);
                playingSounds.remove(so);
            }
            if (changed.size() > 0) {
                listener.post(changed);
            }
        }
    }

    /**
     * Matches by equals on the player and stops after the first match. Completion callbacks call
     * this.
     */
    public void stopByPlayer(MediaPlayer player) {
        AppLogger.info(TAG, "stopSound(mp) from " + playingSounds.size());
        if (!this.playingSounds.isEmpty()) {
            for (Object obj : this.playingSounds) {
                PlayingSound so = (PlayingSound) obj;
                if (so.getPlayer().equals(player)) {
                    this.stopAndRelease(so);
                    this.playingSounds.remove(so);
                    break;
                }
            }
        }
    }

    /**
     * Behaves as stopNamed: every entry with the title is stopped and dropped.
     */
    public void stopByName(String soundName) {
        if (!this.playingSounds.isEmpty()) {
            for (Object obj : this.playingSounds) {
                PlayingSound so = (PlayingSound) obj;
                if (soundName.equals(so.getSound().getTitle())) {
                    this.stopAndRelease(so);
                    this.playingSounds.remove(so);
                }
            }
        }
    }

    /**
     * Returns false without doing anything when the mode is unchanged. Otherwise it flips the mode
     * and restarts each entry whose player is playing, in the new direction. The start offset is
     * the time left: with duration 5000 and position 1200 the offset is 3800, which is the same
     * moment counted from the other end. The result is true if at least one sound was restarted,
     * and paused players are not restarted.
     */
    public boolean switchReverseMode(boolean menuReverseBoolean) {
        if (this.reverseMode != menuReverseBoolean) {
            this.setReverseMode(menuReverseBoolean);
            if (!this.playingSounds.isEmpty()) {
                boolean restarted = false;
                for (Object obj : this.playingSounds) {
                    PlayingSound so = (PlayingSound) obj;
                    MediaPlayer player = so.getPlayer();
                    if (player != null && player.isPlaying()) {
                        int position = player.getCurrentPosition();
                        int duration = player.getDuration();
                        int playout = duration - position;
                        if (playout < 0) {
                            playout = 0;
                        }
                        AppLogger.debug("DUR", "duration: " + duration + ", position: " + position + "   (duration - position): " + (playout));
                        SoundItem sound = so.getSound();
                        if (sound != null) {
                            // Clearing the listener first stops a completion during teardown from
                            // removing entries or posting.
                            player.setOnCompletionListener(null);

                            this.stopAndRelease(so);
                            this.playingSounds.remove(so);

                            sound.setPlayState(SoundItem.PlaybackState.TOPLAY);
                            sound.progress = playout;
                            sound.setPendingTime(playout);
                            this.startSound(sound);
                            restarted = true;
                        }
                    }
                }
                return restarted;
            }
        }
        return false;
    }

    // Scales every reverb preset between its bounds by value and applies it through its setter.
    protected void applyReverbLevel(float value, EnvironmentalReverb tmpReverb) {
        if (tmpReverb != null) {
            // A value of 0 disables the reverb and leaves the preset values untouched.
            if (value == 0f) {
                tmpReverb.setEnabled(false);
            } else {
                for (Object obj : reverbPresets) {
                    ReverbPreset preset = (ReverbPreset) obj;
                    int range = preset.maxValue - preset.minValue;
                    // For example, value 0.5 on DecayTime (100 to 20000) gives 100 + 19900 × 0.5 =
                    // 10050. Values outside 0 to 1 are clamped, so 1.5 on ReverbDelay (0 to 100)
                    // becomes 100. The computed values are written into the shared presets.
                    int scaled = (int) (preset.minValue + (range * value));
                    preset.value = scaled;
                    if (scaled > preset.maxValue) {
                        preset.value = preset.maxValue;
                    }
                    if (scaled < preset.minValue) {
                        preset.value = preset.minValue;
                    }
                    // This builds names such as setDecayTime. Some EnvironmentalReverb setters,
                    // setDecayTime among them, take int rather than short, which is why
                    // invokeShortSetter falls back to the int overload.
                    invokeShortSetter(tmpReverb, "set" + preset.name, (short) preset.value);
                }
                if (!tmpReverb.getEnabled()) {
                    tmpReverb.setEnabled(true);
                }
            }
        }
    }

    /**
     * Reads from the local path when the item has one, otherwise from the shared asset at the
     * item's offset. It returns null when neither is set, when the local file is missing, or on
     * any exception.
     */
    public byte[] loadSoundBytes(SoundItem sound) {
        try {
            if (sound.getLocalPath() != null) {
                String path;
                File oldFile = new File(sound.getLocalPath());
                if (!oldFile.exists()) {
                    AppLogger.error(TAG, "setDataSource, file not found " + sound.getLocalPath());
                    return null;
                }
                // An empty local file makes the bytes come from a file in the external cache
                // directory instead. The offset and length are still taken from the item's
                // getLocalOffset and getLocalLength.
                if (oldFile.length() == 0) {
                    path = this.context.getExternalCacheDir() + File.separator + context.getResources().getString(R.string.cache_file_name);
                } else {
                    path = sound.getLocalPath();
                    // For a non-empty file, the item's offset and length are overwritten with 0
                    // and the full file length, so the whole file is read.
                    sound.setLocalDetails(0, (int) oldFile.length());
                }
                int size = sound.getLocalLength();
                byte[] bytes = new byte[size];
                try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                    // getLocalOffset is used as the byte offset and getLocalLength as the byte
                    // count. readFully throws if the file is shorter than that.
                    file.seek(sound.getLocalOffset());
                    file.readFully(bytes, 0, size);
                }
                return bytes;
            } else if (sound.getLocalId() != null) {
                // The asset is opened once. The mark limit of available() + 1 bytes is meant to
                // let reset return to the start after a read across the asset. If mark is
                // unsupported, reset throws below and the method returns null.
                if (assetStream == null) {
                    assetStream = this.context.getAssets().open(this.context.getResources().getString(R.string.sounds_asset));
                    if (assetStream.markSupported()) {
                        assetStream.mark((assetStream.available() + 1));
                    } else {
                        AppLogger.error("MARK", "MARK not supported");
                    }
                }
                int size = sound.getLocalLength();
                byte[] bytes = new byte[size];
                // Each read resets to the start and skips to the item's offset, because the stream
                // is shared between items. On a short read the warning is logged, and the bytes
                // past the count read stay zero.
                assetStream.reset();
                assetStream.skip(sound.getLocalOffset());
                int sizeRead = this.readFully(assetStream, bytes);
                if (sizeRead != size) {
                    AppLogger.warn(TAG, "Cant read all data from file " + size + " != " + sizeRead);
                }
                return bytes;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "RAW ACCESS: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns -1 when no unstopped entry has this title, when its player is not playing, or on any
     * exception.
     */
    public long getPositionByName(String name) {
        try {
            MediaPlayer player = this.getPlayerByName(name);
            if (player != null && player.isPlaying()) {
                return player.getCurrentPosition();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Adds one item per entry, so a title playing twice appears twice.
     */
    public ArrayList getPlayingItems() {
        ArrayList items = new ArrayList<SoundItem>();
        for (Object obj : playingSounds) {
            PlayingSound so = (PlayingSound) obj;
            SoundItem sound = so.getSound();
            if (sound != null) {
                items.add(sound);
            }
        }
        return items;
    }

    public boolean isReverseMode() {
        return reverseMode;
    }

    public PlayMode getPlayMode() {
        return this.playMode;
    }

    public int getPlayingCount() {
        if (playingSounds != null) {
            return playingSounds.size();
        }
        return 0;
    }

    /**
     * Walks from newest to oldest and keeps the first prepared, unstopped item per title, so the
     * newest copy of each title wins and the result runs newest first. For example, entries A1, B,
     * A2 give A2, B. Any exception returns an empty list.
     */
    public ArrayList getUniqueSounds() {
        ArrayList items = new ArrayList();
        Map map = new LinkedHashMap();
        try {
            for (int i = playingSounds.size() - 1; i >= 0 ; i--) {
                PlayingSound so = (PlayingSound) playingSounds.get(i);
                if (so != null) {
                    SoundItem sound = so.getSound();
                    if (sound != null && sound.isPrepared() && !sound.isStopped()) {
                        if (!map.containsKey(sound.getTitle())) {
                            map.put(sound.getTitle(), sound);
                        }
                    }
                }
            }
            items = new ArrayList(map.values());
        } catch (Exception e) {
        }
        return items;
    }

    /**
     * Counts every entry with this title, including entries whose item is stopped.
     */
    public int countPlaying(String title) {
        int count = 0;
        if (!playingSounds.isEmpty()) {
            for (Object obj : playingSounds) {
                PlayingSound sound = (PlayingSound) obj;
                if (title.equals(sound.getSound().getTitle())) {
                    count++;
                }
            }
        }
        return count;
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(int event) {
    }

    public boolean hasPlaying() {
        return this.getPlayingCount() > 0;
    }

    /**
     * Unlike getPlayerByName, this does not skip entries whose item is stopped.
     */
    public boolean isPlayingNamed(String title) {
        if (!playingSounds.isEmpty()) {
            for (Object obj : playingSounds) {
                PlayingSound so = (PlayingSound) obj;
                if (title.equals(so.getSound().getTitle())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first entry's player whose title matches and whose item is not stopped, or null.
     */
    public MediaPlayer getPlayerByName(String soundName) {
        if (!playingSounds.isEmpty()) {
            for (Object obj : playingSounds) {
                PlayingSound so = (PlayingSound) obj;
                if (soundName.equals(so.getSound().getTitle()) && !so.getSound().isStopped()) {
                    return so.getPlayer();
                }
            }
        }
        return null;
    }

    /**
     * Stops everything through resetAll, which posts to the listener when sounds are tracked, and
     * then releases the environmentalReverb field.
     */
    public void release() {
        this.resetAll();
        if (this.environmentalReverb != null) {
            try {
                this.environmentalReverb.setEnabled(false);
            } catch (Exception e) {
            }
            try {
                this.environmentalReverb.release();
            } catch (Exception e) {
            }
        }
    }


    /**
     * A new MediaPlayer is created per call. Once startPlayback has tracked it, it is released
     * through the stop paths; a failure here releases it at once.
     */
    public void startSound(SoundItem sound) {
        MediaPlayer player = new MediaPlayer();
        // A null result from loading releases the new player and throws.
        byte[] sndByte = this.loadSoundBytes(sound);
        if (sndByte != null) {
            // In reverse mode the try covers only the synchronous part of playReversedWithFfmpeg;
            // failures inside the FFmpeg callback are handled there.
            if (!this.reverseMode) {
                try {
                    ByteBufferDataSource byteBufferDataSource = new ByteBufferDataSource(ByteBuffer.wrap(sndByte));
                    player.setDataSource(byteBufferDataSource);
                    this.startPlayback(sound, player);
                } catch (Exception e) {
                    player.release();
                    throw new IllegalArgumentException("Cant find filetoplay a");
                }
            } else {
                try {
                    this.playReversedWithFfmpeg(sndByte, sound, player);
                } catch (Exception e) {
                    player.release();
                    throw new IllegalArgumentException("Cant find filetoplay b");
                }
            }
        } else {
            player.release();
            throw new IllegalArgumentException("Cant find filetoplay c");
        }
    }

    public void playSound(SoundItem sound) {
        String soundName = sound.getTitle();
        if (playMode == PlayMode.ONCE) {
            stopAll();
        }

        // In ONCE mode stopAll has emptied the list, so no player is found and the sound is
        // enqueued fresh.
        MediaPlayer player = this.getPlayerByName(soundName);
        if (player != null) {
            switch (playMode) {
                case NORMAL:
                case REPEAT:
                    // The existing player restarts from 0 and no new entry is added.
                    player.seekTo(0);
                    player.start();
                    break;
                case SIMPLE:
                    // With SIMPLE a second press on a playing title stops it instead of restarting
                    // it.
                    this.stopByName(soundName);
                    break;
                case MULTI:
                case ONCE:
                    this.enqueue(sound);
                    break;
            }
        } else {
            this.enqueue(sound);
        }
    }

    public void resetAll() {
        this.stopAll();
    }

    // Puts every effect back to its default; the playing sounds keep playing.
    public void resetEffects() {
        this.setDistortionGain(0);
        this.setReverbLevel(0f);
        this.setReverbEnabled(false);
        // setReverbEnabled(false) reaches only the environmentalReverb field, while the per-player
        // reverbs are turned off by the zero level set above.
        this.setSpeed(1.0f);
        this.setPitch(1.0f);
    }

    /**
     * Ties an item to its player and to the two effects created for it. Either effect may be null,
     * and state starts at STOP until stopAndRelease sets it to REMOVE.
     */
    private class PlayingSound {

        public SoundItem sound;
        public MediaPlayer player;
        public PlaybackState state;
        public LoudnessEnhancer enhancer;
        public EnvironmentalReverb reverb;

        PlayingSound(SoundItem sound, MediaPlayer player, LoudnessEnhancer enhancer, EnvironmentalReverb reverb) {
            this.sound = sound;
            this.player = player;
            this.state = PlaybackState.STOP;
            this.enhancer = enhancer;
            this.reverb = reverb;
        }

        public MediaPlayer getPlayer() {
            return player;
        }

        public SoundItem getSound() {
            return sound;
        }

        public void setState(PlaybackState playbackState) {
            this.state = playbackState;
        }
    }

    /**
     * Holds the bounds for one reverb setter and the last value applyReverbLevel computed for it.
     */
    private static class ReverbPreset {
        protected int minValue = 0;
        protected int maxValue = 0;
        protected int value = 0;
        protected String name;

        public ReverbPreset(int minValue, int maxValue, int value, String name) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.value = value;
            this.name = name;
        }
    }

    /**
     * Serves MediaPlayer reads from an in-memory buffer, and getSize reports the buffer's limit.
     * After close drops the reference, the size is 0 and reads return 0.
     */
    public static class ByteBufferDataSource extends MediaDataSource implements AutoCloseable {

        ByteBuffer buffer;

        public ByteBufferDataSource(ByteBuffer buf) {
            this.buffer = buf;
        }

        @Override
        public void close() {
            if (buffer != null) {
                buffer = null;
            }
        }

        @Override
        public long getSize() {
            return buffer != null ? buffer.limit() : 0;
        }

        @Override
        public int readAt(long pos, byte[] dst, int dstOffset, int size) {
            // A non-positive size is returned unchanged, and a position at or past the limit
            // returns 0. For example, with limit 1000, pos 900 and size 400, the read returns 100
            // bytes.
            if (size <= 0) {
                return size;
            }
            if (buffer == null) {
                return 0;
            }
            if (pos >= buffer.limit()) {
                return 0;
            }
            // Each read goes through its own view of the buffer, so players sharing a cached
            // buffer never move each other's position. The int cast limits this source to buffers
            // under 2 GB.
            ByteBuffer view = buffer.duplicate();
            view.position((int) pos);
            final int readSize = Math.min(size, view.remaining());
            view.get(dst, dstOffset, readSize);
            return readSize;
        }
    }

    public enum PlaybackState {
        PLAY, STOP, REMOVE
    }

    /**
     * Holds the whole reversed WAV for one title. channels and sampleRate are stored and logged
     * with it.
     */
    private class ReversedSound {

        public int channels;
        public int sampleRate;
        public String name;
        public ByteBuffer buffer;

        ReversedSound(String name, int channels, int sampleRate) {
            this.name = name;
            this.channels = channels;
            this.sampleRate = sampleRate;
            AppLogger.info(TAG, "ReversedSound('" + name + "', channels: " + channels + ", sampleRate: " + sampleRate + ")");
        }

    }

    /**
     * Holds up to 15 reversed sounds in a static list, keyed by title and evicted in insertion
     * order.
     */
    private static class ReversedSoundCache {

        private static ReversedSoundCache instance = null;

        private final static CopyOnWriteArrayList sounds = new CopyOnWriteArrayList();

        ReversedSoundCache() {
        }

        private void addToCache(ReversedSound sound) {
            // A title already cached is ignored. With 15 entries, the first one added is dropped
            // before the new one goes in, so the size stays at 15; lookups do not reorder entries.
            if (!this.contains(sound.name)) {
                if (this.sounds.size() >= 15) {
                    this.evictOldest();
                }
                this.sounds.add(sound);
                AppLogger.info(TAG, "ReversedSoundsCache:add(" + sound.name + "), bytes: " + sound.buffer.limit());
            }
        }

        public static ReversedSoundCache getInstance() {
            if (instance == null) {
                instance = new ReversedSoundCache();
            }
            return instance;
        }

        private void evictOldest() {
            synchronized (this.sounds) {
                if (this.sounds.size() > 0) {
                    this.sounds.remove(0);
                }
            }
        }

        /**
         * Scans linearly and returns the first entry whose name matches, or null. A null soundName
         * matches nothing.
         */
        public ReversedSound findReversed(String soundName) {
            for (Object o : this.sounds) {
                ReversedSound sound = (ReversedSound) o;
                if (sound.name.equals(soundName)) {
                    AppLogger.info(TAG, "ReversedSoundsCache:getReversedSound(" + soundName + ") is FOUND. Sounds in cache: " + this.sounds.size());
                    return sound;
                }
            }
            AppLogger.info(TAG, "ReversedSoundsCache:getReversedSound(" + soundName + ") NOT found. Sounds in cache: " + this.sounds.size());
            return null;
        }

        public boolean contains(String soundName) {
            return this.findReversed(soundName) != null;
        }

    }

}
