/*
 * Covers the subscription path: the VIP dialog reached from a sound's share entry, the list of
 * offers, the acknowledgement of purchases when the screen resumes, the self-restart into the
 * premium state, and restore after the subscription has gone. PlayAccount holds the purchases the
 * billing code sees; it is cleared before and after each test so no purchase carries over. The
 * helpers open popup menus and dialogs through Robolectric shadows and poll for the next started
 * activity. The lifecycle is driven through the shared controller, and restart() tears the screen
 * down completely before it builds a new one.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.android.billingclient.api.PlayAccount;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Premium: the VIP dialog's subscription offers, the subscription check, restore, the premium state. */
public class PremiumTest extends AppTest {
    private static final String VIP = "vip_subscription";

    @Before
    public void noPurchases() throws Exception {
        PlayAccount.clear();
        // FileProvider keeps the roots of the first test's data directory
        ((HashMap<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
    }

    @After
    public void clearPurchases() {
        PlayAccount.clear();
    }

    @Test
    public void vipDialogSubscribeShowsTheOffersAndThePurchaseFlowEndsUnpaid() {
        SoundboardActivity activity = start();
        soundMenu(activity, "Bruh", R.id.action_share);
        // The user has no subscription, so the share entry opens the VIP dialog instead of
        // sharing.
        SweetAlertDialog vip = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sharing available for subscribed users. Or, watch AD.", vip.getContentText());

        click(vip, cn.pedant.SweetAlert.R.id.cancel_button); // Subscribe
        AlertDialog offers = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = offers.getListView();
        assertEquals(Arrays.asList("1 Month: $1.99", "1 Year: $14.99"),
                Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        // The second row, the yearly offer, is selected before the positive button confirms it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        offers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() lets the callbacks of the purchase flow run before the premium state and the ads
        // are checked.
        idle();
        // the purchase flow ends unpaid: no premium, the ads stay
        assertFalse(offers.isShowing());
        assertFalse(activity.isPremium());
        assertTrue(activity.findViewById(R.id.ad_layout).isShown());
    }

    @Test
    public void aSubscriptionFoundOnStartGivesThePremiumStateWithoutAdsAndWithMinuteImports() {
        // The purchase is registered before start(), so the check made when the screen starts
        // finds it.
        Purchase purchase = PlayAccount.owns(VIP, 0);
        SoundboardActivity activity = start();
        assertTrue(activity.isPremium());
        assertEquals("Restore purchases", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        // the check on resume acknowledges the purchase
        assertFalse(purchase.isAcknowledged());
        // Pausing and then resuming runs the subscription check again, and that check is where the
        // acknowledgement happens.
        controller.pause().resume();
        idle();
        assertTrue(purchase.isAcknowledged());

        // the app restarts itself for the premium state: no ads, the restore entry in the menu
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(SoundboardActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // A full teardown and a new screen stand in for the restart, and the purchase is still in
        // PlayAccount, so the new screen comes up premium.
        activity = restart();
        assertEquals(View.GONE, activity.findViewById(R.id.disable_ads_panel).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_layout)).getChildCount());
        assertTrue(menuItem(activity, R.id.pushpin_billing).isVisible());

        // share needs no VIP dialog: the sound goes out as a video
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        soundMenu(activity, "Bruh", R.id.action_share);
        Intent chooser = nextStarted(activity);
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that inner intent carries
        // the video type.
        assertEquals("video/mp4", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // recordings of up to 60 seconds
        assertEquals(60L, startRecorder(activity).getLongExtra("fun.norletro.andanylo.RecorderActivity.durationLimit", 0));
    }

    @Test
    public void theScreenARestartLeavesBehindStopsNoSoundOfTheNewScreen() {
        start();
        ActivityController<SoundboardActivity> old = controller.pause();
        // as on a device, the restarted screen comes up before the old one is destroyed
        SoundboardActivity activity = start();
        PlayingTest.tap(activity, "Bruh");
        // The old screen is destroyed only after the new one has started a sound, and its teardown
        // must not stop that sound in the static player the two screens share.
        old.stop().destroy();
        idle();
        assertTrue(PlayingTest.player().isPlayingNamed("Bruh"));
    }

    @Test
    public void onlyAPurchasedSubscriptionIsAcknowledged() {
        Purchase pending = PlayAccount.owns(VIP, 4);
        start();
        controller.pause().resume();
        idle();
        // A purchase that is still pending stays unacknowledged after the check.
        assertFalse(pending.isAcknowledged());
        // the payment goes through
        Purchase bought = PlayAccount.owns(VIP, 0);
        controller.pause().resume();
        idle();
        assertTrue(bought.isAcknowledged());
    }

    @Test
    public void restoreAfterTheSubscriptionRanOutResetsThePremiumState() throws Exception {
        // The purchase exists before start(), and the restart below brings the screen into the
        // premium state.
        PlayAccount.owns(VIP, 0);
        start();
        SoundboardActivity activity = restart();
        assertTrue(activity.isPremium());

        // The purchase disappears, as when a subscription runs out.
        PlayAccount.clear();
        // 160 s after the last check the user restores the purchases
        setStatic(SoundboardActivity.class, "lastSubscriptionCheck", System.currentTimeMillis() - 160000);
        activity.onOptionsItemSelected(menuItem(activity, R.id.pushpin_billing));
        idle();
        assertEquals("Restore purchases", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        assertFalse(activity.isPremium());
        ViewGroup ads = activity.findViewById(R.id.ad_layout);
        // The ads come back as an AdView inside the ad layout, and the restore entry is hidden
        // again.
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertTrue(ads.isShown());
        assertFalse(menuItem(activity, R.id.pushpin_billing).isVisible());
    }

    static Intent startRecorder(SoundboardActivity activity) {
        // All three permissions are granted first, so the menu goes straight to the recorder
        // instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_my));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_record_audio));
        return nextStarted(activity);
    }

    SoundboardActivity restart() {
        // The screen goes through its whole teardown and the controller is nulled; idle() runs any
        // work the teardown posted before a new screen starts.
        controller.pause().stop().destroy();
        controller = null;
        idle();
        return start();
    }

    static Intent nextStarted(SoundboardActivity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda store what it read; each read removes that intent
        // from the shadow's queue, so the next call sees the next activity started.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static MenuItem menuItem(SoundboardActivity activity, int id) {
        // idle() first lets any pending rebuild of the toolbar menu run, so the item's visibility
        // is current.
        idle();
        return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(id);
    }

    static void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    /** Long-presses the sound's cell and picks the item of its menu. */
    static void soundMenu(SoundboardActivity activity, String title, int itemId) {
        cell(activity, title).performLongClick();
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item, just as the user's choice would
        // call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /**
     * This works the same way as PlayingTest.cell and throws an AssertionError if the title is not
     * on the grid.
     */
    static View cell(SoundboardActivity activity, String title) {
        RecyclerView grid = activity.findViewById(R.id.soundsRecyclerView);
        SoundGridAdapter adapter = (SoundGridAdapter) grid.getAdapter();
        for (int s = 0; s < adapter.getSectionCount(); s++) {
            for (int i = 0; i < adapter.getSectionItemCount(s); i++) {
                if (adapter.getSound(s, i).getTitle().equals(title)) {
                    int position = adapter.getSectionItemPosition(s, i);
                    grid.scrollToPosition(position);
                    layout(activity.getWindow().getDecorView());
                    return grid.findViewHolderForAdapterPosition(position).itemView;
                }
            }
        }
        throw new AssertionError("no sound " + title);
    }
}
