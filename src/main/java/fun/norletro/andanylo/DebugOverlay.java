/*
 * Builds a small floating text panel for debug readouts and places it over an activity's content.
 * The constructor styles a TextView as green monospaced text on a translucent black box and starts
 * it hidden. It makes the view draggable and adds it to the activity's content layout at the
 * top-start corner. hide posts the view back to GONE.
 */
package fun.norletro.andanylo;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedList;

public class DebugOverlay {
    private final Handler handler = new Handler();
    private final Runnable hideTask = this::hide;
    private final TextView overlayView;
    private final LinkedList<Integer> lines = new LinkedList<>();
    private long startTime = System.currentTimeMillis();
    private int frameCounter = 0;
    private int skipCounter = 0;

    public DebugOverlay(Activity activity) {
        overlayView = new TextView(activity);
        overlayView.setTextColor(0xFF00FF00); // зелений
        overlayView.setBackgroundColor(0xAA000000); // півпрозорий чорний фон
        // Padding and margins are in pixels, while setTextSize(12) is in scaled pixels, so only
        // the text follows the user's font scale.
        overlayView.setPadding(12, 8, 12, 8);
        overlayView.setTextSize(12);
        overlayView.setTypeface(Typeface.MONOSPACE);
        // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
        overlayView.setVisibility(View.GONE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        params.setMargins(16, 16, 16, 16); // відступ від краю
        // The listener keeps the gap between the view's position and the finger in screen
        // coordinates, so the panel follows the finger without jumping.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            float dX, dY;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Example: a view at x=100 touched at raw x=130 gives dX=-30, and a move
                        // to raw x=200 places the view at 170.
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        view.setX(event.getRawX() + dX);
                        view.setY(event.getRawY() + dY);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Views may only be added on the UI thread; runOnUiThread runs at once when already there
        // and posts otherwise.
        activity.runOnUiThread(() -> {
            ViewGroup contentView = activity.findViewById(android.R.id.content);
            contentView.addView(overlayView, params);
        });
    }

    public void update(long elapsedMs, int totalFrames, int skippedFrames, boolean skipMode) {
    }

    public void hide() {
        // Posting through the view lets hide be called from any thread.
        overlayView.post(() -> overlayView.setVisibility(View.GONE));
    }
}
