/*
 * Drives a sticky-header grid of sounds. It groups a shared static list of sound items into
 * category sections, binds each cell's image, counter and playback controls, and turns taps into
 * start or stop calls on a SoundPlayer. applySortOrder reorders the shared list and then
 * rebuildSections recomputes, per category, the indices into that list; every (section, offset)
 * lookup goes through those indices, so sections must be rebuilt after any reorder. Playback
 * events arrive on the main thread through the EventBus onEvent methods, which stop or replay a
 * sound and redraw its cell using the section and offset stored on the sound when it was bound.
 * Last-run time and display settings come from SharedPreferences, while counts and new recordings
 * are written to the sound database.
 */
package fun.norletro.andanylo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.InputFilter;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import org.greenrobot.eventbus.Subscribe;

/**
 * The base grid adapter asks this class for the section count and per-section item counts, and
 * then binds headers and items by section and offset.
 */
public class SoundGridAdapter extends com.codewaves.stickyheadergrid.StickyHeaderGridAdapter {
    private static final String TAG = SoundGridAdapter.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and by the static showToast; each constructor call
     * overwrites it.
     */
    private static Context context;
    /**
     * Static list of all sound items in display order, reassigned by the constructor and
     * setSounds. The section lists hold integer indices into it, so its order must not change
     * without a following rebuildSections call.
     */
    public static CopyOnWriteArrayList sounds;
    /**
     * One Toast is reused for all messages, so a new message replaces the one on screen instead of
     * waiting behind it.
     */
    protected static Toast toast=null;
    private static Bitmap defaultGif=null;
    /**
     * Timestamp of a sound to scroll to on the next section rebuild; -1 means none, and
     * rebuildSections resets it to -1 after each run.
     */
    protected long scrollToTimestamp =-1;
    private boolean refreshing=false;
    /**
     * One list per shown section, each holding indices into sounds in list order; it runs parallel
     * to sectionTitles.
     */
    private List sectionPositions;
    private Listener listener;
    /**
     * When true, categories with no sounds get no section at all.
     */
    private boolean hideEmpty;
    /**
     * Kept as a speed factor: setPlaybackSpeed divides its integer argument by 10.
     */
    private float playbackSpeed = 1.0f;
    private List sectionTitles;
    /**
     * Current order; it also decides whether counters show the total count (POPULAR) or the user's
     * own count.
     */
    private SortOrder sortOrder;
    private MemeApi api;
    private org.greenrobot.eventbus.EventBus callback;
    private SoundDatabase database;
    /**
     * Per-title play counter that playSound increments for every counted play except own
     * recordings.
     */
    private CounterStore history;
    private SharedPreferences prefs;
    Vibrator vibrator;
    VibratorManager vibratorManager;
    /**
     * When set, random and menu-triggered plays give the sound a pending time of 1 before its cell
     * is redrawn.
     */
    private boolean countingEnabled;
    private final PositionTracker positionTracker = new PositionTracker();
    private SoundPlayer player;
    /**
     * In seconds; a sound with a later timestamp shows the pin icon.
     */
    private long newSoundCutoff;
    private boolean reverseMode;
    /**
     * Touching the singleton here creates it when this adapter class is initialised.
     */
    private static final Registry registry = Registry.getInstance();

    /**
     * Writes the formatted count into the cell and shows or hides the counter; a null view is
     * skipped.
     */
    private void bindCount(TextView countView, SoundItem sound) {
        if (countView != null) {
            String formatted = formatSoundCount(sound);

            countView.setText(formatted);

            // Hidden when the count formats to an empty string, meaning zero or less, or when the
            // user turned counters off (default on).
            boolean visible = !formatted.isEmpty() &&
                    prefs.getBoolean(context.getResources().getString(R.string.show_counters), true);

            if (visible) {
                // Visibility is only set when it differs from the current state.
                if (countView.getVisibility()!=View.VISIBLE) {
                    countView.setVisibility(View.VISIBLE);
                }
            } else {
                if (countView.getVisibility()!=View.GONE)
                    countView.setVisibility(View.GONE);
            }
        }
    }

    private void showDefaultGif(ImageView imageView) {
        imageView.setImageBitmap(defaultGif);
    }

    /**
     * Sets the cell's still image, falling back to the shared default bitmap whenever no frame or
     * preview can be loaded.
     */
    private void loadFirstFrame(SoundItem sound, ImageView imageView) {
        // Starting from the default bitmap means any failure below leaves that bitmap in place.
        Bitmap bmp = getDefaultGif();
        InputStream istr;

        try {

            // Own recordings and items with an asset path use a generated thumbnail, but only once
            // prepared; unprepared ones keep the default.
            if (sound.isMyRecords() || sound.getAssetPath()!=null) {
                if (sound.isPrepared()) {
                    // A stored thumbnail is tried first; only on a miss is the first frame
                    // decoded, and it is then saved so later binds skip the decode.
                    bmp = MemeFileUtils.loadThumbBitmap(context, sound);
                    if (bmp == null) {
                        bmp = FrameCache.decodeFirstFrame(sound, context);
                        if (bmp != null)
                            MemeFileUtils.saveThumb(context, sound, bmp);
                    }
                }
            } else {
                // Items whose image is the default animation have no preview asset; the thrown
                // exception lands in the outer catch and the default bitmap stays.
                if ("defaultgif.webp".equalsIgnoreCase(sound.getAssetImage())) {
                    throw new IOException();
                }
                try {
                    // Preview assets are looked up by title, as <view_assets folder>/<title>.jpg
                    // inside the app's assets.
                    istr = context.getAssets().open(context.getResources().getString(R.string.view_assets) + File.separator + sound.getTitle() + ".jpg");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888, halving
                    // preview memory at the cost of alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeStream(istr, null, options);
                    istr.close();
                } catch (IOException e) {
                    AppLogger.error(TAG, "First frame not found: " + sound.getTitle());
                }
            }
        } catch (Exception e) {}
        imageView.setImageBitmap(bmp);
    }

    /**
     * Static, so it relies on the static context set by the latest constructor; any failure while
     * showing is ignored.
     */
    protected static void showToast(String msg) {
        try {
            if (toast == null) {
                toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            } else {
                // Cancelling before reuse makes the new text start a fresh short display instead
                // of inheriting the remaining time.
                toast.cancel();
                toast.setText(msg);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {}
    }



    /**
     * From API 31 the default vibrator comes from VibratorManager; older versions read the
     * vibrator service directly.
     */
    private void initVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * Rebuilds titles and index lists per category from the current order of sounds, hands the
     * headers to the listener and asks it to scroll to the requested sound.
     */
    private void rebuildSections() {
        int[] scrollTarget = null;

        TypedArray categories = context.getResources().obtainTypedArray(R.array.menu_categories);
        List sections = new ArrayList<>(), titles = new ArrayList<>(), positions = new ArrayList<>();

        // Categories come in resource order, and each one scans the whole sound list, so the cost
        // is categories times sounds.
        for (int i = 0; i < categories.length(); i++) {
            List section = new ArrayList<>();

            String sectionTitle = categories.getString(i);

            try {
                if (sounds != null) {
                    // j is the sound's index in sounds; it advances for every sound, matched or
                    // not, so the stored values stay valid indices into the list.
                    int j = 0;
                    Iterator iterator = sounds.iterator();

                    while(iterator.hasNext()) {
                        SoundItem sound = (SoundItem)iterator.next();
                        String category = sound.getCategory();

                        // A selected sound is filed under the selection chart instead of its own
                        // category, so it appears in that section only.
                        if (sound.isSelected()){
                            category = context.getString(R.string.chart_selection);
                        }

                        if (sectionTitle.equals(category)){
                            section.add(j);

                            // Records {category index, position within that section} for the sound
                            // whose timestamp equals scrollToTimestamp. The value stays null when no sound
                            // matches.
                            if (scrollToTimestamp !=-1 && sound.getTimestamp()==scrollToTimestamp){
                                scrollTarget = new int[]{i, section.size() - 1};
                            }
                        }

                        j++;
                    }
                }
            } catch (Exception e) {
                AppLogger.error(TAG, "Oh, no! Error: " + e.getMessage());
            }

            // With hideEmpty, empty categories are skipped, so a kept section's index can be lower
            // than its category index i.
            if (!hideEmpty || (section.size()!=0)) {
                sections.add(new SectionHeader(sectionTitle, 0));

                titles.add(sectionTitle);

                positions.add(section);
            }
        }

        categories.recycle();

        // The three lists are built in step, so section k has its title at titles[k] and its item
        // indices at positions[k].
        sectionTitles = titles;

        sectionPositions = positions;

        if (listener !=null) {
            // Each header carries the category title and a count of 0.
            listener.setSections(sections);

            // Called even when scrollTarget is null.
            listener.scrollToSound(scrollTarget);
        }

        if (refreshing) {
            refreshing = false;
        }

        // Clearing the target makes a scroll request apply to one rebuild only.
        scrollToTimestamp = -1;
    }



    /**
     * Handles a playback event for one cell, given as {section, offset} with an optional priority,
     * on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(int[] event) {
        int section=-1, offset=-1, priority=0;

        // The array needs at least two elements; a third element is read as priority, which stays
        // 0 when absent.
        section = event[0];
        offset = event[1];

        if (event.length>2) {
            priority = event[2];
        }

        if (section >=0 && offset >=0){
            try {
                // With priority 0 this reports that nothing is playing, since priority > 0 is then
                // false; higher priorities leave the listener's state alone.
                if (priority==0){
                    notifyPlaying(priority >0);
                }

                // The sound is found through sectionPositions, so the event's coordinates must
                // belong to the current section layout.
                SoundItem sound = (SoundItem) sounds.get((Integer) ((List) sectionPositions.get(section)).get(offset));

                AppLogger.debug(TAG, "onEvent: " + TAG + " Done: " + sound.getTitle());

                // In REPEAT mode a finished sound is replayed after 10 ms, posted to the main
                // thread like every other UI update.
                if (player.getPlayMode() == SoundPlayer.PlayMode.REPEAT && !sound.isPlaying()) {

                    // The state is reset before the delayed replay starts the sound again.
                    sound.stopPlayback();

                    // playSound runs with menuCommand true, so a repeat adds no count, does not
                    // vibrate and writes nothing to the database.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            playSound(sound, false, true);

                        }

                    }, 10L);

                } else {

                    // A sound that is neither playing nor stopped is reset and redrawn only when
                    // the player no longer plays its title.
                    if (!(sound.isPlaying() || sound.isStopped())) {

                        if (!player.isPlayingNamed(sound.getTitle())) {

                            sound.stopPlayback();

                            notifySectionItemChanged(section, offset);

                        } else {
                            if (player.getPlayMode() == SoundPlayer.PlayMode.REPEAT) {

                                sound.stopPlayback();

                            }

                        }

                    } else {
                        // A sound that reports playing or stopped is reset and its cell redrawn.
                        sound.stopPlayback();

                        notifySectionItemChanged(section, offset);

                    }

                }

            } catch (Exception e) {}
        }
    }

    /**
     * Resets every listed sound and redraws its cell on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ArrayList<SoundItem> list) {

        if (list !=null){

            for (SoundItem sound : list) {

                try {
                    sound.stopPlayback();
                    // Uses the coordinates stored on the sound at its last bind; a failure for one
                    // sound is printed and the loop goes on with the next.
                    notifySectionItemChanged(sound.section, sound.sectionOffset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts with ADDED order, counting off and empty sections; sections are built only once
     * setSounds or applySortOrder runs.
     */
    public SoundGridAdapter(Context context, CopyOnWriteArrayList sounds, SharedPreferences prefs, MemeApi api, CounterStore history) {
        this.sectionPositions = new ArrayList();
        this.sectionTitles = new ArrayList();
        this.sortOrder = SortOrder.ADDED;
        this.countingEnabled = false;

        this.context = context;
        this.sounds = sounds;
        this.listener = null;
        this.hideEmpty = false;
        this.api = api;
        this.history = history;
        this.database = SoundDatabase.getInstance(context.getApplicationContext());
        this.prefs = prefs;
        // Reads the previous run's time before saveLastSeenTime overwrites it with now; swapping
        // these two calls would base the new-sound cutoff on the current time.
        this.newSoundCutoff = loadLastSeenTime();
        saveLastSeenTime();
        prepareDefaultGif();
        // The vibrator is looked up once here and again lazily in vibrate if it is still missing.
        initVibrator();
    }

    // Sounds with a timestamp after the returned value are marked as new
    private long loadLastSeenTime() {
        long time = prefs.getLong(context.getResources().getString(R.string.admin_last_run), 0);
        if (time == 0) {
            time = System.currentTimeMillis() / 1000;
        }
        // Example: a stored 1,000,000 gives a cutoff of 899,500. Sounds with later timestamps show
        // the pin icon in onBindItemViewHolder.
        return time-100500;
    }

    private Bitmap getDefaultGif() {
        return defaultGif;
    }

    /**
     * Turns the count chosen by the sort order into display text, or an empty string when there is
     * nothing to show.
     */
    private String formatSoundCount(SoundItem sound) {
        // POPULAR shows the total count; every other order shows the user's own count.
        Long countValue = (sortOrder == SortOrder.POPULAR)
                ? sound.getTotalCount()
                : sound.getCount();

        // Zero or negative counts give an empty string, which bindCount treats as hidden.
        if (countValue <= 0) return "";

        if (prefs.getBoolean(context.getResources().getString(R.string.counters_mode), true)) {
            // The default mode uses locale grouping, e.g. 12345 becomes 12,345 in English locales.
            return NumberFormat.getInstance().format(countValue);
        } else {
            // The compact mode reuses Android's file-size formatter and drops the last character,
            // so a value shown as 1.5 kB becomes 1.5 k.
            String formatted = Formatter.formatFileSize(context, countValue);
            return formatted.substring(0, formatted.length() - 1);
        }
    }

    /**
     * Removes a sound's downloaded files so that it no longer counts as cached, then redraws its
     * cell; playSound uses this when a community sound fails to play.
     */
    private void deleteCacheFiles(SoundItem sound) {
        // The local and asset details are zeroed before the files are removed.
        sound.setLocalDetails(0,0);		sound.setAssetDetails(0,0);
        try {
            File localFile = new File(sound.getLocalPath());
            if (localFile.exists()) localFile.delete();
            // Only some items have an asset file, so the path is checked for null first.
            if (sound.getAssetPath() != null) {
                File assetFile = new File(sound.getAssetPath());
                if (assetFile.exists()) assetFile.delete();
            }
        } catch (Exception e) {
            AppLogger.warn(TAG, "cant delete cache file " + e.getMessage());
        }
        try {
            // The cell is redrawn to show the removed files; a failure to redraw is ignored.
            notifySectionItemChanged(sound.section, sound.sectionOffset);
        } catch (Exception e) {}
    }

    /**
     * Explains the community section; the positive button leads on to the suggestion dialog.
     */
    private void showCommunityInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("About 'Community'");
        builder.setMessage("     * This section is mostly based on your suggestions.\n" +
                "     * New sound is published here almost every day. Stay tuned with the notifications!\n" +
                "     * You can suggest a sound by clicking the button below.");
        builder.setPositiveButton(R.string.suggest_sound, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    showSuggestionDialog();
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Plays and returns a random entry from the list, never the random pseudo-sound itself; null
     * or empty input gives null.
     */
    private SoundItem pickRandomSound(ArrayList tempSounds) {
        if (tempSounds !=null && tempSounds.size() >0){
            Random random = new Random();

            // At most 10 draws: a draw that hits the pseudo-sound or throws is retried, and null
            // comes back if all 10 fail. With a one-item list holding only the pseudo-sound, every
            // draw misses and the result is null.
            for (int i = 0; i < 10; i++) {
                try {
                    int nextInt = random.nextInt(tempSounds.size());

                    SoundItem appSound = (SoundItem) tempSounds.get(nextInt);

                    if (!appSound.getTitle().equals(context.getResources().getString(R.string.random_sound))) {
                        // playRandom true stops playSound from showing the random toast again.
                        playSound(appSound, true, false);

                        return appSound;
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }
        return null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void prepareDefaultGif() {
        if (defaultGif == null) {
            try {
                defaultGif = null;
            } catch (Exception e) {
                AppLogger.error(TAG, "prepareDefaultGif() error: " + e.getMessage());
            }
        }
    }

    public void setCallback(org.greenrobot.eventbus.EventBus callback) {
        this.callback = callback;
    }

    /**
     * Copies server totals into each database sound's popular count.
     */
    public void applyCounters(String lines) {
        JSONObject data;
        try {
            // Expects an object with a data member mapping titles to totals; without it
            // getJSONObject throws and the outer catch logs the error.
            data = new JSONObject(lines).getJSONObject("data");
            if (data != null) {
                for (Object item : this.database.getSounds()) {
                    SoundItem sound = (SoundItem) item;
                    try {
                        // A title missing from data throws here; it is logged and the loop moves
                        // on to the next sound.
                        long total = data.getLong(sound.getTitle());
                        // Only positive totals replace the stored popular count.
                        if (total > 0) {
                            sound.setPopularCount(total);
                        }
                    } catch (Exception e) {
                        AppLogger.warn(TAG, "setPopulartaps error: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e2) {
            AppLogger.error(TAG, "setMemeCounters() error: " + e2.getMessage());
        }
    }

    /**
     * Collects the image downloads a sound still needs and hands them to the listener after a
     * delay.
     */
    private void requestSoundUpdate(SoundItem appSound) {
        HashMap needUpdate = new HashMap();
        if (!(appSound == null || appSound.getLocalImage() == null)) {
            // Keys are the image names under a fixed remote prefix; if both image names match, the
            // map holds a single entry.
            needUpdate.put("http://app.example/api/" + appSound.getLocalImage(), appSound);
        }
        if (!(appSound == null || appSound.getAssetImage() == null)) {
            needUpdate.put("http://app.example/api/" + appSound.getAssetImage(), appSound);
        }
        if (!needUpdate.isEmpty()) {
            // An empty map, including one for a null sound, schedules nothing.
            scheduleListenerUpdate(needUpdate);
        }
    }

    /**
     * Example: 15 gives a factor of 1.5, and 10 gives normal speed.
     */
    public void setPlaybackSpeed(int playbackSpeed) {
        this.playbackSpeed = playbackSpeed / 10.0f;
    }

    public void setCountingEnabled(boolean countingEnabled) {
        this.countingEnabled = countingEnabled;
    }

    @Override
    public int getSectionCount() {
        return sectionTitles != null ? sectionTitles.size() : 0;
    }

    /**
     * Stored in seconds like sound timestamps; commit writes synchronously before returning.
     */
    private void saveLastSeenTime() {
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(context.getResources().getString(R.string.admin_last_run), currentTimeSeconds);
        editor.commit();
    }

    public void setHideEmpty(boolean hideEmpty) {
        this.hideEmpty = hideEmpty;
    }

    public void setPlayer(SoundPlayer player) {
        this.player = player;
    }

    public void setReverseMode(boolean reverseMode) {
        this.reverseMode = reverseMode;
    }

    @Override
    public int getSectionItemCount(int sectionIndex) {
        try {
            // A section index out of range throws and yields 0 items.
            return ((List) sectionPositions.get(sectionIndex)).size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sorts the shared list in the given order and rebuilds the sections for it.
     */
    public void applySortOrder(SortOrder order) {
        // A null order re-applies the current order, for example after the list contents changed.
        if (order != null) {
            this.sortOrder = order;
        } else {
            order = this.sortOrder;
        }
        if (sounds != null) {
            // A copy is sorted and then swapped in, so readers iterating the copy-on-write list
            // keep a consistent snapshot; between clear and addAll another thread can see it
            // empty.
            ArrayList sorted = new ArrayList(sounds);
            // CUSTOM has no case, so the copy goes back unsorted. Collections.sort is stable, so
            // ties keep their previous relative order.
            switch (order) {
                case AZ:
                    Collections.sort(sorted, new Comparator<SoundItem>() {
                        @Override
                        public int compare(SoundItem appSound1, SoundItem appSound2) {
                            // Case-insensitive, because both labels are lower-cased before
                            // comparing.
                            return appSound1.getLabel().toLowerCase().compareTo(appSound2.getLabel().toLowerCase());
                        }
                    });
                    break;
                case ZA:
                    Collections.sort(sorted, new Comparator<SoundItem>() {
                        @Override
                        public int compare(SoundItem appSound1, SoundItem appSound2) {
                            return appSound2.getLabel().toLowerCase().compareTo(appSound1.getLabel().toLowerCase());
                        }
                    });
                    break;
                case ADDED:
                    Collections.sort(sorted, new Comparator<SoundItem>() {
                        @Override
                        public int compare(SoundItem appSound1, SoundItem appSound2) {
                            // Newest first.
                            return appSound2.getTimestamp().compareTo(appSound1.getTimestamp());
                        }
                    });
                    break;
                case PLAYED:
                    Collections.sort(sorted, new Comparator<SoundItem>() {
                        @Override
                        public int compare(SoundItem appSound1, SoundItem appSound2) {
                            // Null items, or counts that fail to compare, count as equal instead
                            // of breaking the sort.
                            if (appSound2 == null || appSound1 == null) {
                                return 0;
                            }
                            try {
                                return appSound2.getCount().compareTo(appSound1.getCount());
                            } catch (Exception e) {
                                return 0;
                            }
                        }
                    });
                    break;
                case POPULAR:
                    Collections.sort(sorted, new Comparator<SoundItem>() {
                        @Override
                        public int compare(SoundItem appSound1, SoundItem appSound2) {
                            return appSound2.getTotalCount().compareTo(appSound1.getTotalCount());
                        }
                    });
                    break;
            }
            sounds.clear();
            sounds.addAll(sorted);
        }
        // The indices in sectionPositions refer to the old order, so they are rebuilt after every
        // sort.
        rebuildSections();
    }

    /**
     * Picks and plays a random sound from the category chosen in settings and returns its title,
     * or an error text naming that category.
     */
    public String pickRandomSoundName() {
        String category = prefs.getString(context.getResources().getString(R.string.categories), context.getResources().getString(R.string.categories_default));

        String errReturned = "no sounds in " + category + ".\nCheck app preferences.";

        try {
            boolean skipTrailingSpace = prefs.getBoolean(context.getResources().getString(R.string.skip_trailing_space), true);

            // The default category setting means any category is allowed.
            boolean anyCategory = category.equals(context.getResources().getString(R.string.categories_default));

            ArrayList tempSounds = new ArrayList();

            for (Object item : database.getSounds()) {
                SoundItem sound = (SoundItem) item;

                // A sound passes if its category matches, if the chosen category is the selection
                // chart and the sound is selected, or if any category is allowed.
                if (!sound.getCategory().equals(category) &&
                        !(category.equals(context.getResources().getString(R.string.chart_selection)) && sound.isSelected()) &&
                        !anyCategory) {
                    continue;
                }

                // Trailing-space sounds are skipped while that setting is on (default on).
                if (sound.hasTrailingSpace() &&
                        skipTrailingSpace) {
                    continue;
                }

                // Community sounds must already be downloaded to be picked.
                if (sound.getCategory().equals(context.getResources().getString(R.string.community)) &&
                        !sound.isLocalAvailable()) {
                    continue;
                }

                tempSounds.add(sound);
            }

            SoundItem randomSound = pickRandomSound(tempSounds);

            if (randomSound !=null) {
                return randomSound.getTitle();
            } else {
                // The error text takes the place of a title, and playSound puts it in the toast.
                return errReturned;
            }
        } catch (Exception e) {
            return errReturned;
        }
    }

    public void setSounds(ArrayList sounds, boolean isNew) {
        // A call with isNew false changes nothing.
        if (isNew) {
            if (sounds == null || sounds.isEmpty()) {
                // Always leaves a non-null list, even for null input, so later code can iterate
                // it.
                this.sounds = new CopyOnWriteArrayList();
            } else {
                this.sounds = new CopyOnWriteArrayList(sounds);
            }
            // Sorting also rebuilds the sections for the new list.
            applySortOrder(sortOrder);
        }
    }

    /**
     * Redraws the cells of sounds that are not stopped and have a recorded state change, using the
     * coordinates saved at bind time.
     */
    public void refreshPendingItems(long hasPending) {
        try {
            for (SoundItem sound : (CopyOnWriteArrayList<SoundItem>) sounds) {
                if (sound != null && !sound.isStopped() && sound.getStateChangedAt() > 0) {
                    int sectionIndex = sound.section;
                    int offset = sound.sectionOffset;
                    // Skips sounds whose stored section and offset add up to less than zero.
                    if (sectionIndex + offset >= 0) {
                        try {
                            notifySectionItemChanged(sectionIndex, offset);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }catch (Exception e){}
    }

    public void notifyPlaying(boolean playing) {
        if (listener != null) {
            listener.setPlaying(playing);
        }
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Gives tap feedback unless the vibrate setting is off (default on); failures are logged.
     */
    protected void vibrate(){
        if(prefs.getBoolean(context.getResources().getString(R.string.vibrate),true)){
            try {
                // Created lazily in case the lookup failed at construction.
                if (vibrator==null)
                    initVibrator();

                // A 40 ms pulse at the device's default strength.
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));

            }catch (Exception e){
                AppLogger.error(TAG, "Vibrate error: " +e.getMessage());
            }

        }
    }

    /**
     * Asks the user for a short sound suggestion and sends the cleaned text through the API.
     */
    public void showSuggestionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(context.getResources().getString(R.string.button_suggest_label));
        builder.setMessage(context.getResources().getString(R.string.suggestion_message));
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setText("");
        // Appends a 100-character limit to the field's existing filters instead of replacing them.
        InputFilter[] filterArray = input.getFilters();
        InputFilter[] newFilterArray = new InputFilter[(filterArray.length + 1)];
        System.arraycopy(filterArray, 0, newFilterArray, 0, filterArray.length);
        newFilterArray[filterArray.length] = new InputFilter.LengthFilter(100);
        input.setFilters(newFilterArray);
        input.setTextColor(context.getResources().getColor(R.color.text));
        builder.setView(input);
        builder.setIcon(R.drawable.ic_info);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Keeps only ASCII letters, digits and spaces, then trims. Example: " Hi!! there "
                // becomes "Hi there", then "Hi%20there" after encoding.
                String message = input.getText().toString().replaceAll("[^a-zA-Z0-9 ]", "").trim();
                // Text shorter than 3 characters after cleaning is dropped silently, e.g. "a!"
                // becomes "a" and nothing is sent.
                if (!message.isEmpty() && message.length() >= 3) {
                    message = Uri.encode(message.substring(0, Math.min(message.length(), 100)));
                    try {
                        // Success is ignored and a failure is only logged.
                        api.sendSuggestion(message, new DownloadCallback() {
                            @Override
                            public void onSuccess(String responseBody) {
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                AppLogger.warn(TAG, "Error push suggestion " + errorMessage);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }


        });
        builder.setNegativeButton(context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes; BigInteger drops leading zero digits, so
     * the result can be shorter than 32 characters.
     */
    protected String md5(String clue) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(clue.getBytes(StandardCharsets.UTF_8));
        return new BigInteger(1, md.digest()).toString(16);
    }

    /**
     * Builds "r", then the first 10 hex digits of the name's MD5, then ".gif", so the same remote
     * name always maps to the same cache file name.
     */
    protected String cacheFileName(String remoteFileName) {
        try {
            return "r" + md5(remoteFileName).substring(0, 10) + ".gif";
        } catch (NoSuchAlgorithmException e2) {
            return "";
        }
    }

    /**
     * getBindingAdapterPosition() returning -1 means there is no position to untrack. The key must
     * match the one onBindItemViewHolder passed to track, or the sound keeps its downloading flag.
     */
    public void onViewRecycled(com.codewaves.stickyheadergrid.StickyHeaderGridAdapter.ViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            positionTracker.untrack(position);
        }
        super.onViewRecycled(holder);
    }


    /**
     * Header cell holding the section title view.
     */
    public static class HeaderHolder extends com.codewaves.stickyheadergrid.StickyHeaderGridAdapter.HeaderViewHolder {
        TextView titleView;

        HeaderHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
        }
    }

    /**
     * Looks up the cell's child views once per holder so that binds reuse them.
     */
    public static class SoundHolder extends com.codewaves.stickyheadergrid.StickyHeaderGridAdapter.ItemViewHolder {
        private ImageView gifView;
        private TextView artistView, nameView, countView, readyBadge;
        private ImageView progressIcon, stopButton, pinIcon;

        SoundHolder(View itemView) {
            super(itemView);
            gifView = itemView.findViewById(R.id.gifView);
            artistView = itemView.findViewById(R.id.artistView);
            countView = itemView.findViewById(R.id.countView);
            stopButton = itemView.findViewById(R.id.stopButton);
            readyBadge = itemView.findViewById(R.id.readyBadge);
            nameView = itemView.findViewById(R.id.nameView);
            progressIcon = itemView.findViewById(R.id.progressIcon);
            pinIcon = itemView.findViewById(R.id.pinned);
        }
    }

    /**
     * Searches the database off the main thread and then replaces the list with the results.
     */
    public void loadSoundsAsync(String query) {
        // Bound to the calling thread's Looper, so this must be called from a thread that has one,
        // normally the main thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<SoundItem> results;

                // The search runs on the new thread.
                results = database.search(query);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the caller's thread, the results replace the list and are sorted
                        // and sectioned.
                        setSounds(results, true);
                    }
                });
            }
        }).start();
    }

    /**
     * Resolves a section and offset to a sound through sectionPositions; the listeners use it so
     * that they act on whatever sound holds the slot at click time.
     */
    public SoundItem getSound(int sectionIndex, int offset) {
        // Negative coordinates, no list, or an offset not below the list size give null; any
        // lookup error also gives null.
        if (sectionIndex < 0 || offset < 0 || sounds == null || sounds.size() <= offset) {
            return null;
        }
        try {
            return (SoundItem) sounds.get((Integer) ((List) sectionPositions.get(sectionIndex)).get(offset));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the section title and wires the community header to its info dialog.
     */
    @Override
    public void onBindHeaderViewHolder(com.codewaves.stickyheadergrid.StickyHeaderGridAdapter.HeaderViewHolder holder, int section) {
        try {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            String title = (String) sectionTitles.get(section);
            // Only the community header gets a marker and opens the info dialog; other headers are
            // made non-clickable, which also turns off a listener left on a recycled holder.
            if (title.equals(context.getResources().getString(R.string.community))) {
                title = title + " \u24d8";
                headerHolder.titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCommunityInfo();
                    }
                });
            } else {
                headerHolder.titleView.setClickable(false);
            }
            headerHolder.titleView.setText(title);
        } catch (Exception e) {}
    }


    /**
     * Binds one sound cell. The sound's section and sectionOffset are set to this cell's section and
     * offset, so later events can refresh this cell through notifySectionItemChanged.
     */
    @Override
    public void onBindItemViewHolder(com.codewaves.stickyheadergrid.StickyHeaderGridAdapter.ItemViewHolder holder, int section, int offset) {
        // Offset is checked against the total list size before any lookup.
        if (sounds != null && sounds.size() > offset) {

            if (section >= 0 && offset >= 0) {
                SoundItem sound = null;
                try {
                    sound = (SoundItem) sounds.get((Integer) ((List) sectionPositions.get(section)).get(offset));
                    sound.section = section;
                    sound.sectionOffset = offset;

                    // The tracker key is the item's flat adapter position, the same value
                    // onViewRecycled later reads.
                    int trackerKey = getSectionItemPosition(section, offset);

                    positionTracker.track(trackerKey, sound);

                } catch (Exception e2) {}

                // A failed lookup leaves the cell as it was.
                if (sound == null) {
                    return;
                }

                SoundHolder soundHolder = (SoundHolder)holder;

                // The pin shows for sounds newer than the cutoff; visibility only flips between
                // VISIBLE and INVISIBLE.
                if (newSoundCutoff > 0 && sound.getTimestamp() > newSoundCutoff) {
                    if (soundHolder.pinIcon.getVisibility() == View.INVISIBLE) {
                        soundHolder.pinIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (soundHolder.pinIcon.getVisibility() == View.VISIBLE) {
                        soundHolder.pinIcon.setVisibility(View.INVISIBLE);
                    }
                }

                // Not yet downloaded: show the title, progress icon and default image, and hide
                // the label, count and ready badge.
                if (!sound.isLocalAvailable()) {

                    AppLogger.info(TAG, "isSoundNeedToDownload true " + sound.getTitle());

                    soundHolder.nameView.setText(sound.getTitle());

                    if (soundHolder.progressIcon.getVisibility() == View.INVISIBLE) {
                        soundHolder.progressIcon.setVisibility(View.VISIBLE);
                    }

                    if (soundHolder.nameView.getVisibility() == View.INVISIBLE) {
                        soundHolder.nameView.setVisibility(View.VISIBLE);
                    }

                    if (soundHolder.artistView.getVisibility() == View.VISIBLE) {
                        soundHolder.artistView.setVisibility(View.INVISIBLE);
                    }

                    if (soundHolder.countView.getVisibility() == View.VISIBLE) {
                        soundHolder.countView.setVisibility(View.INVISIBLE);
                    }

                    if (soundHolder.readyBadge.getVisibility() == View.VISIBLE) {
                        soundHolder.readyBadge.setVisibility(View.INVISIBLE);
                    }

                    showDefaultGif(soundHolder.gifView);

                    // Stops an animated background if one is set; any other background fails the
                    // cast, which is ignored.
                    try {
                        ((pl.droidsonroids.gif.GifDrawable) soundHolder.gifView.getBackground()).stop();
                    } catch (Exception e) {}

                    // A slot from 1 to 99 shows as a download percentage, e.g. 42 gives ⬇42%; any
                    // other value shows the normal count.
                    if (sound.getLocalSlot()>0 &&
                            sound.getLocalSlot()<100) {
                        soundHolder.countView.setText("⬇"+sound.getLocalSlot().toString()+"%");
                        if (soundHolder.countView.getVisibility() != View.VISIBLE) {
                            soundHolder.countView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        bindCount(soundHolder.countView, sound);
                    }

                    // Looks the sound up again at click time; only community sounds request their
                    // download.
                    soundHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {

                                                             if (section >= 0 && offset >= 0) {
                                                                 try {
                                                                     SoundItem appSound = (SoundItem) sounds.get((Integer) ((List) sectionPositions.get(section)).get(offset));

                                                                     if (appSound.isCommunity()) {
                                                                         requestSoundUpdate(appSound);
                                                                     }
                                                                 } catch (Exception e) {
                                                                     AppLogger.error(TAG, "onClick error get sound for section " + section + ", offset " + offset);
                                                                 }
                                                             }
                                                         }

                                                     }

                    );
                    // A recycled holder may still carry the long-press and stop listeners of the
                    // sound it showed before.
                    soundHolder.itemView.setOnLongClickListener(null);
                    soundHolder.stopButton.setOnClickListener(null);

                    // With the icon-download setting on (default off), the download is requested
                    // at bind time instead of on tap.
                    if (prefs.getBoolean(context.getResources().getString(R.string.icon_download), false)) {
                        requestSoundUpdate(sound);
                    }

                } else {

                    // Cleared first so that the early return below leaves no clickable cell.
                    soundHolder.itemView.setOnClickListener(null);

                    if (soundHolder.progressIcon.getVisibility() == View.VISIBLE) {
                        soundHolder.progressIcon.setVisibility(View.INVISIBLE);
                    }

                    if (soundHolder.nameView.getVisibility() == View.VISIBLE) {
                        soundHolder.nameView.setVisibility(View.INVISIBLE);
                    }

                    soundHolder.artistView.setText(sound.getLabel());

                    loadFirstFrame(sound, soundHolder.gifView);

                    bindCount(soundHolder.countView, sound);

                    // With trailing-space skipping on, such a sound is forced to stopped, shown
                    // with its ready badge and label, and left without any click handlers.
                    if (sound.hasTrailingSpace() &&
                            prefs.getBoolean(context.getResources().getString(R.string.skip_trailing_space), true)) {

                        sound.stopPlayback();
                        sound.setPlayState(SoundItem.PlaybackState.STOPPED);
                        soundHolder.stopButton.setVisibility(View.INVISIBLE);

                        soundHolder.readyBadge.setVisibility(View.VISIBLE);
                        soundHolder.artistView.setVisibility(View.VISIBLE);

                        soundHolder.itemView.setOnClickListener(null);
                        soundHolder.itemView.setOnLongClickListener(null);
                        soundHolder.stopButton.setOnClickListener(null);

                        return;
                    } else {
                        soundHolder.readyBadge.setVisibility(View.INVISIBLE);
                    }

                    // Stopped sounds show their label and hide the stop button.
                    if (sound.isStopped()) {

                        sound.stopPlayback();
                        sound.setPlayState(SoundItem.PlaybackState.STOPPED);

                        if (soundHolder.artistView.getVisibility() == View.INVISIBLE) {
                            soundHolder.artistView.setVisibility(View.VISIBLE);
                        }

                        soundHolder.stopButton.setVisibility(View.INVISIBLE);
                    } else {
                        // While playing, the label hides once the sound is prepared; the stop
                        // button shows unless the player is in SIMPLE mode, where a second tap on
                        // the cell stops the sound instead.
                        if (sound.isPrepared() && (soundHolder.artistView.getVisibility() == View.VISIBLE)) {
                            soundHolder.artistView.setVisibility(View.INVISIBLE);
                        }

                        if(player.getPlayMode() == SoundPlayer.PlayMode.SIMPLE){
                            soundHolder.stopButton.setVisibility(View.INVISIBLE);
                        }else{
                            soundHolder.stopButton.setVisibility(View.VISIBLE);
                        }


                        // Marks the sound to stop, stops it by title, redraws the cell and reports
                        // whether the player still has anything playing.
                        soundHolder.stopButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    SoundItem appSound = getSound(section, offset);
                                    if (appSound != null) {
                                        appSound.setPlayState(SoundItem.PlaybackState.TOSTOP);
                                        player.stopNamed(appSound.getTitle());
                                        try {
                                            notifySectionItemChanged(section, offset);
                                        } catch (Exception e2) {
                                        }
                                        notifyPlaying(player.getPlayingCount() >0);
                                    }
                                } catch (Exception e3) {
                                }
                            }
                        });
                    }

                    // In SIMPLE mode a tap on a sound the player is playing stops it; any other
                    // tap plays it, which also counts the play and vibrates.
                    soundHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             SoundItem appSound = getSound(section, offset);
                                                             if (appSound != null) {
                                                                 boolean isPlayingNamed = player.isPlayingNamed(appSound.getTitle());
                                                                 if (player.getPlayMode() == SoundPlayer.PlayMode.SIMPLE && isPlayingNamed) {
                                                                     appSound.setPlayState(SoundItem.PlaybackState.TOSTOP);
                                                                     player.stopNamed(appSound.getTitle());
                                                                     try {
                                                                         notifySectionItemChanged(section, offset);
                                                                         return;
                                                                     } catch (Exception e) {
                                                                         return;
                                                                     }
                                                                 }
                                                                 playSound(appSound, false, false);
                                                             }
                                                         }
                                                     }

                    );

                    // Returning true consumes the long press so the click listener does not also
                    // run.
                    soundHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                SoundItem appSound = getSound(section, offset);
                                if (appSound != null) {
                                    onSoundLongPress(v, appSound);
                                }
                            } catch (Exception e) {
                                AppLogger.error(TAG, "Error: " + e.getMessage() + " section:" + section + " offset:" + offset);
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing when no listener is set.
     */
    public void onSoundLongPress(View view, SoundItem sound) {
        if (listener != null) {
            listener.showContextMenu(view, sound);
        }
    }

    @Override
    public com.codewaves.stickyheadergrid.StickyHeaderGridAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_layout, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public com.codewaves.stickyheadergrid.StickyHeaderGridAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sound_layout, parent, false);
        return new SoundHolder(view);
    }

    /**
     * The recording lives in the external cache directory as filename+ext. Image and preview use a
     * "file://" prefix.
     */
    public boolean addRecordedSound(String filename, long timeInMillis, String ext) {
        // The same base path is used for the playable file and its image.
        try {
            String fullFilePath = String.valueOf(context.getExternalCacheDir()) + File.separator + filename + ext;
            SoundItem sound = new SoundItem(filename, context.getResources().getString(R.string.sound_my_records), -1, -1, 0);
            sound.setSource(SoundItem.SoundOrigin.MYRECORD);
            sound.setLocalImage("file://" + fullFilePath);
            sound.setLocalUrl("file://" + fullFilePath);
            sound.setLocalPath(fullFilePath);
            sound.setLocalAvailable(true);
            // Only .aac recordings look for a companion .gif; a present, non-empty one becomes the
            // asset image and marks the sound prepared, so loadFirstFrame can build its thumbnail.
            if (ext.equals(".aac")) {
                fullFilePath = context.getExternalCacheDir() + File.separator + filename + ".gif";
                File gifFile = new File(fullFilePath);
                if (gifFile.exists() && gifFile.length() > 0) {
                    sound.setAssetImage("file://" + fullFilePath);
                    sound.setAssetUrl("file://" + fullFilePath);
                    sound.setAssetPath(fullFilePath);
                    sound.setAssetAvailable(true);
                    sound.setPrepared(true);
                }
            }
            // stored in seconds, as every other sound's timestamp and the new-items filters are
            sound.setTimestamp(timeInMillis / 1000L);
            // Counts start at zero, so bindCount hides the counter for a new recording.
            sound.setCount(0L);
            sound.setPopularCount(0L);
            // Returns false without adding anything when there is no list.
            if (sounds == null) {
                return false;
            }
            sounds.add(sound);
            // The sound is kept in both the in-memory list and the database, and the database is
            // saved right away.
            database.addSound(sound);
            database.saveToDatabase();
            return true;
        } catch (Exception e) {

                return false;
        }
    }

    public void playSound(SoundItem sound, boolean playRandom, boolean menuCommand) {
        // Tapping the random pseudo-sound directly picks and plays a random sound through
        // pickRandomSoundName and shows its title in a toast; the pseudo-sound itself is still
        // passed to the player below.
        if (sound.getTitle().equals(context.getResources().getString(R.string.random_sound)) &&
                !playRandom &&
                !menuCommand) {
            showToast(context.getResources().getString(R.string.random_sound) + ": " + pickRandomSoundName());
        }

        try {
            // When the player throws, nothing is counted or redrawn; community sounds also lose
            // their cached files.
            player.playSound(sound);
        } catch (Exception e2) {
            AppLogger.error(TAG, "Cant playSoundMore " + e2.getMessage());
            if (sound.isCommunity()) {
                deleteCacheFiles(sound);
                return;
            }
            return;
        }

        // Marked only after the player accepted the sound.
        sound.setPlayState(SoundItem.PlaybackState.TOPLAY);

        // Menu commands, which include REPEAT replays from onEvent, add no count, do not vibrate
        // and skip the database and history writes below.
        if (!menuCommand) {
            sound.incrementCount();
        }

        notifyPlaying(true);

        if (!menuCommand) {
            vibrate();
        }

        // section and sectionOffset are set when the cell is bound in onBindItemViewHolder.
        if (sound.section + sound.sectionOffset >= 0) {
            try {
                if ((playRandom || menuCommand) && countingEnabled) {
                    sound.setPendingTime(1);
                }
                notifySectionItemChanged(sound.section, sound.sectionOffset);
            } catch (Exception e3) {
            }
        }

        if (!menuCommand) {
            // Saves the new count; own recordings are kept out of the history counter.
            database.replaceSound(sound);

            if (!sound.isMyRecords()) {
                history.incrementCounter(sound.getTitle());
            }
        }
    }

    /**
     * Each call starts a new Timer thread. prefetchSounds runs on it 500 ms later, off the main
     * thread, and the thread ends after that run.
     */
    public void scheduleListenerUpdate(final HashMap needUpdate) {
        // Nothing is scheduled when no listener is set.
        if (this.listener != null) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task lets the timer's thread end after this single
                    // run.
                    timer.cancel();
                    listener.prefetchSounds(needUpdate);
                }
            }, 500);
        }
    }

    /**
     * Host callbacks for the section headers, the playing flag, the scroll target (null for none),
     * image prefetching and the long-press context menu.
     */
    public interface Listener {
        void setSections(List sections);

        void setPlaying(boolean playing);

        void scrollToSound(int[] sectionAndPosition);

        void prefetchSounds(HashMap needUpdate);

        void showContextMenu(View view, SoundItem sound);
    }

    /**
     * Lazy singleton: getInstance creates the instance on its first call and returns that same one
     * afterwards.
     */
    private static class Registry {
        private static final ArrayList cache = new ArrayList();
        private static Registry instance = null;

        Registry() {
        }

        public static Registry getInstance() {
            if (instance == null) {
                instance = new Registry();
            }
            return instance;
        }
    }

    /**
     * Header entry passed to the listener; rebuildSections always gives it a count of 0.
     */
    public static class SectionHeader {
        private String title;
        private Integer count;

        public SectionHeader(String title, Integer count) {
            this.title = title;
            this.count = count;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * CUSTOM has no case in applySortOrder, so it keeps the current order.
     */
    public enum SortOrder {
        CUSTOM, AZ, ZA, PLAYED, POPULAR, ADDED;
    }

    /**
     * Tracks bound cells by key. A sound's on-screen flag is on while its cell is tracked and
     * off once untracked.
     */
    public class PositionTracker {
        /**
         * Concurrent map from tracker key to the item bound at that key.
         */
        private final Map visibleItems = new ConcurrentHashMap<>();

        public void track(int key, SoundItem item) {
            // A key already in use is replaced without clearing the earlier item's on-screen flag.
            visibleItems.put(key, item);
            AppLogger.info("SoundPositionTracker", "isOnScreen = true; " + item.getTitle());
            item.setOnScreen(true);
        }

        public void untrack(int key) {
            // Keys that are not tracked are ignored.
            SoundItem item = (SoundItem) visibleItems.remove(key);

            if (item != null) {
                AppLogger.info("SoundPositionTracker", "isOnScreen = false; " + item.getTitle());
                item.setOnScreen(false);
            }
        }
    }
}
