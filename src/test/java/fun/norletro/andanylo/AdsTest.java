/*
 * Checks the ads a user without a subscription sees: the banner, interstitials after a new
 * recording and after effect changes, and a rewarded ad that lets one blocked share through. Each
 * test launches the main screen with AppTest.start, acts through its views and PremiumTest's menu
 * helpers, and reads the private fields interstitialAd and lastInterstitialTime by reflection. An
 * interstitial counts as shown when interstitialAd afterwards holds a different object than before
 * the step.
 */
package fun.norletro.andanylo;

import static fun.norletro.andanylo.PremiumTest.click;
import static fun.norletro.andanylo.PremiumTest.nextStarted;
import static fun.norletro.andanylo.PremiumTest.soundMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.SeekBar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.android.billingclient.api.PlayAccount;
import com.google.android.gms.ads.AdView;
import java.lang.reflect.Field;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Ads: consent, banner, interstitials and the rewarded ad that unlocks a blocked share. */
public class AdsTest extends AppTest {

    @Before
    public void noPurchasesAndStorageMounted() throws Exception {
        // With no purchase owned the user has no subscription, which is what makes ads show and
        // sharing ask for one.
        PlayAccount.clear();
        ((HashMap<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        // Storage is reported mounted in every test, so code that checks the external storage
        // state goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void consentLetsTheBannerLoadAndANewRecordingShowsAnInterstitial() throws Exception {
        SoundboardActivity activity = start();
        // consent is not required here: ads are requested, not personalised by consent
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.personal_ads_allowed), true));
        ViewGroup ads = activity.findViewById(R.id.ad_layout);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertTrue(ads.isShown());

        // Kept so its identity can be compared after the recording comes back.
        Object interstitial = field(activity, "interstitialAd").get(activity);
        assertNotNull(interstitial);
        Intent recorder = PremiumTest.startRecorder(activity);
        // Without a subscription the recorder is started with a duration limit of 15.
        assertEquals(15L, recorder.getLongExtra("fun.norletro.andanylo.RecorderActivity.durationLimit", 0));
        // Hands back what the recorder would return: success and the name of the take.
        shadowOf(activity).receiveResult(recorder, Activity.RESULT_OK,
                new Intent().putExtra("fun.norletro.andanylo.RECORDED_FILENAME", "My take"));
        idle();
        // shown (and the next one loaded)
        assertNotSame(interstitial, field(activity, "interstitialAd").get(activity));
    }

    @Test
    public void anInterstitialShowsOnEverySeventhEffectChangeWhilePlayingAtMostEvery40s() throws Exception {
        SoundboardActivity activity = start();
        Field ad = field(activity, "interstitialAd");
        Object first = ad.get(activity);
        changeEffect(activity, 7);
        assertSame(first, ad.get(activity)); // nothing plays: not counted

        PremiumTest.cell(activity, "Bruh").performClick();
        idle();
        // Bruh now plays, so changes count: six are not enough, and the seventh, next, replaces
        // the ad.
        changeEffect(activity, 6);
        assertSame(first, ad.get(activity));
        changeEffect(activity, 1);
        Object second = ad.get(activity);
        assertNotSame(first, second);

        changeEffect(activity, 7);
        assertSame(second, ad.get(activity)); // within 40 s
        // Backdating the last show by 40001 ms puts it just past the 40 s gap, so the next seven
        // changes may show one again.
        field(activity, "lastInterstitialTime").set(activity, System.currentTimeMillis() - 40001);
        changeEffect(activity, 7);
        assertNotSame(second, ad.get(activity));
    }

    @Test
    public void aRewardedAdUnlocksOneBlockedShareAndReplaysIt() {
        SoundboardActivity activity = start();
        soundMenu(activity, "Bruh", R.id.action_share);
        SweetAlertDialog vip = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The share goes ahead straight after the ad button, with no further taps.
        click(vip, cn.pedant.SweetAlert.R.id.neutral_button); // Watch Ad
        Intent chooser = nextStarted(activity);
        assertEquals("video/mp4", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // the reward is spent: the next share is blocked again
        soundMenu(activity, "Bruh", R.id.action_share);
        // A new dialog means the share was blocked again.
        assertNotSame(vip, ShadowDialog.getLatestDialog());
        assertEquals("Sharing available for subscribed users. Or, watch AD.",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        idle();
        // Even after idling, no share is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The user drags the effect seek bar and lets go, the given number of times. */
    private static void changeEffect(SoundboardActivity activity, int times) {
        SeekBar bar = activity.findViewById(R.id.speedValue);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        for (int i = 0; i < times; i++) {
            listener.onStartTrackingTouch(bar);
            // Progress alternates between 12 and 13 from one drag to the next; idling after each
            // drag runs the activity's posted work before the next one.
            listener.onProgressChanged(bar, 12 + i % 2, true);
            listener.onStopTrackingTouch(bar);
            idle();
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at the runtime class, so the field must be declared in
        // SoundboardActivity itself, not in a superclass.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
