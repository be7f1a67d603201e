package fun.norletro.andanylo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import backend.CommunityServer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

/**
 * The app's start on its host (README): launches SoundboardActivity as the launcher icon does, prints what
 * the main screen shows and writes a screenshot. Run by `mvn -q test -Dtest=StartLauncher` only.
 */
public class StartLauncher extends AppTest {
    @Test
    public void launch() throws Exception {
        // the app's backend (its stand-in, serving the community sounds made for the tests)
        CommunityServer server = new CommunityServer(new File("src/test/resources/community")).start();
        SoundboardActivity activity = start();
        // the launch's community sync has had its answer
        waitFor(() -> MemeApi.getInstance().getState() != 2);
        View root = activity.getWindow().getDecorView();
        layout(root);
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        RecyclerView grid = activity.findViewById(R.id.soundsRecyclerView);
        for (int position = 0; position < grid.getAdapter().getItemCount(); position++) {
            grid.scrollToPosition(position);
            layout(root);
            View cell = grid.findViewHolderForAdapterPosition(position).itemView;
            TextView title = cell.findViewById(R.id.title);
            if (title != null) {
                System.out.println("[" + title.getText() + "]");
            } else if (cell.findViewById(R.id.nameView).getVisibility() == View.VISIBLE) {
                System.out.println("    " + ((TextView) cell.findViewById(R.id.nameView)).getText() + "  (to download)");
            } else {
                TextView count = cell.findViewById(R.id.countView);
                System.out.println("    " + ((TextView) cell.findViewById(R.id.artistView)).getText()
                        + (count.getVisibility() == View.VISIBLE ? "  (" + count.getText() + ")" : ""));
            }
        }
        System.out.println("Screenshot: " + png);
        server.stop();
    }
}
