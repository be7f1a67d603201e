/*
 * Settings screen: the activity lays out edge to edge, hosts a preference fragment, and keeps the
 * sound counts from its launch intent in static fields that the fragment later shows in the
 * version summary. The fragment wires each preference to an action. These actions open a web page,
 * compose a support email, measure and clear the cache, or finish the activity with a RESULT_OK
 * intent whose boolean extra names the requested action. Summaries come from default shared
 * preferences. Several rows are shown, hidden, retitled or removed depending on stored flags such
 * as a subscription timestamp and consent. Most failures are caught and either ignored or logged.
 */
package fun.norletro.andanylo;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.Objects;

import androidx.core.graphics.Insets;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Static so the fragment, a static nested class with no reference to this activity, can read
     * the counts; onCreate overwrites both on every launch, with 0 when the extra is absent.
     */
    private static int soundsCount = 0;
    private static int soundsCountWithImage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets content draw behind the status and navigation bars; the insets listener below adds
        // matching padding so controls are not covered.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        View rootView = findViewById(R.id.settings);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Pad the view so its content stays clear of the system bars.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Places the preference fragment in the same container that receives the inset padding.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Reads the counts passed by the launching screen; getIntExtra gives 0 for a missing key,
        // and a 0 count is left out of the version summary.
        try {
            Intent in = getIntent();
            soundsCount = in.getIntExtra("soundsCount", 0);
            soundsCountWithImage = in.getIntExtra("soundsCountWithImage", 0);
        } catch(Exception e) {

        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

        /**
         * Default shared preferences, assigned at the start of onCreatePreferences and read there
         * for the stored flags.
         */
        SharedPreferences sharedPreferences;
        /**
         * Registers this fragment as the change listener, then runs onPreferenceChange once with
         * the stored string, or an empty string when nothing is saved, so the summary shows the
         * current value before any edit.
         */
        private void bindSummary(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }

        /**
         * Deletes cache files from the internal and external cache dirs by the rules in
         * deleteCacheFiles, then logs the .3gpp, .aac and .gif files left in the external cache;
         * any exception silently stops the remaining steps.
         */
        private void clearCache() {
            try {
                deleteCacheFiles(requireContext().getCacheDir());
                deleteCacheFiles(requireContext().getExternalCacheDir());
                logUserFiles(requireContext().getExternalCacheDir());
            } catch (Exception e) {
                // Ignore
            }
        }

        /**
         * If the external cache dir is null, requireNonNull throws and the catch swallows it, so
         * the internal total already added is returned; for example 30000 bytes internal with no
         * external dir gives 30000.
         */
        private long getCacheSize() {
            long cacheSize = 0;
            try {
                File cacheDir = Objects.requireNonNull(requireContext().getCacheDir());
                cacheSize = getFolderSize(cacheDir);
                File externalCacheDir = Objects.requireNonNull(requireContext().getExternalCacheDir());
                cacheSize += getFolderSize(externalCacheDir);
            }
            catch (Exception e)
            {

            }
            return cacheSize;
        }

        /**
         * Opens the URL in whatever app handles ACTION_VIEW; if none can, the exception is
         * swallowed and the click does nothing.
         */
        public static void openUrl(Context context, String url) {

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(intent);
            } catch(Exception e)
            {

            }
        }

        /**
         * Totals under 20480 bytes are shown as zero, so a 15000-byte cache reads as empty while a
         * 25000-byte cache is shown as measured.
         */
        private void updateCacheSummary(Preference clearCache) {
            long cacheSize = getCacheSize();
            if(cacheSize < 20480)
            {
                cacheSize = 0;
            }
            clearCache.setSummary(Formatter.formatFileSize(getContext(), cacheSize));
        }

        /**
         * Builds a mailto URI whose subject carries the app version name and whose body carries
         * manufacturer, model and OS release, each part URI-encoded; ACTION_SENDTO with a mailto
         * URI targets only apps that handle that scheme.
         */
        public static void sendSupportEmail(Context context) {
            String version = null;
            String deviceInfo = null;

            try {
                PackageInfo pkgInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),0);
                version = pkgInfo.versionName;

                // Set only after the package lookup succeeds, so a failed lookup leaves both the
                // version and the device info unset.
                deviceInfo = "[ " + Build.MANUFACTURER + " " + Build.MODEL + " | OS " + Build.VERSION.RELEASE + " ]\n\n";

            } catch (PackageManager.NameNotFoundException ignored) {
            }

            String mailto = "mailto:" + "support@mail.example" +
                    "?subject=" + Uri.encode("Meme Soundboard support. Android version: " + version) +
                    "&body=" + Uri.encode(deviceInfo);

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(mailto));

            try {
                context.startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                // no mail app available
            }
        }

        /**
         * Walks the directory tree recursively and writes a warning log entry with the absolute
         * path and byte length of each .3gpp, .aac or .gif file; nothing on disk changes.
         */
        public void logUserFiles(File dir) {
            if (dir != null && dir.exists()) {
                File[] files = dir.listFiles();
                for (File file : files) {
                    if (file != null && file.isDirectory()) {
                        logUserFiles(file);
                    } else if(file != null && file.isFile() ) {
                        if(file.getName().endsWith(".3gpp") || file.getName().endsWith(".aac") || file.getName().endsWith(".gif")){
                            AppLogger.warn("XXXUSERFILEXXX ", file.getAbsolutePath() + " / " + file.length());
                        }
                    }
                }
            }
        }


        /**
         * Recursively removes files but never directories. Empty files are deleted regardless of
         * name. Non-empty files stay if their name equals the image_view_gif_file string or ends
         * in .3gpp, .aac or .gif. So a 0-byte clip.aac is deleted, a 500-byte clip.aac is kept,
         * and a 500-byte data.tmp is deleted.
         */
        public void deleteCacheFiles(File dir) {
            if (dir != null && dir.exists()) {
                File[] files = dir.listFiles();
                for (File file : files) {
                    if (file != null && file.isDirectory()) {
                        deleteCacheFiles(file);
                    } else if(file != null && file.isFile() ) {

                        if (file.length() == 0) {
                            //delete empty files
                            file.delete();
                        } else {
                            if (file.getName().equals(requireContext().getResources().getString(R.string.image_view_gif_file)) || file.getName().endsWith(".3gpp") ||  file.getName().endsWith(".aac") ||  file.getName().endsWith(".gif")) {
                                // do not delete our sound files and gif attachments!
                            } else {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns to the caller with RESULT_OK and an intent holding one true boolean extra keyed
         * by from, so the receiver can tell which row was tapped by which key is present;
         * failures, such as getActivity() returning null when detached, are ignored.
         */
        public void finishWithResult(Context context, String from) {
            try {
                Intent in=new Intent();
                in.putExtra(from, true);
                getActivity().setResult(Activity.RESULT_OK, in);
                getActivity().finish();
            }
            catch(Exception e)
            {

            }
        }

        /**
         * Adds file lengths recursively through subdirectories; a null dir gives 0.
         */
        public long getFolderSize(File dir) {
            long size = 0;
            if (dir != null) {
                File[] files = dir.listFiles();
                for (File file : files) {
                    if (file != null && file.isDirectory()) {
                        size += getFolderSize(file);
                    } else if(file != null && file.isFile()) {
                        size += file.length();
                    }
                }
            }
            return size;
        }

        /**
         * A ListPreference with a matching value shows "Current: <entry> section"; if no entry
         * matches, its summary is left unchanged. Any other preference shows the raw string.
         * Returning true lets the new value be saved.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0) {
                    preference.setSummary("Current: " + listPreference.getEntries()[prefIndex] + " section");
                }
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The keys looked up below come from string resources and must match keys in this XML
            // for findPreference to return the rows.
            addPreferencesFromResource(R.xml.root_preferences);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Preference addText = findPreference(getString(R.string.addText));
            bindSummary(addText); // Initialize summary

            // Each link row below handles its own click and returns true to mark the click as
            // consumed.
            Preference contactSupport = findPreference(getString(R.string.contactSupport));
            contactSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.sendSupportEmail(getActivity());
                    return true;
                }
            });

            Preference website = findPreference(getString(R.string.website));
            website.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.openUrl(getActivity(), "https://app-site.example");
                    return true;
                }
            });

            Preference twitter = findPreference(getString(R.string.twitter));
            twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.openUrl(getActivity(), "https://twitter.com/example_account");
                    return true;
                }
            });

            Preference rateApp = findPreference(getString(R.string.rateApp));
            rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.openUrl(getActivity(), "https://play.google.com/store/apps/details?id=com.example.app");
                    return true;
                }
            });

            Preference privacy = findPreference(getString(R.string.privacy));
            privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.openUrl(getActivity(), "https://app-site.example/privacy_android.html");
                    return true;
                }
            });


            Preference userGuide = findPreference(getString(R.string.userGuide));
            userGuide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.openUrl(getActivity(), "https://app-site.example/a_user_guide.html");
                    return true;
                }
            });

            // Rows that need work done by the calling screen finish this activity with a result
            // instead of acting here.
            Preference contributeSoundsOrImages = findPreference(getString(R.string.contributeSoundsOrImages));
            contributeSoundsOrImages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    finishWithResult(getActivity(), "fun.norletro.andanylo.SUGGESTION_FROM_SETTINGS");
                    return true;
                }
            });

            Preference adsType = findPreference(getString(R.string.adsType));
            // Shows Full when the stored adsType flag is true, and Reduced when it is false or
            // absent.
            adsType.setSummary(sharedPreferences.getBoolean(getContext().getResources().getString(R.string.adsType), false) ? "Full" : "Reduced");

            Preference tryXRapped = findPreference(getString(R.string.tryXRapped));
            sharedPreferences.getBoolean(getContext().getResources().getString(R.string.tryXRapped), false);
            // The summary is a fixed string resource and does not depend on the stored tryXRapped
            // flag.
            tryXRapped.setSummary(getContext().getResources().getString(R.string.useSoundboardStandard));

            Preference clearCache = findPreference(getString(R.string.clearCache));
            // Measured once on creation and again after each clear, so the summary reflects what
            // deleteCacheFiles left behind.
            updateCacheSummary(clearCache);
            clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    clearCache();
                    updateCacheSummary(preference);
                    return true;
                }
            });

            SwitchPreferenceCompat soundsNotifications = findPreference(getString(R.string.soundsNotifications));
            // When this stored flag is true, the switch row is removed; when it is false, tapping
            // the switch unchecks it and finishes with the notifications result.
            boolean soundsNotificationsFlag = sharedPreferences.getBoolean(getContext().getResources().getString(R.string.soundsNotifications), false);

            // Everything in this block after the first exception is skipped and the error is only
            // logged; for example, a failed package lookup leaves the version summary unset and
            // the notifications switch without its click handler.
            try {
                PreferenceCategory versionCategory = findPreference("AppVersion");
                // Counts appear only when positive: version 3.2 with 40 sounds and 0 gifs gives
                // "MEME v3.2, SOUNDS: 40".
                String versionName = "MEME v" + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                if (soundsCount > 0) {
                    versionName += ", SOUNDS: " + soundsCount;
                }
                if (soundsCountWithImage > 0) {
                    versionName += ", GIFS: " + soundsCountWithImage;
                }
                versionCategory.setSummary(versionName);
                // The category header shows only the version text, as its summary.
                versionCategory.setTitle("");
                if (soundsNotificationsFlag) {
                    // Removes the switch only if it is a direct child of the AppVersion category.
                    versionCategory.removePreference(soundsNotifications);
                } else {
                    soundsNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            // Turns the switch back off before handing the request to the calling
                            // screen, so the toggle is not left on here.
                            soundsNotifications.setChecked(false);
                            finishWithResult(getActivity(), "fun.norletro.andanylo.NOTIFICATIONS_FROM_SETTINGS");
                            return true;
                        }
                    });
                }
            } catch (Exception e) {
                AppLogger.error("Error", "Some error: " + e.getMessage());

            }

            Preference subscription = findPreference(getString(R.string.subscription));
            // Any nonzero long stored under tryXRappedTill counts as subscribed; a missing key
            // gives 0, which means not subscribed.
            boolean isSubscribed = sharedPreferences.getLong(getContext().getResources().getString(R.string.tryXRappedTill), 0L) != 0;

            Preference consent = findPreference(getString(R.string.consent));
            boolean consentGiven = sharedPreferences.getBoolean(getContext().getResources().getString(R.string.consentGiven), false);
            // The consent row is shown only when consent is recorded and the user is not
            // subscribed; a subscriber with recorded consent still has it hidden.
            if (!consentGiven || isSubscribed) {
                consentGiven = false;
            }

            try {
                // Subscribed users see the category and the subscription row retitled; the click
                // handler is attached in both cases.
                PreferenceCategory adsBuyCategory = findPreference(getResources().getString(R.string.ads));
                if (isSubscribed) {
                    adsBuyCategory.setTitle(getResources().getString(R.string.paidFeatures));
                    subscription.setTitle(getResources().getString(R.string.buyRemoveAds));
                }
                subscription.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        finishWithResult(getActivity(), "fun.norletro.andanylo.REMOVEADS_FROM_SETTINGS");
                        return true;
                    }
                });

                // A hidden consent row gets no click listener.
                consent.setVisible(consentGiven);
                if (consentGiven) {
                    consent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            finishWithResult(getActivity(), "fun.norletro.andanylo.CONSENTPRIVACY_FROM_SETTINGS");
                            return true;
                        }
                    });

                }
            } catch (Exception e) {
                AppLogger.error("Error", "Some error: " + e.getMessage());
            }
        }

    }
}
