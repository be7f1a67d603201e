/*
 * Holds one sound on the soundboard: its play counters, selection, playback status, and two
 * MediaSource records, one local and one asset, each with an id, path, offset, length and flags.
 * The availability checks look at the file system and write their answer back into the matching
 * source's available flag. Playback status is kept twice: startPlayback, pausePlayback and
 * stopPlayback set the stopped and playing booleans, while isStopped reads playState and isPlaying
 * reads the boolean. The category string alone decides whether an item is treated as My Records or
 * Community.
 */
package fun.norletro.andanylo;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one sound's counters, selection, play state and two media sources, local and asset. Fields
 * are plain and unsynchronized except the on-screen flag.
 */
public class SoundItem {
    /**
     * isStopped counts both STOPPED and TOSTOP as stopped.
     */
    public enum PlaybackState { TO_DOWNLOAD, DOWNLOADING, TOSTOP, STOPPED, TOPLAY, PLAYING }

    /**
     * Atomic so the on-screen flag can be set and read from different threads without locking.
     */
    private final AtomicBoolean onScreen = new AtomicBoolean(false);
    /**
     * stopped and playing are set apart from playState; pausePlayback clears both of them.
     */
    public boolean stopped;
    public boolean playing;
    private boolean prepared;
    boolean selected;
    /**
     * -1 until a duration is set.
     */
    private int playDuration;
    /**
     * Total shown is count plus popularCount, see getTotalCount.
     */
    private long count = 0;
    private long popularCount = 0;
    /**
     * Time in milliseconds of the last pause; stopPlayback sets it to -1.
     */
    private long stateChangedAt;
    private PlaybackState playState;
    private String title;
    private String displayName;
    private String category;
    private MediaSource localSource;
    private MediaSource assetSource;
    private long timestamp;
    /**
     * Both section fields stay at -1 until a caller assigns them.
     */
    public int sectionOffset;
    public int section;
    public int progress;
    public boolean paused;
    private long pendingTime;
    private SoundOrigin source;
    public enum SoundOrigin {ASSET, MYRECORD, COMMUNITY, DOWNLOAD}

    /**
     * Inner, non-static class, so each source belongs to the SoundItem that created it.
     */
    public class MediaSource {
        public Integer id;
        public long offset;
        public int length;
        public String image;
        public String url;
        public int slot;
        public String path;
        public boolean resolved;
        public boolean available;
        public boolean flagged;
        public MediaSource(Integer id) {
            this.id = id;
            // A non-negative id means resolved and available, and a negative id means neither; a
            // null id fails with NullPointerException when it is unboxed for this comparison.
            if (id >= 0) {
                this.resolved = true;
                this.available = true;
                this.flagged = false;
            } else {
                this.resolved = false;
                this.available = false;
                this.flagged = false;
            }
            this.offset = 0;
            this.length = 0;
        }
    }

    /**
     * Passing negative ids creates sources that count as unavailable until a path is set; a null
     * pCount fails when it is unboxed into the long count.
     */
    public SoundItem(String pTitle, String pCategory, Integer localSoundId, Integer assetId, Integer pCount) {
        title = pTitle;
        displayName = "";
        category = pCategory;
        count = pCount;
        stopped = true;
        playing = false;

        playDuration = -1;
        setPrepared(false);

        playState = PlaybackState.STOPPED;

        localSource = new MediaSource(localSoundId);
        assetSource = new MediaSource(assetId);

        sectionOffset = -1;
        section = -1;
        selected = false;
        timestamp = 0;
        progress = 0;
        paused = false;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Order matters: a My Records item with a path and an asset with an id but no path both count
     * as available before any file check. Only a path with nonzero offset or length that exists on
     * disk is confirmed. A path that fails the check also clears the stored available flag.
     */
    public boolean isAssetAvailable() {
        if (isMyRecords() && assetSource.path != null)
            return true;
        if (assetSource.id >= 0 && assetSource.path == null)
            return true;
        if (assetSource.path != null) {
            File f = new File(assetSource.path);
            // An existing file whose offset and length are both 0 fails this test, so the method
            // returns false and clears the flag.
            if (getAssetLength() + getAssetOffset() > 0 && f.exists()) {
                setAssetAvailable(true);
                return true;
            }
            setAssetAvailable(false);
        }
        return false;
    }
    public boolean isPrepared() { return prepared; }
    /**
     * Any non-negative local id counts as available at once. Otherwise the file must exist and
     * either be non-empty or carry a recorded offset or length. Failing both clears the stored
     * flag.
     */
    public boolean isLocalAvailable() {
        if (localSource.id >= 0)
            return true;
        if (localSource.path != null) {
            File f = new File(localSource.path);
            // For example, id -1 and a path to an existing empty file with a recorded length of
            // 500 fail this test but pass the next one.
            if (f.exists() && f.length() > 0) {
                setLocalAvailable(true);
                return true;
            }
            if (f.exists() && getLocalLength() + getLocalOffset() > 0) {
                setLocalAvailable(true);
                return true;
            }
            setLocalAvailable(false);
        }
        return false;
    }
    /**
     * The match ignores case; a null category throws here.
     */
    public boolean isMyRecords() { return category.equalsIgnoreCase("My Records"); }
    public boolean isDefaultImage() {
        String image = getAssetImage();
        // A missing image, an empty name or the default image name all count as the default image.
        return (image == null || image.isEmpty() || "defaultgif.webp".equalsIgnoreCase(image));
    }
    public boolean isOnScreen() { return onScreen.get(); }

    public boolean hasTrailingSpace() {
        return title.endsWith(" ");
    }
    /**
     * Goes through getDisplayName, so a null display name is also replaced by an empty string
     * here.
     */
    public boolean hasDisplayName() { return !(getDisplayName()==null || getDisplayName().isEmpty()); }


    public boolean isStopped() { return (playState == PlaybackState.STOPPED || playState == PlaybackState.TOSTOP); }

    public boolean isPlaying() { return playing; }

    public void setTimestamp(long lastPlayedEpBatch) { timestamp = lastPlayedEpBatch; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public void setPlayDuration(int playDuration) { this.playDuration = playDuration; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public void setAssetAvailable(boolean available) { assetSource.available = available; }

    /**
     * Setting a path marks the source unresolved; a path longer than one character marks the item
     * prepared, while a null or shorter path leaves the prepared flag unchanged.
     */
    public void setAssetPath(String path) {
        assetSource.path = path;
        assetSource.resolved = false;
        if (path != null && path.length() > 1)
            setPrepared(true);
    }

    public void setAssetDetails(long offset, int length) {
        assetSource.offset = offset;
        assetSource.length = length;
    }

    public void setAssetImage(String image) { assetSource.image = image; }

    public void setAssetUrl(String url) { assetSource.url = url; }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public void setLocalAvailable(boolean available) { localSource.available = available; }

    /**
     * Unlike setAssetPath, this never changes the prepared flag.
     */
    public void setLocalPath(String path) {
        localSource.path = path;
        localSource.resolved = false;
    }

    public void setLocalDetails(long offset, int length) {
        localSource.offset = offset;
        localSource.length = length;
    }

    public void setLocalImage(String image) { localSource.image = image; }

    public void setLocalUrl(String url) { localSource.url = url; }

    /**
     * Example: count 5 with popularCount 3 gives 8.
     */
    public Long getTotalCount() {
        return count + popularCount;
    }

    public void setPendingTime(long newTime) { pendingTime = newTime; }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setOnScreen(boolean state) { onScreen.set(state); }

    public String getDisplayName() {
        // A null display name is stored as an empty string on first read.
        if (displayName == null)
            displayName = "";
        return displayName;
    }

    public void setPopularCount(long popularCount) { this.popularCount = popularCount; }

    public String getLabel() {
        // Reads the field directly, so after setDisplayName(null) it throws unless getDisplayName
        // has run first.
        if (!displayName.isEmpty())
            return displayName;
        return title;
    }
    /**
     * Clears both booleans and records the time, leaving playState unchanged.
     */
    public void pausePlayback() {
        playing = false;
        stopped = false;
        stateChangedAt = System.currentTimeMillis();
    }

    public int getPlayDuration() { return playDuration; }

    public void setPlayState(PlaybackState state) { playState = state; }

    /**
     * Gives the selection as 1 or 0.
     */
    public Integer getSelectedFlag() { return selected ? 1 : 0; }

    /**
     * The state becomes TOSTOP rather than STOPPED, and both the pause time and the paused flag
     * are reset.
     */
    public void stopPlayback() {
        playing = false;
        stopped = true;
        stateChangedAt = -1;
        paused = false;
        setPlayState(PlaybackState.TOSTOP);
    }

    public String getAssetPath() { return assetSource.path; }

    public void startPlayback() {
        stopped = false;
        playing = true;
        setPlayState(PlaybackState.TOSTOP);
    }

    public long getAssetOffset() { return assetSource.offset; }

    public void setCount(long pCount) {
        count = pCount;
    }

    public int getAssetLength() { return assetSource.length; }

    public void setSource(SoundOrigin source) { this.source = source; }

    public Integer getAssetId() { return assetSource.id; }

    public void toggleSelected() {
        selected = !selected;
    }

    public String getAssetImage() { return assetSource.image; }

    public String getAssetUrl() { return assetSource.url; }

    public String getCategory() { return category; }

    public String getLocalPath() { return localSource.path; }

    public long getLocalOffset() { return localSource.offset; }

    public int getLocalLength() { return localSource.length; }

    public Integer getLocalId() { return localSource.id; }

    public Integer getLocalSlot() { return localSource.slot; }

    public String getLocalImage() { return localSource.image; }

    public String getLocalUrl() { return localSource.url; }

    public String getTitle() { return title; }

    public Long getPopularCount() {
        return popularCount;
    }

    public long getStateChangedAt() { return stateChangedAt; }

    public Long getCount() {
        return count;
    }

    /**
     * Returns the new value, so a count of 5 gives 6.
     */
    public Long incrementCount() {
        count++;
        return count;
    }

    /**
     * The match ignores case, as in isMyRecords.
     */
    public boolean isCommunity() {
        return category.equalsIgnoreCase("Community");
    }
}
