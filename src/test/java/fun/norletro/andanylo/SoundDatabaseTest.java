/*
 * Exercises SoundDatabase through its shared instance, rebuilt from the built-in entries before
 * every test. One test checks that the built-in rows reach the database file and how mergeSounds
 * combines a stored row with the in-memory one. Another runs search over plain labels and
 * dot-prefixed tags, and the last writes a recording through saveToDatabase and reloads it after
 * the static sound list is emptied.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The sound table: built from the built-in sounds, merged with stored rows, searched by label and tags. */
public class SoundDatabaseTest extends AppTest {
    private SoundDatabase db;

    @Before
    public void build() {
        db = SoundDatabase.getInstance(RuntimeEnvironment.getApplication());
        // onAppUpdate(true) runs before every test; the first test shows the table then holds one
        // row per SoundData entry.
        db.onAppUpdate(true);
    }

    @Test
    public void updateStoresTheBuiltInSoundsAndAMergeKeepsTheHigherCountsAndTheStoredFlags() {
        assertEquals(SoundData.getEntries().length, db.getCount());
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("norletro.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // The rows reach the database file later than getCount reports them, so the count query is
        // handed to waitFor.
        waitFor(() -> StartTest.count(file, "SELECT COUNT(*) FROM maintable") == SoundData.getEntries().length);
        file.close();

        SoundItem stored = new SoundItem("Bruh", "Classics", 1, 1, 7);
        stored.setPopularCount(40);
        stored.setSelected(true);
        stored.setDisplayName("Bro");
        SoundItem played = db.findByName("Bruh");
        played.setCount(9);
        ArrayList<SoundItem> rows = new ArrayList<>();
        rows.add(stored);
        rows.add(new SoundItem("Extra", "Games", -1, -1, 0));
        // Bruh already has count 9 in memory, the stored row brings popular count 40, the
        // selection flag and the display name Bro, and Extra is unknown and is added as one more
        // row.
        db.mergeSounds(rows);

        assertEquals(9L, (long) played.getCount());
        assertEquals(40L, (long) played.getPopularCount());
        assertTrue(played.isSelected());
        assertEquals("Bro", played.getLabel());
        assertEquals(SoundData.getEntries().length + 1, db.getCount());
    }

    @Test
    public void searchMatchesLabelsThenTheSpecialTags() {
        // The query is matched regardless of case: OH N finds Oh no.
        assertEquals(List.of("Oh no"), titles(db.search("OH N")));
        assertEquals(List.of("Beep "), titles(db.search(".censored")));
        // A trailing ! inverts a tag, so .censored! returns every entry except the one censored
        // sound.
        assertEquals(SoundData.getEntries().length - 1, db.search(".censored!").size());
        int animated = 0;
        for (String entry : SoundData.getEntries()) {
            // Field 7 of each colon-separated entry, kept even when empty by the -1 limit, is "0"
            // for entries not counted as animated; the rest give the expected .gif count.
            animated += entry.split(":", -1)[7].equals("0") ? 0 : 1;
        }
        assertEquals(animated, db.search(".gif").size());
        assertEquals(SoundData.getEntries().length - animated, db.search(".gif!").size());
        // .ne, the start of .new, is not a tag and matches nothing.
        assertEquals(0, db.search(".ne").size());

        db.findByName("Wow").setDisplayName("Whoa");
        // The search returns the sound's title, Wow, although its label is now Whoa.
        assertEquals(List.of("Wow"), titles(db.search(".renamed")));

        Map<String, String> links = new HashMap<>();
        links.put("Nice", "https://community.example/nice");
        db.links = links;
        assertEquals(List.of("Nice"), titles(db.search(".links")));

        // Timestamps are in seconds: a sound 3 days old is found by .new and .neww, one 20 days
        // old only by .newm.
        db.findByName("Surprise").setTimestamp(System.currentTimeMillis() / 1000 - 3 * 86400);
        assertEquals(List.of("Surprise"), titles(db.search(".neww")));
        assertEquals(List.of("Surprise"), titles(db.search(".new")));
        db.findByName("Surprise").setTimestamp(System.currentTimeMillis() / 1000 - 20 * 86400);
        assertEquals(List.of(), titles(db.search(".new")));
        assertEquals(List.of("Surprise"), titles(db.search(".newm")));
    }

    @Test
    public void aRecordingInTheCacheGetsAFileUriAndKeepsItsCountAndFavouriteThroughAnAppUpdate() throws Exception {
        File take = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Mine.3gpp");
        Files.write(take.toPath(), new byte[100]);
        db.onAppUpdate(false);
        SoundItem mine = db.findByName("Mine");
        assertEquals(take.getPath(), Uri.parse(mine.getLocalImage()).getPath());
        mine.setCount(5);
        mine.setSelected(true);
        db.saveToDatabase();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("norletro.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        waitFor(() -> StartTest.count(file, "SELECT COUNT(*) FROM maintable WHERE name = 'Mine' AND countmy = 5") == 1);
        file.close();

        // the next version's first start, in a new process
        setStatic(SoundDatabase.class, "sounds", new ArrayList<>());
        // With the static list emptied, the next update has only the database file to restore
        // Mine's count and flag from.
        db.onAppUpdate(false);
        mine = db.findByName("Mine");
        assertEquals(5L, (long) mine.getCount());
        assertTrue(mine.isSelected());
    }

    /**
     * Collects getTitle, not the display label.
     */
    private static List<String> titles(ArrayList<?> sounds) {
        List<String> titles = new ArrayList<>();
        for (Object o : sounds) {
            titles.add(((SoundItem) o).getTitle());
        }
        return titles;
    }
}
