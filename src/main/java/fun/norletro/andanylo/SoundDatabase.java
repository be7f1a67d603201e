/*
 * Keeps the app's sound catalogue as one shared in-memory list of SoundItem objects and mirrors it
 * into a single SQLite table through a lazily created singleton helper. On app update, onAppUpdate
 * adds any missing columns and reads the stored rows. It then lays down the built-in entries from
 * SoundData, merges stored counts, favorites and names onto them, imports user recordings from the
 * external cache and rewrites the table. Reads and searches work on the memory list under the
 * instance lock, while every database write is queued on one background thread and also locks the
 * database object. saveToDatabase does nothing until loadFromDatabase has run once, because only
 * that method sets the loaded flag.
 */
package fun.norletro.andanylo;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundDatabase extends SQLiteOpenHelper {
    private static final String TAG = SoundDatabase.class.getSimpleName();
    private static SoundDatabase instance = null;

    /**
     * Java runs field initializers after super() returns, so this opens the database once the
     * helper is configured; any onCreate callback fired from inside getWritableDatabase sees this
     * field still null and returns early.
     */
    private final SQLiteDatabase database = getWritableDatabase();
    /**
     * Holds the last text passed to search; loadFromDatabase resets it to empty.
     */
    public String searchQuery = "";
    private final Context context;

    /**
     * Set only by loadFromDatabase, and saveToDatabase refuses to write while it is false, so an
     * unloaded list can never overwrite the table.
     */
    private boolean loaded = false;

    /**
     * Maps a sound title to a link string; searchSpecialTag reads it only for the .link tags, and
     * while it is null those tags match nothing.
     */
    protected Map links = null;

    /**
     * A single worker thread, so removals, updates, favorite flags and full saves reach the
     * database one at a time in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Static and shared by every caller; getSounds hands out this same list object, so a change
     * made through it changes the catalogue itself.
     */
    private static ArrayList<SoundItem> sounds = new ArrayList<>();

    private SoundDatabase(Context context) {
        super(context, "norletro.db", null, 1);
        // Creates the table explicitly, because the onCreate callback that runs while the database
        // opens found the field null and skipped its work.
        this.onCreate(this.database);
        this.context = context;
    }

    /**
     * Synchronized, so two threads calling first at the same moment still build one instance; the
     * application context is kept so no activity is held past its life.
     */
    public synchronized static SoundDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new SoundDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Replaces the shared list with a fresh database read only when it is null or empty; a
     * non-empty list is returned untouched.
     */
    private ArrayList ensureLoaded() {
        if (sounds == null || sounds.size() < 1) {
            sounds = loadFromDatabase();
        }
        return sounds;
    }

    /**
     * Linear scan that returns the first item whose title equals name exactly; a null name, a null
     * list or any exception during the scan gives null.
     */
    public SoundItem findByName(final String name) {
        synchronized (this) {
            try {
                if (name != null && sounds != null) {
                    for (final SoundItem ss : sounds) {
                        if (name.equals(ss.getTitle())) {
                            return ss;
                        }
                    }
                }
            } catch (Exception ignore) { }
            return null;
        }
    }

    public int getCount() {
        return sounds != null && sounds.size() > 0 ? sounds.size() : 0;
    }

    /**
     * An item counts as downloaded when it is prepared or has any asset path at all; an exception
     * part-way through returns the count reached so far.
     */
    public int countDownloaded() {
        int count = 0;
        if (sounds!=null && sounds.size()>0) {
            try {
                for (final SoundItem ss : sounds) {
                    if (ss.isPrepared() || ss.getAssetPath() != null) {
                        count++;
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return count;
    }


    /**
     * Adds the item only if no existing item has the same title; the scan stops at the first
     * match, and if a title lookup throws, the item is dropped without being added.
     */
    public void addSound(SoundItem item) {

        synchronized (this) {
            boolean gotIt = false;
            try {
                for (SoundItem o : sounds) {
                    gotIt |= o.getTitle().equals(item.getTitle());
                    if (gotIt) break;
                }
            } catch (Exception ignore) {
                return;
            }
            if (!gotIt) {
                sounds.add(item);
            }
        }
    }

    @SuppressLint("Range")
    private SoundItem readSound(Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex("name"));
        String label = cursor.getString(cursor.getColumnIndex("displayname"));
        String category = cursor.getString(cursor.getColumnIndex("header"));

        Integer localId = cursor.getInt(cursor.getColumnIndex("resourceID"));
        Integer assetId = cursor.getInt(cursor.getColumnIndex("resourceGifID"));

        String localPath = cursor.getString(cursor.getColumnIndex("midFile"));
        String assetPath = cursor.getString(cursor.getColumnIndex("gifFile"));
        String localImage = cursor.getString(cursor.getColumnIndex("midUri"));
        String assetImage = cursor.getString(cursor.getColumnIndex("gifUri"));

        int localOffset = cursor.getInt(cursor.getColumnIndex("midFileOffset"));
        int localLength = cursor.getInt(cursor.getColumnIndex("midFileSize"));
        int assetOffset = cursor.getInt(cursor.getColumnIndex("gifFileOffset"));
        int assetLength = cursor.getInt(cursor.getColumnIndex("gifFileSize"));

        int count = cursor.getInt(cursor.getColumnIndex("countmy"));
        int popularCount = cursor.getInt(cursor.getColumnIndex("countpopular"));

        // older tables may lack these columns
        long timestamp = 0;
        try {
            timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        } catch (Exception ignore) {}

        // The table stores booleans as integers, so only the value 1 counts as true.
        boolean isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1;
        boolean gifStatus = false;
        try {
            gifStatus = cursor.getInt(cursor.getColumnIndex("haveImage")) == 1;
        } catch (Exception ignore) {}

        // The last constructor argument is passed as 0; every other field is then filled from its
        // matching column.
        SoundItem ti = new SoundItem(title, category, localId, assetId, 0);
        ti.setDisplayName(label);
        ti.setLocalPath(localPath);
        ti.setAssetPath(assetPath);
        ti.setLocalImage(localImage);
        ti.setAssetImage(assetImage);
        ti.setSelected(isFavorite);
        ti.setLocalDetails(localOffset, localLength);
        ti.setAssetDetails(assetOffset, assetLength);
        ti.setCount(count);
        ti.setPopularCount(popularCount);
        ti.setTimestamp(timestamp);
        ti.setPrepared(gifStatus);

        return ti;
    }

    /**
     * SQLite rejects ADD COLUMN for a column that already exists, and that error is only logged
     * here, so onAppUpdate can call this on every run.
     */
    private synchronized void addColumn(String column) {
        synchronized (this.database) {
            try {
                this.database.execSQL("ALTER TABLE maintable ADD COLUMN " + column);
            } catch (Exception e) {
                AppLogger.error(TAG, "ALTERTABLE error, but ignored: "+e.getMessage());
            }
        }
    }

    /**
     * The favorite flag always comes from the source, usage counts keep the larger value
     * (destination count 3 and source count 5 give 5), and the display name is replaced only when
     * the source has one.
     */
    private void mergeSound(SoundItem destinationSound, SoundItem sourceSound) {
        destinationSound.setSelected(sourceSound.isSelected());
        destinationSound.setCount(Math.max(destinationSound.getCount(), sourceSound.getCount()));
        destinationSound.setPopularCount(Math.max(destinationSound.getPopularCount(), sourceSound.getPopularCount()));
        if (sourceSound.hasDisplayName()) {
            destinationSound.setDisplayName(sourceSound.getDisplayName());
        }
    }

    /**
     * Callers pass only names ending in .3gpp or .aac, so lastIndexOf finds a dot; for a file
     * named clip.aac the title becomes clip and the image looked for is clip.gif beside it.
     */
    private void importUserFile(File file) {
        int pos = file.getName().lastIndexOf('.');
        String title = file.getName().substring(0, pos);
        String filePath = file.getAbsolutePath();
        // A title already in the list is left as it is, so a rescan never duplicates a recording
        // or resets its counts.
        if (findByName(title) == null) {
            SoundItem ti = new SoundItem(title, context.getResources().getString(R.string.my_category), -1, -1, 0);
            ti.setLocalImage("file://" + filePath);
            ti.setLocalUrl("file://" + filePath);
            ti.setLocalPath(filePath);
            ti.setLocalAvailable(true);
            // Stored in seconds, the same unit the .new search tags compare against.
            ti.setTimestamp(System.currentTimeMillis() / 1000L);
            ti.setCount(0);
            ti.setPopularCount(0);
            // a recording may come with a matching .gif image
            String imagePath = filePath.substring(0,filePath.lastIndexOf('.')) + ".gif";
            File image = new File(imagePath);
            if (image.exists() && image.length()>0) {
                ti.setAssetImage("file://" + imagePath);
                ti.setAssetUrl("file://" + imagePath);
                ti.setAssetPath(imagePath);
                ti.setAssetAvailable(true);
                ti.setPrepared(true);
            }
            addSound(ti);
        }
    }

    /**
     * If there is no external cache directory, requireNonNull throws and the catch skips both the
     * import and the stale-item removal.
     */
    private void importExternalCache() {
        synchronized (this) {
            try {
                File file = Objects.requireNonNull(context.getExternalCacheDir());

                importUserFiles(file);

                // Runs after the import, so recordings found on disk during this scan are in the
                // list before the stale ones are dropped.
                removeStaleUserSounds();
            } catch (Exception ignore) { }
        }
    }

    /**
     * Both directories share one try block, so a missing internal cache directory also stops the
     * external one from being cleaned.
     */
    private void clearCaches() {
        try {
            File file = context.getCacheDir();
            deleteCacheFiles(Objects.requireNonNull(file));
            file = context.getExternalCacheDir();
            deleteCacheFiles(Objects.requireNonNull(file));
        } catch (Exception ignore) { }
    }

    // Same rule as the settings screen's cache clearing: empty files are removed, while non-empty
    // recordings, gifs and the named gif resource file are kept.
    private void deleteCacheFiles(File dir) {
        // Recurses into subdirectories but never deletes the directories themselves; null entries
        // from listFiles are skipped.
        if (dir.exists()) {
            for (File f : dir.listFiles()) {
                if (f != null && f.isDirectory()) {
                    this.deleteCacheFiles(f);
                } else if (f != null && f.isFile()) {
                    if (f.length() == 0) {
                        f.delete();
                    } else if (!(f.getName().equals(context.getResources().getString(R.string.image_view_gif_file)) ||
                            f.getName().endsWith(".3gpp") || f.getName().endsWith(".aac") || f.getName().endsWith(".gif"))) {
                        f.delete();
                    }
                }
            }
        }
    }

    private void deleteTempFile() {
        try {
            // The temporary audio file sits directly in the internal cache directory under the
            // name taken from the string resource.
            final String filePath = context.getCacheDir() + File.separator +  context.getResources().getString(R.string.audio_temp_file);
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ignore) { }
    }

    /**
     * Walks the tree depth-first and imports every non-empty .3gpp or .aac file; empty files and
     * other extensions are ignored.
     */
    private void importUserFiles(File dataDir) {
        if (dataDir.exists()) {
            for (File f : dataDir.listFiles()) {
                if (f != null && f.isDirectory()) {
                    this.importUserFiles(f);
                } else if (f != null && f.isFile() && f.length()>0 &&
                        ( f.getName().endsWith(".3gpp") ||
                                f.getName().endsWith(".aac")
                        )) {
                    AppLogger.error(TAG, "XXX_USERFILE+++ " + f.getAbsolutePath());
                    importUserFile(f);
                }
            }
        }
    }

    /**
     * Removes through the iterator rather than the list, because a direct remove during a for-each
     * would throw ConcurrentModificationException.
     */
    private void removeStaleUserSounds() {
        synchronized (this) {
            try {
                Iterator<SoundItem> iterator = sounds.iterator();
                while (iterator.hasNext()) {
                    SoundItem ti = iterator.next();
                    // Only user recordings whose local file is no longer marked available are
                    // dropped; built-in sounds are never removed here.
                    if (ti.isMyRecords() && !ti.isLocalAvailable()) {
                        AppLogger.error(TAG, "XXX_USERFILE--- " + ti.getTitle()+ "  " +ti.getLocalPath());
                        iterator.remove();
                    }
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * With no list given, the stored rows are merged instead. Each incoming item is merged into
     * every existing item with the same title, and an item with no title match is appended.
     * Elements must be SoundItem instances, or the cast throws.
     */
    public void mergeSounds(ArrayList otherSounds) {
        if (otherSounds == null || otherSounds.size()<1) {
            otherSounds = this.loadFromDatabase();
        }
        for (Object o: otherSounds) {
            SoundItem si = (SoundItem) o;
            boolean gotIt = false;
            for (SoundItem existing : sounds) {
                if (si.getTitle().equals(existing.getTitle())) {
                    gotIt = true;
                    mergeSound(existing, si);
                }
            }
            if (!gotIt) {
                sounds.add(si);
            }
        }
    }

    /**
     * Membership is decided by SoundItem.equals; any exception, such as a null argument, ends the
     * loop and leaves the items added so far.
     */
    public void addIfAbsent(ArrayList otherSounds) {
        try {
            for (Object o : otherSounds) {
                SoundItem si = (SoundItem) o;
                if (!sounds.contains(si)) {
                    sounds.add(si);
                }
            }
        } catch (Exception ignore) { }
    }

    /**
     * Each entry is split on colons with limit -1 so trailing empty fields are kept. Fields 1 and
     * 2 give title and category, 3 and 4 the local offset and length, 5 the asset image, 6 and 7
     * the asset offset and length, and an optional 8 the timestamp.
     */
    public void loadDefaultSounds() {
        final String[] soundsinfo = SoundData.getEntries();
        ArrayList otherSounds = new ArrayList();
        for (int i = 0; i < soundsinfo.length; i++) {
            String[] t = soundsinfo[i].split(":",-1);
            // The entry's index is used as both the local and the asset id.
            SoundItem ti = new SoundItem(t[1], t[2], i, i, 0);
            ti.setLocalDetails(Integer.parseInt(t[3]), Integer.parseInt(t[4]));
            ti.setAssetDetails(Integer.parseInt(t[6]), Integer.parseInt(t[7]));
            ti.setSource(SoundItem.SoundOrigin.ASSET);
            // An asset length of "0" marks the sound as not prepared; any other value marks it
            // prepared.
            ti.setPrepared(!"0".equals(t[7]));
            ti.setAssetImage(t[5]);
            if (!t[8].isEmpty()) {
                ti.setTimestamp(Long.parseLong(t[8]));
            }
            otherSounds.add(ti);
        }
        this.addIfAbsent(otherSounds);
    }

    /**
     * Takes the instance lock and then the database lock, the same order used by every other
     * method that holds both, and returns a new list without touching the shared one.
     */
    public synchronized ArrayList loadFromDatabase() {
        synchronized (this.database) {
            searchQuery = "";
            // Set before the query runs, so a failed or empty read still lets a later
            // saveToDatabase write the table.
            loaded = true;
            ArrayList local = new ArrayList();

            Cursor cursor = null;
            try {
                String[] projection = null;
                String selection = null;
                String[] selectionArgs = null;
                String sortOrder = "name";
                // Reads every column of every row, ordered by name.
                cursor = database.query("maintable", projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        local.add(readSound(cursor));
                    }
                } else {
                    AppLogger.info(TAG, "Failed to convert data");
                }
            } catch (Exception e) {
                AppLogger.error(TAG, "Cursor is a NullPointer: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return local;
        }
    }

    /**
     * The item leaves memory at once, while the row is deleted later on the worker thread, matched
     * by title.
     */
    public synchronized void removeSound(SoundItem item) {
        try {
            sounds.remove(item);
        } catch (Exception ignore) {}

        executor.execute(new Runnable() {
            @Override public void run() {
                synchronized (database) {
                    try {
                        try {
                            database.beginTransaction();
                            String whereClause = "name = ?";
                            String[] whereArgs = new String[]{item.getTitle()};
                            database.delete("maintable", whereClause, whereArgs);
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            AppLogger.warn(TAG, "deleteFromTable() Exception during delete: " + e.getMessage());
                        } finally {
                            database.endTransaction();
                        }
                    } catch (Exception ignore) {

                    }
                }
            }
        });
    }

    /**
     * Swaps in the new object at the position of the first item with the same title and queues a
     * row update; it returns false when the item is null, no title matches, or the scan throws.
     */
    public boolean replaceSound(SoundItem item) {
        if (item !=null) {
            try {
                for (SoundItem o : sounds) {
                    if (item.getTitle().equals(o.getTitle())) {
                        // set does not change the list's size, so calling it inside the for-each
                        // does not disturb the iterator, and the method returns right away.
                        sounds.set(sounds.indexOf(o), item);
                        updateInDatabase(item);
                        return true;
                    }
                }
            } catch (Exception ignore) {}
        }
        return false;
    }

    /**
     * Returns true as soon as the update is queued, whatever the outcome; a title with no row
     * updates nothing, because UPDATE never inserts.
     */
    public synchronized boolean updateInDatabase(SoundItem item) {
        executor.execute(new Runnable() {
            @Override public void run() {
                synchronized (database) {
                    try {
                        try {
                            database.beginTransactionNonExclusive();
                            ContentValues cv = new ContentValues();
                            cv.put("displayname", item.getDisplayName());
                            cv.put("header", item.getCategory());
                            cv.put("resourceID", item.getLocalId());
                            cv.put("resourceGifID", item.getAssetId());
                            cv.put("midFile", item.getLocalPath());
                            cv.put("gifFile", item.getAssetPath());
                            cv.put("midUri", item.getLocalImage());
                            cv.put("gifUri", item.getAssetImage());
                            cv.put("midFileOffset", item.getLocalOffset());
                            cv.put("midFileSize", item.getLocalLength());
                            cv.put("gifFileOffset", item.getAssetOffset());
                            cv.put("gifFileSize", item.getAssetLength());
                            cv.put("countmy", item.getCount());
                            cv.put("countpopular", item.getPopularCount());
                            cv.put("timestamp", item.getTimestamp());
                            cv.put("isFavorite", item.getSelectedFlag());
                            cv.put("haveImage", item.isPrepared() ? 1 : 0);
                            database.update("maintable", cv, "name =?", new String[]{item.getTitle()});
                            database.setTransactionSuccessful();
                        } catch (SQLException | IllegalStateException e) {
                            AppLogger.error(TAG, "updateMainDB() " + "Failed to update sound: " + e.getMessage());
                        } finally {
                            database.endTransaction();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        });
        return true;
    }

    /**
     * The same column list appears in saveToDatabase, so a schema change must be made in both
     * places; IF NOT EXISTS keeps an existing table and its data.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        if (database != null) {
            synchronized (database) {
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS maintable("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                            + ", name TEXT unique"
                            + ", header TEXT" // category
                            + ", displayname TEXT"
                            + ", resourceGifID INTEGER"
                            + ", resourceID INTEGER"
                            + ", midFile TEXT"
                            + ", gifFile TEXT"
                            + ", midUri TEXT"
                            + ", gifUri TEXT"
                            + ", midFileOffset INTEGER DEFAULT 0"
                            + ", midFileSize INTEGER DEFAULT 0"
                            + ", gifFileOffset INTEGER DEFAULT 0"
                            + ", gifFileSize INTEGER DEFAULT 0"
                            + ", countmy INTEGER DEFAULT 0" // usage count
                            + ", countpopular INTEGER DEFAULT 0"
                            + ", timestamp INTEGER DEFAULT 0"
                            + ", isFavorite INTEGER DEFAULT 0" // boolean
                            + ", haveImage INTEGER DEFAULT 0" // boolean
                            + ");");
                } catch (SQLException e) {
                    AppLogger.error(TAG, "Failed to onCreate tables: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Calls onCreate, which creates the table only when it is absent; columns added in later
     * versions come from addColumn in onAppUpdate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (database != null && oldVersion != newVersion) {
            synchronized (database) {
                try {
                    onCreate(db);
                } catch (SQLException e) {
                    AppLogger.error(TAG, "Failed to onUpgrade tables: "+e.getMessage());
                }
            }
        }
    }

    /**
     * Writes only the isFavorite column on the worker thread; the title is quoted by
     * sqlEscapeString, so quotes inside a title cannot end the literal.
     */
    public synchronized void setFavorite(SoundItem item) {
        executor.execute(new Runnable() {
            @Override public void run() {
                synchronized (database) {

        try {
            try {
                database.beginTransaction();
                ContentValues cv = new ContentValues();
                cv.put("isFavorite", item.getSelectedFlag());
                database.update("maintable", cv, "name= " + DatabaseUtils.sqlEscapeString(item.getTitle()) + ";", null);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error(TAG, "addFavorite() " + "Failed to insert sound: " + e.getMessage());
            } finally {
                database.endTransaction();
            }
        } catch (Exception ignore) {

        }
                }
            }
        });
    }

    /**
     * An empty query returns a copy of the whole list, loading it from the database first if
     * memory is empty. Otherwise items whose label contains the lowered query are returned, and
     * the special tags are tried only when none match. A null query throws and the catch returns
     * an empty list.
     */
    public ArrayList search(String query) {
        searchQuery = query;
        ArrayList result = new ArrayList();
        try {
            synchronized (this) {
                if (query.isEmpty()) {
                    if (sounds.isEmpty()) {
                        this.ensureLoaded();
                    }
                    result.addAll(sounds);
                    return result;
                }

                query = query.toLowerCase(Locale.ROOT);

                for (SoundItem si : sounds) {
                    // Labels are lowered with Locale.ROOT like the query, so the match does not
                    // depend on the default locale.
                    if (si.getLabel().toLowerCase(Locale.ROOT).contains(query)) {
                        result.add(si);
                    }
                }

                // nothing matched by label: try the special tags (.gif, .new, ...)
                if (result.isEmpty()) {
                    result = searchSpecialTag(query);
                }
            }
        } catch (Exception ignore) {}
        return result;
    }

    /**
     * Returns the shared list itself, not a copy, except that an empty or null list gives a fresh
     * empty list that is not connected to the catalogue.
     */
    public ArrayList getSounds() {
        if (sounds == null || sounds.size()<1) {
            return new ArrayList();
        }
        return sounds;
    }

    /**
     * Tags of two characters or fewer return an empty list, and an unknown tag that does not start
     * with .new also returns empty.
     */
    public ArrayList searchSpecialTag(String tag) {
        ArrayList list = new ArrayList();

        if (tag.length()>2) {
            // a trailing "!" inverts the filter
            boolean negate = false;
            // For example, .gif! becomes .gif with negate true, so the .gif case returns the items
            // that are not prepared.
            if (tag.endsWith("!")) {
                tag = tag.substring(0, tag.length() - 1);
                negate = true;
            }
            switch(tag) {
                case ".censored":
                    for (SoundItem si : sounds) {
                        if (negate != si.hasTrailingSpace()) {
                            list.add(si);
                        }
                    }
                    break;
                case ".nude":
                case "nude":
                case "adult":
                    for (SoundItem si : sounds) {
                        // These cases match one fixed title exactly rather than filtering on a
                        // property.
                        if (si.getTitle().equals("Talking Ben no")) {
                            list.add(si);
                        }
                    }
                    break;
                case ".xxx":
                case ".porn":
                case "xxx":
                case "porn":
                case "porno":
                case "sex":
                    for (SoundItem si : sounds) {
                        if (si.getTitle().equals("FBI! Open up!")) {
                            list.add(si);
                        }
                    }
                    break;
                case ".gif":
                case ".video":
                    for (SoundItem si : sounds) {
                        if (negate != si.isPrepared()) {
                            list.add(si);
                        }
                    }
                    break;
                case ".renamed":
                case ".ren":
                    for (SoundItem si : sounds) {
                        if (negate != si.hasDisplayName()) {
                            list.add(si);
                        }
                    }
                    break;
                case ".links":
                case ".link":
                    if (links != null) {
                        for (SoundItem si : sounds) {
                            String link = (String) links.get(si.getTitle());
                            // When negate is false this keeps titles that have a link, and when
                            // negate is true it keeps titles that have none.
                            if (negate == (link == null)) {
                                list.add(si);
                            }
                        }
                    }
                    break;
                case ".appUpdate":
                    // Runs a full forced update on the calling thread before the timer fires three
                    // seconds later.
                    this.onAppUpdate(true);
                    Timer timer = new Timer();
                    // crash deliberately so the app restarts with the updated data
                    timer.schedule(new TimerTask() {
                        @Override public void run() {
                            throw new OutOfMemoryError("throw exception to reload the app");
                        }
                    }, 3000);
                    return list;
                default:
                    // Any other tag starting with .new, such as .newd, keeps the default of one
                    // day (86400 seconds).
                    if (tag.startsWith(".new")) {
                        long deltaTime = 86400L;
                        switch (tag) {
                            case ".neww":
                            case ".new":
                                deltaTime = 604800L;  // 1w 60*60*24*7
                                break;
                            case ".newm":
                                deltaTime = 2678400L;  // 1m 60*60*24*31
                                break;
                            case ".new2m":
                                // Matches 62 days; the two cases below it use 93 and 186 days, and
                                // the year case uses 366 days.
                                deltaTime = 5356800L;
                                break;
                            case ".new3m":
                                deltaTime = 8035200L;
                                break;
                            case ".new6m":
                                deltaTime = 16070400L;
                                break;
                            case ".newy":
                                deltaTime = 31622400L;  // 1y
                                break;
                        }
                        for (SoundItem si : sounds) {
                            // Keeps items stamped within the window; with .new and a current time
                            // of 1000000 seconds, the cutoff is 1000000 − 604800 = 395200, so an
                            // item stamped 400000 is kept.
                            if (si.getTimestamp() >= System.currentTimeMillis() / 1000L - deltaTime) {
                                list.add(si);
                            }
                        }
                    }
            }
        }
        return list;
    }

    public void onAppUpdate(boolean force) {
        synchronized (this) {
            try {

                // update columns quick fix
                addColumn("'timestamp' INTEGER DEFAULT 0;");
                addColumn("'haveImage' INTEGER DEFAULT 0;");
                addColumn("'displayname' TEXT;");

                // update sounds
                ArrayList stored = this.loadFromDatabase();
                // Defaults go in first and stored rows are merged onto them, so built-in entries
                // are refreshed while saved favorites, the higher usage counts and custom names
                // carry over.
                if (stored.size()>0) {
                    this.loadDefaultSounds();
                    this.mergeSounds(stored);
                    this.importExternalCache();
                    this.saveToDatabase();
                    // Cache cleaning runs only on a forced update and only when stored rows
                    // existed.
                    if (force) {
                        this.clearCaches();
                    }
                    this.deleteTempFile();
                } else {
                    // With an empty table there is nothing to merge, so the defaults and any
                    // recordings found on disk become the whole catalogue.
                    this.loadDefaultSounds();
                    this.importExternalCache();
                    this.saveToDatabase();
                }
            } catch (Exception ex) { AppLogger.error(TAG, "Failed to update the main table on app update: " + ex.getMessage()); }
        }
    }

    public synchronized void saveToDatabase() {
        // The list must be non-empty and loadFromDatabase must have run at least once, otherwise
        // nothing is queued.
        if (sounds !=null && sounds.size()>=1 && loaded) {
            // The rows are taken from the list now, under the instance lock, so the worker does not
            // iterate the shared list while callers change it.
            final ArrayList<SoundItem> rows = new ArrayList<>(sounds);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (database) {
                        try {
                            try {
                                // The drop, the create and every insert share one transaction, so
                                // if any statement throws, endTransaction rolls all of it back and
                                // the old table remains.
                                database.beginTransaction();
                                // rewrite the whole table from the in-memory list
                                database.execSQL("DROP TABLE IF EXISTS maintable");
                                database.execSQL("CREATE TABLE IF NOT EXISTS maintable("
                                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                                        + ", name TEXT unique"
                                        + ", header TEXT" // category
                                        + ", displayname TEXT"
                                        + ", resourceGifID INTEGER"
                                        + ", resourceID INTEGER"
                                        + ", midFile TEXT"
                                        + ", gifFile TEXT"
                                        + ", midUri TEXT"
                                        + ", gifUri TEXT"
                                        + ", midFileOffset INTEGER DEFAULT 0"
                                        + ", midFileSize INTEGER DEFAULT 0"
                                        + ", gifFileOffset INTEGER DEFAULT 0"
                                        + ", gifFileSize INTEGER DEFAULT 0"
                                        + ", countmy INTEGER DEFAULT 0" // usage count
                                        + ", countpopular INTEGER DEFAULT 0"
                                        + ", timestamp INTEGER DEFAULT 0"
                                        + ", isFavorite INTEGER DEFAULT 0" // boolean
                                        + ", haveImage INTEGER DEFAULT 0" // boolean
                                        + ");");
                                // One ContentValues object is reused; each pass sets all 18 keys
                                // again, so no value carries over from the previous row.
                                ContentValues cv = new ContentValues();

                                for (SoundItem ss : rows) {
                                    cv.put("name", ss.getTitle());
                                    cv.put("displayname", ss.getDisplayName());
                                    cv.put("header", ss.getCategory());
                                    cv.put("resourceID", ss.getLocalId());
                                    cv.put("resourceGifID", ss.getAssetId());
                                    cv.put("midFile", ss.getLocalPath());
                                    cv.put("gifFile", ss.getAssetPath());
                                    cv.put("midUri", ss.getLocalImage());
                                    cv.put("gifUri", ss.getAssetImage());
                                    cv.put("midFileOffset", ss.getLocalOffset());
                                    cv.put("midFileSize", ss.getLocalLength());
                                    cv.put("gifFileOffset", ss.getAssetOffset());
                                    cv.put("gifFileSize", ss.getAssetLength());
                                    cv.put("countmy", ss.getCount());
                                    cv.put("countpopular", ss.getPopularCount());
                                    cv.put("timestamp", ss.getTimestamp());
                                    cv.put("isFavorite", ss.getSelectedFlag());
                                    cv.put("haveImage", ss.isPrepared() ? 1 : 0);
                                    // name is unique, so when two items share a title the second
                                    // insert fails and returns -1 without throwing, and the first
                                    // item's row is kept.
                                    database.insert("maintable", null, cv);
                                }
                                database.setTransactionSuccessful();
                            } catch (Exception e) {
                                AppLogger.error(TAG, "saveSoundObjects(): " + "Failed to insert sound: " + e.getMessage());
                            } finally {
                                database.endTransaction();
                            }
                        } catch (Exception ignore) { }
                    }
            }
            });
        }
    }

}
