/*
 * Starts the soundboard activity under Robolectric and checks what a first start produces: the
 * adapter's section sizes, the rows written to norletro.db, a laid-out cell with label and
 * thumbnail, and the toolbar popup that jumps between sections while the header at the top sets
 * the title and the sync action. Each test starts its own activity, and after each scroll a layout
 * is forced so that view holders exist before they are read.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** The first start fills the grid from the built-in sounds, in sections. */
public class StartTest extends AppTest {

    @Test
    public void firstStartBuildsTheDatabaseAndShowsEachSectionWithItsSounds() {
        SoundboardActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.soundsRecyclerView);
        SoundGridAdapter adapter = (SoundGridAdapter) grid.getAdapter();

        List<String> sections = Arrays.asList(activity.getResources().getStringArray(R.array.menu_categories));
        assertEquals(sections.size(), adapter.getSectionCount());
        // There are seven sections in the order of menu_categories. The first three are empty on a
        // first start, and the built-in sounds fill the last four: 5 + 2 + 1 + 1 = 9, the row
        // count awaited below.
        assertEquals(Arrays.asList(0, 0, 0, 5, 2, 1, 1), sectionSizes(adapter));
        // Index 1 is the second sound of Games, the section holding two.
        assertEquals("Level up", adapter.getSound(sections.indexOf("Games"), 1).getTitle());

        // the table is written from the built-in sounds on the first start
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("norletro.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // The count is polled rather than read once, so a write still running after start()
        // returns does not fail the test.
        waitFor(() -> count(db, "SELECT COUNT(*) FROM maintable") == 9);
        assertEquals(1, count(db, "SELECT COUNT(*) FROM maintable WHERE name = 'Level up' AND header = 'Games'"));
        db.close();

        // a cell shows the sound's label and its thumbnail
        int position = adapter.getSectionItemPosition(sections.indexOf("Games"), 1);
        // findViewHolderForAdapterPosition gives null for a position that has not been laid out,
        // so the grid is scrolled and laid out before the holder is read.
        grid.scrollToPosition(position);
        layout(activity.getWindow().getDecorView());
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(position);
        assertEquals("Level up", ((TextView) cell.itemView.findViewById(R.id.artistView)).getText().toString());
        ImageView image = cell.itemView.findViewById(R.id.gifView);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void sectionMenuJumpsToASectionAndTheStickyHeaderDrivesTitleAndSyncButton() {
        SoundboardActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        RecyclerView grid = activity.findViewById(R.id.soundsRecyclerView);

        // Clicking the toolbar opens the section PopupMenu, and ShadowPopupMenu keeps the last one
        // shown so its entries can be read.
        toolbar.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            entries.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        // the two year sections collapse into one entry
        assertEquals(Arrays.asList("Selection", "Community", "My Records", "Classics", "Games", "Years"), entries);

        choose(popup, "Community");
        layout(activity.getWindow().getDecorView());
        assertEquals("Community", toolbar.getTitle().toString());
        // Headers take adapter positions even for empty sections, so Community's header sits at
        // position 1, just after Selection's at 0.
        assertEquals(1, ((LinearLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(syncButton(toolbar).isVisible());

        // scrolling on: the header that reaches the top sets the title, and the sync button goes
        grid.scrollBy(0, 3 * grid.getChildAt(0).getHeight());
        layout(activity.getWindow().getDecorView());
        assertEquals("Classics", toolbar.getTitle().toString());
        assertFalse(syncButton(toolbar).isVisible());
    }


    private static MenuItem syncButton(Toolbar toolbar) {
        // Pending main-looper work is run first, so the menu item's visibility reflects the latest
        // title change.
        idle();
        return toolbar.getMenu().findItem(R.id.action_sync);
    }

    private static List<Integer> sectionSizes(SoundGridAdapter adapter) {
        List<Integer> sizes = new ArrayList<>();
        for (int s = 0; s < adapter.getSectionCount(); s++) {
            sizes.add(adapter.getSectionItemCount(s));
        }
        return sizes;
    }

    /**
     * Reads the first column of the first row. The callers pass COUNT(*) queries, which yield one
     * row, so the result of moveToFirst is not checked.
     */
    static long count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
