/*
 * Drives SettingsActivity either alone or as the main screen's result-returning child, then checks
 * preference summaries, titles and visibility and the intents or dialogs each entry leads to.
 * openSettings clicks the main menu's settings item, keeps the intent-for-result in started and
 * builds the settings activity from it. tapAndReturn then clicks an entry, expects the settings
 * screen to finish, and replays the result into the main activity the way the framework would. The
 * settings controller is shared by the helpers and is torn down by closeSettings, both before a
 * new screen opens and after each test.
 */
package fun.norletro.andanylo;

import static fun.norletro.andanylo.NotificationTest.answer;
import static fun.norletro.andanylo.NotificationTest.assertDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import cn.pedant.SweetAlert.SweetAlertDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, its entries, and the results it hands back to the main screen. */
public class SettingsTest extends AppTest {
    /**
     * The settings screen under test; null until a helper builds it, and rebuilt by each
     * openSettings or settingsAlone call.
     */
    private ActivityController<SettingsActivity> settings;
    /**
     * The request the main screen made for the open settings screen; tapAndReturn reuses its
     * intent when handing the result back.
     */
    private IntentForResult started;

    @After
    public void closeSettings() {
        // Skips a screen that was never built, or that a test or tapAndReturn already destroyed,
        // so it is not torn down a second time.
        if (settings != null && !settings.get().isDestroyed()) {
            settings.pause().stop().destroy();
        }
    }

    @Test
    public void settingsFromTheMainMenuShowTheCountsAndContributeOpensTheSuggestionDialog() {
        SoundboardActivity main = start();
        PreferenceFragmentCompat prefs = openSettings(main);
        // The settings are started for a result under a fixed request code, and the counts reach
        // them as intent extras.
        assertEquals(414, started.requestCode);
        assertEquals(9, started.intent.getIntExtra("soundsCount", 0));
        assertEquals(8, started.intent.getIntExtra("soundsCountWithImage", 0));
        // With both extras present, the version summary appends the 9 sounds and 8 gifs to the
        // version.
        assertEquals("MEME v1.80, SOUNDS: 9, GIFS: 8", prefs.findPreference("AppVersion").getSummary().toString());

        tapAndReturn(main, prefs, R.string.contributeSoundsOrImages);
        assertDialog(ShadowDialog.getLatestDialog(), "Suggest a sound", main.getString(R.string.suggestion_message));
    }

    @Test
    public void summariesAndTheRandomSectionChoice() {
        PreferenceFragmentCompat prefs = settingsAlone();
        ListPreference section = prefs.findPreference(prefs.getString(R.string.addText));
        assertEquals("Current: All sections section", section.getSummary().toString());
        assertEquals("Reduced", prefs.findPreference(prefs.getString(R.string.adsType)).getSummary().toString());
        assertEquals("Standard soundboard", prefs.findPreference(prefs.getString(R.string.tryXRapped)).getSummary().toString());
        // without counts the version line shows the version alone
        assertEquals("MEME v1.80", prefs.findPreference("AppVersion").getSummary().toString());

        section.performClick();
        idle();
        DialogFragment choice = (DialogFragment) prefs.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) choice.getDialog()).getListView().performItemClick(null, 5, 5);
        idle();
        assertEquals("Current: Games section", section.getSummary().toString());
        assertEquals("Games", PreferenceManager.getDefaultSharedPreferences(prefs.requireContext())
                .getString(prefs.getString(R.string.categories), ""));
    }

    @Test
    public void clearCacheKeepsSoundsAndGifsAndShowsTheSizeLeft() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File internal = context.getCacheDir();
        File external = context.getExternalCacheDir();
        // Six files of 40000, 0, 3000, 30000, 4000 and 2000 bytes, spread over the internal cache,
        // the external cache and a nested folder, add up to the 79000 bytes the summary shows
        // before clearing.
        File junk = file(internal, "tiles.bin", 40000);
        File emptySound = file(internal, "empty.aac", 0);
        File sound = file(external, "REC1.3gpp", 3000);
        File nestedJunk = file(new File(external, "ffmpeg"), "frame.png", 30000);
        File nestedGif = file(new File(external, "ffmpeg"), "clip.gif", 4000);
        File preview = file(external, context.getString(R.string.image_view_gif_file), 2000);

        Preference clear = settingsAlone().findPreference(context.getString(R.string.clearCache));
        assertEquals(Formatter.formatFileSize(context, 79000), clear.getSummary().toString());
        clear.performClick();
        // The empty .aac file is removed as well, so a sound extension alone does not keep a file;
        // the non-empty .3gpp, the nested .gif and the file named by image_view_gif_file stay.
        assertFalse(junk.exists() || emptySound.exists() || nestedJunk.exists());
        assertTrue(sound.exists() && nestedGif.exists() && preview.exists());
        // what is left is under 20 KB, which reads as cleared
        assertEquals(Formatter.formatFileSize(context, 0), clear.getSummary().toString());
    }

    @Test
    public void supportWritesAMailAndTheLinksOpenTheirPages() {
        PreferenceFragmentCompat prefs = settingsAlone();
        Activity activity = settings.get();
        prefs.findPreference(prefs.getString(R.string.contactSupport)).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Subject and body are each URI-encoded into the mailto string; the body opens with the
        // device manufacturer, model and OS release in brackets.
        assertEquals("mailto:support@mail.example?subject=" + Uri.encode("Meme Soundboard support. Android version: 1.80")
                + "&body=" + Uri.encode("[ " + Build.MANUFACTURER + " " + Build.MODEL + " | OS " + Build.VERSION.RELEASE + " ]\n\n"),
                mail.getDataString());

        List<String> opened = new ArrayList<>();
        // getNextStartedActivity hands intents back in start order, so each click is read right
        // after it and the expected list follows the key order.
        for (int key : new int[] {R.string.website, R.string.twitter, R.string.rateApp, R.string.privacy, R.string.userGuide}) {
            prefs.findPreference(prefs.getString(key)).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            opened.add(view.getAction() + " " + view.getDataString());
        }
        String view = Intent.ACTION_VIEW + " https://";
        assertEquals(Arrays.asList(view + "app-site.example", view + "twitter.com/example_account",
                view + "play.google.com/store/apps/details?id=com.example.app",
                view + "app-site.example/privacy_android.html", view + "app-site.example/a_user_guide.html"), opened);
    }

    @Test
    public void notificationsEntryAsksAgainAndTheRepeatedAskOpensTheAppSettings() {
        SoundboardActivity main = start();
        // The main looper is run five seconds ahead before the permission answer is given, so work
        // delayed after the start has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        answer(main, PackageManager.PERMISSION_DENIED);

        PreferenceFragmentCompat prefs = openSettings(main);
        SwitchPreferenceCompat notify = prefs.findPreference(prefs.getString(R.string.soundsNotifications));
        // With the permission denied, tapping the switch leaves it unchecked and sends the user to
        // this package's app details screen instead.
        tapAndReturn(main, prefs, R.string.soundsNotifications);
        assertFalse(notify.isChecked());
        Intent appDetails = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appDetails.getAction());
        assertEquals("package:fun.norletro.andanylo", appDetails.getDataString());

        // granted now: the entry is gone from the settings
        answer(main, PackageManager.PERMISSION_GRANTED);
        prefs = openSettings(main);
        // findPreference returns null here because the entry is removed, not just hidden as the
        // consent entry is.
        assertNull(prefs.findPreference(prefs.getString(R.string.soundsNotifications)));
    }

    @Test
    public void removeAdsStartsBillingAndForPremiumRestoresThePurchases() {
        SoundboardActivity main = start();
        PreferenceFragmentCompat prefs = openSettings(main);
        tapAndReturn(main, prefs, R.string.subscription);
        Dialog offers = ShadowDialog.getLatestDialog();
        assertDialog(offers, "Become a VIP user!", null);
        assertEquals(2, ((AlertDialog) offers).getListView().getCount());

        // Storing 1 under premiumUntil and reopening the settings switches the ads and
        // subscription entries to their premium titles, and the same tap then shows the
        // restore-purchases dialog.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong(main.getString(R.string.premiumUntil), 1L).commit();
        prefs = openSettings(main);
        assertEquals("Paid features", prefs.findPreference(prefs.getString(R.string.ads)).getTitle().toString());
        assertEquals("VIP subscription (restore purchases)",
                prefs.findPreference(prefs.getString(R.string.subscription)).getTitle().toString());
        tapAndReturn(main, prefs, R.string.subscription);
        assertEquals(main.getString(R.string.restore_purchases_message),
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }

    @Test
    public void consentEntryShowsThePrivacyFormWhereItIsRequired() {
        SoundboardActivity main = start();
        PreferenceFragmentCompat prefs = openSettings(main);
        assertFalse(prefs.findPreference(prefs.getString(R.string.consent)).isVisible());
        // Both activities are destroyed so the next start picks up the consent flag written below.
        settings.pause().stop().destroy();
        controller.pause().stop().destroy();

        // a user in a regulated region: the consent service requires privacy options
        RuntimeEnvironment.getApplication().getSharedPreferences("ump_standin_consent", Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_options_required", true).commit();
        main = start();
        prefs = openSettings(main);
        assertTrue(prefs.findPreference(prefs.getString(R.string.consent)).isVisible());
        tapAndReturn(main, prefs, R.string.consent);
        assertDialog(ShadowDialog.getLatestDialog(), "Privacy options", null);

        // a subscriber is not offered the entry
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong(main.getString(R.string.premiumUntil), 1L).commit();
        prefs = openSettings(main);
        assertFalse(prefs.findPreference(prefs.getString(R.string.consent)).isVisible());
    }

    /** The user picks Settings in the main menu; the host starts the settings screen over the main one. */
    private PreferenceFragmentCompat openSettings(SoundboardActivity main) {
        // Any earlier settings screen is destroyed first, so settings only ever refers to one live
        // screen.
        closeSettings();
        shadowOf(main).clickMenuItem(R.id.action_config);
        // Kept in started so the result can later be delivered under the same request intent.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The main screen is paused and stopped as it would be while the settings cover it;
        // tapAndReturn restarts and resumes it.
        controller.pause().stop();
        // Built from the started intent so the extras the main screen put there reach the
        // settings.
        settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
        return fragment();
    }

    /** Taps the entry; the settings screen finishes, and the host hands its result to the main screen. */
    private void tapAndReturn(SoundboardActivity main, PreferenceFragmentCompat prefs, int key) {
        prefs.findPreference(prefs.getString(key)).performClick();
        SettingsActivity activity = settings.get();
        // Every entry this helper is used with must finish the settings screen, or no result would
        // be handed back.
        assertTrue(activity.isFinishing());
        // The main screen is restarted, given the result, then resumed, the order the framework
        // follows when returning to a caller.
        controller.restart();
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.resume();
        // Destroyed here, so closeSettings later finds it destroyed and leaves it.
        settings.pause().stop().destroy();
        // Runs the work the result posted before the caller asserts on dialogs.
        idle();
    }

    private PreferenceFragmentCompat settingsAlone() {
        // Started with a bare intent, without the count extras, which is why the version summary
        // shows the version alone.
        settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup();
        return fragment();
    }

    private PreferenceFragmentCompat fragment() {
        // Idles first so the fragment transaction has committed and the fragment can be found in
        // the settings container.
        idle();
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Creates the folder if needed and writes size zero bytes, so a size of 0 leaves an empty
     * file.
     */
    private static File file(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
