/*
 * The main screen of a meme soundboard: it shows a sectioned sound grid loaded from the sound
 * database through a loader. A panel of playback controls (speed, pitch, distortion, reverb,
 * reverse) drives one static sound player, and popups handle sorting, play mode, search, import
 * and recording. A community list fetched from a server is merged into the repository, and the
 * missing audio files and previews are then downloaded. Sounds can be exported as mp3 or as an mp4
 * built with FFmpeg, for sharing, download or ringtone use; sharing, download and video export
 * need a Play Billing subscription or a reward from a rewarded ad. Static fields such as the
 * player, the controls list, the search query and the progress dialog outlive one instance, which
 * matters because a purchase restarts the screen. onCreate must run first: it creates the
 * preferences, repository, adapter, player and views that most other methods here depend on.
 */
package fun.norletro.andanylo;

import cn.pedant.SweetAlert.SweetAlertDialog;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.collect.ImmutableList;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gowtham.library.utils.CompressOption;
import com.gowtham.library.utils.TrimType;
import com.gowtham.library.utils.TrimVideo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SoundboardActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, OnUserEarnedRewardListener {
    final static String logTag = SoundboardActivity.class.getSimpleName();
    /**
     * Static, so the query survives a restart of the screen; the loader built in onCreateLoader
     * searches the database with it, and toggleSearch clears it.
     */
    private static String searchQuery = "";
    /**
     * Static UI flags shared across instances: searchActive mirrors the search panel's visibility,
     * optionsPanelShown the speed panel's, pitchLinked whether user speed changes drag pitch along
     * (also saved to preferences), and reverseEnabled whether reverse playback is on.
     */
    private static boolean searchActive, optionsPanelShown = true, pitchLinked, reverseEnabled;
    /**
     * Seek-bar position of the selected control, in tenths (10 means 1.0x); selectControl writes
     * it back into the state of the control being left before switching.
     */
    private static int controlValue = 10;
    /**
     * Which control the seek bar drives; applyControlValue also uses it to decide which effect a
     * value goes to, which is why resetControls changes it temporarily and restores it afterwards.
     */
    private static ControlType currentControl = ControlType.CONTROL_CURRENT_SPEED;
    /**
     * Shared spinner for the FFmpeg jobs; it is created at the end of onCreate, so a conversion
     * must not start before that.
     */
    private static ProgressDialog progressDialog;
    /**
     * Player shared statically by every instance; each onCreate replaces it, and saveSoundData
     * reads a sound's audio bytes through it.
     */
    private static SoundPlayer soundPlayer;
    /**
     * The player this instance created; onDestroy compares it with the static one so that only its
     * own player is released.
     */
    private SoundPlayer createdPlayer;
    private static VideoDispatcher playbackController;
    /**
     * Four ControlState entries added in ControlType order, so controls.get(type.ordinal()) finds
     * a control's state; applyControlValue, selectControl and resetControls all rely on that
     * order.
     */
    private static final ArrayList controls = new ArrayList();
    /**
     * Offer index picked in the subscription dialog; set back to 0 each time the dialog is built.
     */
    private static int checkedSubscriptionIndex = -1;
    /**
     * Time of the last billing check; being static, the 160-second throttle in checkSubscription
     * also holds across a restart of the screen.
     */
    private static long lastSubscriptionCheck = 0;
    /**
     * Product details kept from the last product query; launchPurchaseFlow reads the chosen
     * offer's token from them.
     */
    private static ProductDetails subscriptionDetails = null;
    /**
     * Makes initAds run at most once per instance, although both requestConsent and its consent
     * callback may call it.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    BillingClient billingClient;
    /**
     * Map from sound title to a community page address, parsed from a raw JSON resource by
     * loadCommunityLinks; while it is null no link entry appears in a sound's menu.
     */
    Map linkMap = null;
    /**
     * Receives the trimmer's output: an .aac result is copied into the external cache under a new
     * IMP name and added directly, while any other file goes through convertVideoToAudio.
     */
    ActivityResultLauncher<Intent> trimLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri resultUri;
                    Intent data = result.getData();
                    resultUri = Uri.parse(TrimVideo.getTrimmedPath(data));
                    AppLogger.info(logTag, "Trimmed path:: " + resultUri);
                    // A missing or empty trimmed file has length 0, so the import is reported as
                    // failed instead of being converted.
                    if ((new File(resultUri.toString())).length() <= 0) {
                        AppLogger.warn(logTag, "Length is 0 for " + resultUri.toString() + ". Exit");
                        SoundboardActivity.this.showImportError();
                    } else {
                        // The name is IMP plus the current time formatted as yyMMddHHmmss; it
                        // names both the copy or conversion output and the new sound.
                        String outputName = "IMP" + new SimpleDateFormat("yyMMddHHmmss").format(System.currentTimeMillis());
                        final String outputAudio = getExternalCacheDir() + File.separator + outputName;
                        if (resultUri.toString().endsWith(".aac")) {
                            String inputFile = resultUri.toString();
                            String aacFile = outputAudio + ".aac";
                            // The copy is skipped when the trimmer already wrote to the target
                            // path.
                            if (!aacFile.equals(inputFile)) {
                                File source = new File(inputFile);
                                try (InputStream inStrm = new FileInputStream(source);
                                     OutputStream output = new FileOutputStream(aacFile)) {
                                    SoundboardActivity.copyStream(inStrm, output);
                                    // deleteOnExit only schedules removal for when the process
                                    // ends, so the source file stays on disk until then.
                                    source.deleteOnExit();
                                } catch (Exception e) {
                                    AppLogger.error(logTag, "Copy file exception: " + e.getMessage());
                                }
                            }
                            if (addSoundFromFile(outputName, System.currentTimeMillis(), ".aac")) {
                                AppLogger.info(logTag, "New file added");
                            }
                        } else {
                            // The format gif starts a two-step conversion: first a preview, then,
                            // from its success callback, the audio track.
                            SoundboardActivity.this.convertVideoToAudio(resultUri.toString(), outputAudio, outputName, "gif");
                        }
                        long fileSize = (new File(outputAudio + ".aac")).length();
                        AppLogger.info(logTag, "Video size:: " + (fileSize / 1024));
                    }
                } else {
                    AppLogger.info(logTag, "videoTrimResultLauncher data is null");
                }
            });
    /**
     * Shared by recordVideo and pickVideo: a returned content URI goes to compressAndTrim, which
     * opens the trimmer, whose result comes back through trimLauncher.
     */
    ActivityResultLauncher<Intent> videoCaptureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    if (data.getData() != null) {
                        compressAndTrim(String.valueOf(data.getData()));
                    } else {
                        Toast.makeText(SoundboardActivity.this, "video uri is null", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AppLogger.error(logTag, "takeVideoResultLauncher data is null");
                }
            });
    /**
     * Stores the user's answer in the notifications_allowed preference, which
     * askNotificationPermission reads on later asks.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    AppLogger.info(logTag, "FCM notifications are enabled.");
                    setNotificationsEnabled(true);
                } else {
                    AppLogger.info(logTag, "FCM notifications are disabled.");
                    setNotificationsEnabled(false);
                }
            });
    private boolean reservedFlag = false;
    private boolean allSoundsTab = false;
    private ShakeDetector shakeDetector;
    private Button reverseButton, linkButton, resetButton;
    private Button searchToggleButton;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * Rewards earned from rewarded ads and not yet spent; onUserEarnedReward adds one, and each
     * onSoundMenuAction call made while the count is positive spends one.
     */
    private int rewardCount = 0;
    /**
     * One-entry map from the menu item to the sound the user tried to share or download without
     * premium; it is replayed when a rewarded ad is dismissed after earning a reward.
     */
    private HashMap pendingMenuActions = null;
    private TextView speedLabel, clearLabel, sortLabel, playModeLabel, reverseLabel;
    private SeekBar speedSeekBar;
    private RecyclerView soundsRecyclerView;
    private StickyHeaderGridLayoutManager layoutManager;
    private MenuItem statusMenuItem, premiumMenuItem;
    private SharedPreferences preferences;
    private SoundDatabase memeRepository;
    private MemeApi communityApi;
    /**
     * Section headers from the adapter, in display order; indexes into this list serve as the
     * section menu ids and match the sticky-header indexes.
     */
    private List sectionHeaders;
    private View rootView;
    /**
     * Cleared by the first community merge that adds a sound.
     */
    private boolean firstSync = false;
    /**
     * Timestamp of the last community list that was applied; a list carrying the same timestamp is
     * skipped.
     */
    private long lastTimestamp = 0;
    private long maxCommunityTimestamp = -1;
    private Toolbar toolbar;
    private DownloadManager memeDownloader;
    private EventBus eventBus;
    private SoundGridAdapter soundAdapter;
    /**
     * Lets checkForUpdate show its dialog at most once per instance.
     */
    private boolean versionCheckPending = true;
    private SearchView searchView;
    private CounterStore counterStore;
    private DebugOverlay debugOverlay;
    private short reservedShort = (short) 0;
    /**
     * Time the last interstitial was shown; showInterstitial demands 40 seconds since then, and a
     * reset sets it to 0.
     */
    private long lastInterstitialTime = 0;
    /**
     * Counts effect changes and reverse toggles made while sounds play; the seventh offers an
     * interstitial and restarts the count.
     */
    private short tooFastCounter = 0;
    /**
     * Limits the storage permission toast to two showings per instance.
     */
    private int storagePermissionAsks = 0;
    /**
     * Direct notification requests made by this instance; once it passes 1 and no grant has been
     * stored, the app settings screen opens.
     */
    private int notificationAskCount = 0;
    private ConsentInformation consentInformation;
    private FirebaseAuth firebaseAuth;

    /**
     * Refreshes the sound's grid cell 200 ms later, on the UI thread, through the adapter; a
     * negative section plus offset means the sound has no place in the grid, and nothing is
     * scheduled. Errors from a stale position are ignored.
     */
    private void scrollToSound(SoundItem newItem) {
        if (newItem != null) {
            if (newItem.section + newItem.sectionOffset >= 0) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    soundAdapter.notifySectionItemChanged(newItem.section, newItem.sectionOffset);
                                } catch (Exception ex) {

                                }
                            }
                        });
                    }
                }, 200);
            }
        }
    }

    /**
     * Turns a billing period such as P1M into "1 Month" and P3W into "3 Weeks". Only the single
     * character after P is read as the count, so P12M has '2' where the unit should be, matches no
     * unit and is returned unchanged; so are strings shorter than three characters or not starting
     * with P.
     */
    private String formatSubscriptionPeriod(String period) {
        try {
            // Parse an ISO 8601 period such as "P1M"
            if (period.length() < 3 || period.charAt(0) != 'P') {
                return period;
            }

            String unit = "", value = period.substring(1, 2);
            switch (period.charAt(2)) {
                case 'D':
                    unit = "Day";
                    break;
                case 'W':
                    unit = "Week";
                    break;
                case 'M':
                    unit = "Month";
                    break;
                case 'Y':
                    unit = "Year";
                    break;
            }
            if (!unit.isEmpty()) {
                String displayName = value + " " + unit;
                if (value.charAt(0) != '1') { // plural unless the value starts with 1
                    displayName += "s";
                }
                return displayName;
            }
        } catch (Exception e) {
            // ignore
        }
        return period;
    }

    /**
     * Makes a shareable URI for the file and then either shows the downloaded dialog or opens a
     * share chooser. Mp3 files are exposed through this app's FileProvider; anything else is
     * registered in the device's video media store. Returns false on a copy error or an escaping
     * IllegalArgumentException or NullPointerException; other errors in the media store branch are
     * logged and the method goes on with the URI it has.
     */
    private boolean shareSound(File inFile, String type, String name, boolean share) {
        try {
            Uri imageUri = null;
            // Callers pass either audio/mp3 or video/mp4.
            if ("audio/mp3".equals(type)) {
                imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", inFile);
            } else {
                ContentResolver resolver = getContentResolver();
                try {

                    AppLogger.info("first log", "Loading file " + inFile.getAbsolutePath());

                    Uri videosCollection;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        videosCollection = MediaStore.Video.Media
                                .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    } else {
                        videosCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                    AppLogger.info("second log", "videosUri = " + String.valueOf(videosCollection));

                    ContentValues newVideoDetails = new ContentValues();
                    // The extension is the last three characters of the MIME type: video/mp4 gives
                    // name.mp4.
                    newVideoDetails.put(MediaStore.Video.Media.DISPLAY_NAME,
                            name + "." + type.substring(type.length() - 3));
                    newVideoDetails.put(MediaStore.Video.Media.TITLE,
                            name + "." + type.substring(type.length() - 3));
                    newVideoDetails.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    newVideoDetails.put(MediaStore.Video.Media.ARTIST, getString(R.string.default_notification_channel_id));
                    // On Android 10 and later the row is inserted first and the file's bytes are
                    // then streamed into it through the resolver.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        imageUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newVideoDetails);
                        try (OutputStream fos = resolver.openOutputStream(imageUri)) {
                            InputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
                            try {
                                copyStream(inStream, fos);
                                inStream.close();
                                fos.close();
                            } catch (IOException e) {
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Older versions point the row at the existing file path through the DATA
                        // column, after deleting any earlier row for that path.
                        try {
                            newVideoDetails.put(MediaStore.Video.Media.DATA, inFile.getAbsolutePath());
                            Uri audioCollection = MediaStore.Audio.Media.getContentUriForPath(inFile.getAbsolutePath());
                            // Delete item in MediaStore if exist
                            resolver.delete(audioCollection, MediaStore.Audio.Media.DATA + "=?", new String[] {inFile.getAbsolutePath()});
                            imageUri = resolver.insert(audioCollection, newVideoDetails);
                            // Insert item in MediaStore
                            resolver.insert(Objects.requireNonNull(MediaStore.Audio.Media.getContentUriForPath(inFile.getAbsolutePath())), newVideoDetails);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // share false means a download: only a confirmation dialog appears, posted to the UI
            // thread because FFmpeg callbacks also reach this method.
            if (!share) {
                runOnUiThread(this::showDownloadedDialog);
            } else {
                Intent chooserIntent = new Intent(Intent.ACTION_SEND);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, name + " - title");
                chooserIntent.putExtra(Intent.EXTRA_SUBJECT, name + " - meme");
                chooserIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                chooserIntent.setType(type);
                // The ClipData carries the same URI, so the read-grant flag set below also covers
                // it.
                ClipData clipData = new ClipData(("Meme - " + name + "." + type.substring(type.length() - 3)), new String[] {type}, new ClipData.Item(imageUri));
                chooserIntent.setClipData(clipData);
                chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String title = getResources().getString(R.string.share_title);
                Intent newChooserIntent = Intent.createChooser(chooserIntent, title);
                // Every app that can handle the chooser gets read and write access to the URI in
                // advance, since the receiving app is only picked inside the chooser.
                List resInfoList = getPackageManager().queryIntentActivities(newChooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : (List<ResolveInfo>) resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(newChooserIntent);
            }
            return true;
        } catch (IllegalArgumentException|NullPointerException e) {
            AppLogger.error(logTag, "Failed to share sound: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens the recorder with a 60-second limit for premium users and 15 seconds otherwise; its
     * result comes back to onActivityResult under request code 314.
     */
    private void startRecorder() {
        Intent intent = new Intent(this, RecorderActivity.class);
        // Pass the duration limit to RecorderActivity
        intent.putExtra("fun.norletro.andanylo.RecorderActivity.durationLimit", isPremium() ? 60L : 15L);
        startActivityForResult(intent, 314);
    }

    /**
     * Adds the file to the database through the adapter and returns that result at once, while the
     * UI follow-up runs on the UI thread. On success it forces an interstitial (reset true skips
     * the 40-second spacing), shows a toast and looks for the section whose title matches the "my"
     * label, ignoring case; if found, it reloads the list and scrolls to that header. If no such
     * section exists yet, no reload happens here.
     */
    private boolean addSoundFromFile(String name, long timestamp, String format) {
        final boolean res = soundAdapter.addRecordedSound(name, timestamp, format);
        SoundboardActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                if (res) {
                    showInterstitial(true);
                    SoundboardActivity.this.showToast("[" + getResources().getString(R.string.nav_my) + "] + " + name);
                    int index = 0;
                    boolean found = false;
                    for (int i = 0; i < sectionHeaders.size(); i++) {
                        if (((SoundGridAdapter.SectionHeader) sectionHeaders.get(i)).getTitle().equalsIgnoreCase(getResources().getString(R.string.nav_my))) {
                            index = i;
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        reloadSounds();
                        try {
                            SoundboardActivity.this.soundsRecyclerView.scrollToPosition(soundAdapter.getSectionHeaderPosition(index));
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    SoundboardActivity.this.showToast("ERROR adding sound: " + name);
                }
            }
        });
        return res;
    }

    /**
     * Opens the privacy options form of the consent SDK; load or show errors are ignored and the
     * result is always true.
     */
    private boolean showConsentForm() {
        UserMessagingPlatform.showPrivacyOptionsForm(this, loadAndShowError -> {
        });
        return true;
    }

    /**
     * Replaces this screen with a fresh instance after 3 seconds, so onCreate rebuilds ads, panels
     * and menus from the stored premium state.
     */
    final void restartActivity() {
        // Restart application
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Intent restart = new Intent(SoundboardActivity.this, SoundboardActivity.class);
                        SoundboardActivity.this.finish();
                        SoundboardActivity.this.startActivity(restart);
                    }
                }, 3000);
            }
        });
    }

    /**
     * Reads the current notification state (the runtime permission on Android 13 and later, the
     * app's notification setting before that) and stores it. When notifications are off, it shows
     * an explanation dialog with request code 10 if the system asks for a rationale, or else
     * launches the permission request. The launcher's answer arrives later, so the preference read
     * right after launching still holds the previous answer.
     */
    private void askNotificationPermission() {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                enabled = true;
            }
        } else {
            enabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        }
        try {
            if (enabled) {
                AppLogger.info(logTag, "askNotificationPermission(): FCM notifications are enabled.");
                setNotificationsEnabled(true);
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // This branch is reached after an earlier denial; the time of this ask is saved to
                // preferences.
                AppLogger.info(logTag, "askNotificationPermission(): FCM Ask1.");
                setNotificationsEnabled(false);
                showPermissionDialog("Please allow notifications",
                        getResources().getString(R.string.notifications_channel_description),
                        android.Manifest.permission.POST_NOTIFICATIONS, 10);
                saveNotificationAskTime(System.currentTimeMillis());
            } else {
                // Directly ask for the permission
                AppLogger.info(logTag, "askNotificationPermission(): FCM Ask2.");
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                boolean wasDenied = preferences.getBoolean(getResources().getString(R.string.notifications_allowed), false);
                // For example, the first direct ask in an instance sets the count to 1 and only
                // launches; a second one, with the preference still false, also opens the app
                // settings screen and sets the count back to 0.
                notificationAskCount++;
                // Repeated asks without a grant lead to the app settings screen
                if (!wasDenied && notificationAskCount > 1) {
                    notificationAskCount = 0;
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }

            }
        } catch (Exception ex) {
            AppLogger.error(logTag, "askNotificationPermission() error: " + ex.getMessage());

        }
    }

    /**
     * An empty name clears the custom display name, which is how the rename dialog restores the
     * original; the cell is refreshed and the changed item written back to the repository.
     */
    private void renameSound(SoundItem meme, String newName) {
        meme.setDisplayName(newName);
        scrollToSound(meme);
        memeRepository.replaceSound(meme);
    }

    /**
     * Stores the community sync state in the API object and rebuilds the options menu, where
     * onCreateOptionsMenu picks the sync icon: animated icons for 2 and 4, the download icon for
     * 3, the plain cloud for anything else.
     */
    private void setUpdateState(int state) {
        communityApi.setState(state);
        invalidateOptionsMenu();
    }

    /**
     * Results return to onRequestPermissionsResult: code 0 for the recording permissions, 10 for
     * notifications.
     */
    private void requestPermission(String permission, int permCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, permCode);
    }

    /**
     * Maps seek-bar positions 2..24 onto 0..1: position 2 gives 0, 13 gives 0.5, 24 gives 1.0.
     */
    private void applyReverbLevel(int value) {
        if (soundPlayer != null) {
            final float delta = (float) (value - 2);
            soundPlayer.setReverbLevel(delta / 22F);
        }
    }

    /**
     * Does nothing for premium users; otherwise loads the banner, the interstitial and the
     * rewarded ad. initAds calls it right after starting the ads SDK.
     */
    final void loadAds() {
        if (!isPremium()) {
            loadBanner();
            loadInterstitial();
            loadRewardedAd();
        }
    }

    /**
     * The reset button and reverse label look active when any control differs from its default or
     * reverse is on; for example speed at 15 with default 10 leads to updateTitleColors(true).
     */
    private void updateResetButton() {
        boolean unchanged = true;
        Iterator it = controls.iterator();
        while (it.hasNext()) {
            ControlState control = (ControlState) it.next();
            if (control.currentValue != control.defaultValue) {
                unchanged = false;
                break;
            }
        }
        updateTitleColors(!(unchanged && !reverseEnabled));
    }
    /**
     * Counts a tweak only while at least one sound is playing; the seventh counted call resets the
     * counter and asks for an interstitial, which still depends on showInterstitial's 40-second
     * spacing and on an ad being loaded.
     */
    private void countPlayAndShowAd() {
        if (soundPlayer != null && soundPlayer.getPlayingCount() > 0) {
            tooFastCounter++;
            if (tooFastCounter >= 7) {
                tooFastCounter = 0;
                showInterstitial(false);
            } else {
                AppLogger.info("DA", "no counter threshold (" + tooFastCounter + " != 7)");
            }
        } else {
            AppLogger.info("DA", "no playing sounds, skip.");
        }
    }

    /**
     * Runs FFmpeg asynchronously in two passes chained through the success callback. With format
     * gif it writes a 10 fps preview cropped to a square of the input height and scaled to 200 px
     * wide, named like the audio output with .gif. On success it calls itself with aac, which
     * drops the video stream and writes an AAC file, then adds the sound, deletes the input file
     * and hides the spinner. A failure in either pass hides the spinner and shows a toast with the
     * return code.
     */
    private void convertVideoToAudio(String originalFile, final String audioFile, final String fileName, String audioFormat) {
        progressDialog.show();

        String extractCommand = "";
        if (audioFormat.equals("gif")) {
            extractCommand = "-i " + originalFile + " -filter_complex '[0:v] fps=10,crop=out_w=in_h,scale=200:-1' " + audioFile + "." + audioFormat;
        } else {
            extractCommand = "-i " + originalFile + " -vn -y  -acodec aac " + " " + audioFile + "." + audioFormat;
        }
        // The callback runs on an FFmpegKit worker thread, which is why the toast is posted to the
        // UI thread.
        FFmpegKit.executeAsync(extractCommand, session -> {
            ReturnCode returnCode = session.getReturnCode();
            if (ReturnCode.isSuccess(returnCode)) {
                if (audioFormat.equals("gif")) {
                    // Preview is ready, now extract the audio track
                    convertVideoToAudio(originalFile, audioFile, fileName, "aac");
                } else {
                    if (addSoundFromFile(fileName, System.currentTimeMillis(), ".aac")) {
                        AppLogger.info(logTag, "New file added");
                    }
                    try {
                        File resultFile = new File(originalFile);
                        if (resultFile.exists()) {
                            resultFile.delete();
                        }
                    } catch (Exception ignored) {

                    }
                    progressDialog.dismiss();
                }
            } else {
                AppLogger.debug(logTag, "Async command execution failed with returnCode " + returnCode);
                progressDialog.dismiss();
                runOnUiThread(() -> showToast("Import file error " + returnCode));
            }
        });
    }
    /**
     * Copies until end of stream in 128 KiB chunks; neither stream is closed or flushed here, so
     * the caller owns both. An empty input writes nothing.
     */
    protected static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[128 * 1024];
        while (true) {
            int count = in.read(buffer);
            if (count == -1) {
                return;
            }
            out.write(buffer, 0, count);
        }
    }

    /**
     * Sets every control back to its default and pushes each value into the player.
     * applyControlValue routes a value by currentControl, so that field points at each control in
     * turn, and active is that control's selected flag, so only the selected one updates the
     * label, seek bar and controlValue. Reverse is turned off without counting toward an ad, and
     * the grid is refreshed.
     */
    private void resetControls() {
        ControlType savedControl = currentControl;
        for (Object o : controls) {
            ControlState state = (ControlState) o;
            state.currentValue = state.defaultValue;
            currentControl = state.control;
            applyControlValue(state.currentValue, false, state.selected);
        }
        // restore current control
        currentControl = savedControl;
        if (reverseEnabled) {
            toggleReverse(false);
        }
        soundAdapter.refreshAll();
    }

    /**
     * Applies a seek-bar position to the control named by currentControl; speed, pitch and reverb
     * run 2..24 in tenths. When active, it also stores the position as controlValue and in that
     * control's state and shows it as a factor, e.g. 15 as "1.5x". Every path ends in
     * updateResetButton.
     */
    private void applyControlValue(int position, boolean fromUser, boolean active) {
        float factor = ((float) position / 10F);
        String labelText = String.valueOf(factor);
        if (active) {
            controlValue = position;
            ControlState currentControlState = (ControlState) controls.get(currentControl.ordinal());
            currentControlState.currentValue = position;
            speedLabel.setText(labelText + "x");
            // User changes come from the seek bar itself, so only programmatic values are written
            // back to it.
            if (!fromUser) {
                speedSeekBar.setProgress(position);
            }
        }
        switch (currentControl) {
            case CONTROL_CURRENT_PITCH:
                if (soundPlayer != null) {
                    soundPlayer.setPitch(factor);
                }
                break;
            case CONTROL_CURRENT_SPEED:
                if (soundPlayer != null) {
                    soundPlayer.setSpeed(factor);

                    // Linking follows user moves only, so values restored by resetControls or
                    // selectControl leave pitch alone.
                    if (pitchLinked && fromUser) {
                        factor = ((float) position / 10F);
                        int newPitchValue = 10;
                        if (position != 10) {
                            // Maps speed 2..24 onto pitch 4..22: speed 2 gives 4 (0.4x), speed 24
                            // gives 4 + 22 x 0.818 = 22 (2.2x); 10 is pinned to exactly 10 so
                            // normal speed keeps normal pitch.
                            newPitchValue = (int) (4.0F + ((float) (position - 2)) * 0.8181818F);
                        }
                        ControlState pitchState = (ControlState) controls.get(ControlType.CONTROL_CURRENT_PITCH.ordinal());
                        pitchState.currentValue = newPitchValue;
                        // pitch follows the speed
                        soundPlayer.setPitch(newPitchValue / 10F);
                    }
                }
                if (soundAdapter != null) {
                    // The adapter is told the new speed as the raw position, where 10 means 1.0x.
                    soundAdapter.setPlaybackSpeed(position);
                    soundAdapter.refreshPendingItems(0L);
                }
                break;
            case CONTROL_CURRENT_DISTORTION:
                if (active) {
                    // Shows positions 2..24 as 0..100%: 13 gives 50%.
                    int percent = (int) (((float) (position - 2)) / 22F * 100.0F);
                    speedLabel.setText(String.valueOf(percent) + "%");
                }
                if (soundPlayer != null) {
                    // The gain runs from 0 at position 2 to 22 x 681.8 = 15000 at position 24, the
                    // maximum that initControls gives the distortion control.
                    short value = (short) ((int) ((float) (position - 2) * 681.8182F));
                    soundPlayer.setDistortionGain(value);

                }
                break;
            case CONTROL_CURRENT_REVERB:
                if (active) {
                    int percent = (int) (((float) (position - 2)) / 22F * 100.0F);
                    speedLabel.setText(String.valueOf(percent) + "%");
                }
                if (soundPlayer != null) {
                    applyReverbLevel(position);
                    // Position 2, the reverb default, turns the effect off.
                    soundPlayer.setReverbEnabled(position != 2);
                }
                break;
            default:
                AppLogger.warn(logTag, "unknown control");
        }
        updateResetButton();
    }

    /**
     * Computes an anchored adaptive banner size for the current orientation from the ad view's
     * width in dp; loadBanner must have created adView first.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to density-independent width, dividing by outMetrics.density. For
        // example 1080 px / 2.75 density = 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this,
                adWidth
        );
    }

    /**
     * Collects the sounds that still need files; if any do, it sets state 4 and starts the
     * downloads 500 ms later on a Timer thread. An empty map leaves the state as it was.
     */
    private void updateCommunityMemes() {
        final HashMap memeMap = getCommunityMemes();
        if (memeMap.size() > 0) {
            setUpdateState(4);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    downloadCommunityMemes(memeMap);
                }
            }, 500);
        }
    }

    /**
     * Posted to the UI thread so it can be called from worker threads.
     */
    private void showImportError() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    new SweetAlertDialog(SoundboardActivity.this, SweetAlertDialog.ERROR_TYPE).setTitleText("Meme import error").setContentText("Try to import with other place/file/length/format").show();
                } catch (Exception ignored) {
                }

            }
        });
    }

    /**
     * Needs communityApi from onCreate. It sets state 2, fetches the community list one second
     * later on a Timer thread, and pushes the locally counted plays through scheduleLoadPopular.
     */
    private void startCommunitySync() {
        if (communityApi != null) {
            setUpdateState(2);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchCommunityList();
                }
            }, 1000);
            scheduleLoadPopular();
        }
    }

    /**
     * Explains a permission first; only the OK button requests it with the given code, and
     * dismissing the dialog requests nothing.
     */
    private void showPermissionDialog(String title, String message, String permission, int permCode) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.FullScreenAppCompatAlertDialogStyle);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(permission, permCode);
                    }
                });
        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fetches the community list and merges it with applyCommunityJson, then picks the next state:
     * downloads start at once when the autoupdate preference is on, otherwise state 3 waits for a
     * tap on the sync icon; state 1 follows when nothing is missing or the request fails.
     */
    private void fetchCommunityList() {
        communityApi.getCommunityMemes(true, new DownloadCallback() {
            @Override
            public void onSuccess(final String body) {
                try {
                    applyCommunityJson(body);
                    if (getCommunityMemes().size() > 0) {
                        if (preferences.getBoolean(getResources().getString(R.string.autoupdate_allowed), false)) {
                            updateCommunityMemes();
                        } else {
                            setUpdateState(3);
                        }
                    } else {
                        setUpdateState(1);
                        AppLogger.info(logTag, "Community sounds list: nothing to update");
                    }
                } catch (Exception ex) {
                    setUpdateState(1);
                    AppLogger.warn(logTag, "Error get Community sounds list: " + ex.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                setUpdateState(1);
                AppLogger.warn(logTag, "Error get Community sounds list: " + message);
            }
        });
    }

    /**
     * Runs loadPopularTaps on a Timer thread after 100 ms; the task cancels its own timer, so the
     * timer's thread ends after the single run.
     */
    private void scheduleLoadPopular() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                loadPopularTaps();
            }
        }, 100);
    }

    /**
     * Sends the play counts stored locally by the counter store; nothing is sent when it has none.
     * A non-empty reply clears the local counts and is handed to the adapter as the new counters;
     * a failure leaves the local counts for the next attempt.
     */
    private void loadPopularTaps() {
        String appData = counterStore.readFromPrefs();
        if (appData.isEmpty()) {
            return;
        }
        communityApi.setMemeCounters(appData, new DownloadCallback() {
            @Override
            public void onSuccess(final String body) {
                try {
                    if (body != null && !body.isEmpty()) {
                        counterStore.clear();
                        soundAdapter.applyCounters(body);
                    }
                } catch (Exception ex) {
                    AppLogger.warn(logTag, "Error push/get popular taps " + ex.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    /**
     * Flips the search panel and starts from an empty query in both directions, here and in the
     * repository. Opening focuses the search view and hides the speed panel; closing restarts the
     * loader so the full list comes back. The adapter hides empty sections while search is open.
     */
    private void toggleSearch() {
        searchQuery = "";
        memeRepository.searchQuery = "";
        LinearLayout layout = findViewById(R.id.search_panel);
        // Visibility is set from the old flag before it flips.
        layout.setVisibility(searchActive ? View.GONE : View.VISIBLE);
        searchActive = !searchActive;
        if (searchActive) {
            if (searchView != null) {
                searchView.setQuery("", false);
                searchView.setIconified(false);
            }
            if (optionsPanelShown) {
                LinearLayout panel = findViewById(R.id.speed_panel);
                panel.setVisibility(View.GONE);
                optionsPanelShown = !optionsPanelShown;
            }
        } else {
            // Clear current search
            getSupportLoaderManager().restartLoader(R.id.sound_grid_item, null, this);
        }
        if (soundAdapter != null) {
            soundAdapter.setHideEmpty(searchActive);
        }
    }

    /**
     * Shows a dialog for an intent carrying a non-empty body extra, as a notification would, then
     * starts a community sync; both onCreate and onNewIntent call it, so each delivered intent
     * triggers a sync.
     */
    private void handleIntent(Intent intent) {
        AppLogger.info(logTag, "onNewIntent().getFromNotification() - starting");
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    AppLogger.info(logTag, "Extras received at onNewIntent:  Key: " + key + " Value: " + value);
                }
                String title = extras.getString("title");
                String body = extras.getString("body");
                if (body != null && !body.isEmpty() && body.length() > 0) {
                    // The body is removed from the screen's own intent so that the same message is
                    // not shown again.
                    getIntent().removeExtra("body");
                    showNotificationDialog(title, body);
                }
                AppLogger.error(logTag, "YYY_getFromNotification: OK ");
            }
        }
        startCommunitySync();
    }

    /**
     * Returns a file in an app subfolder of the public Downloads directory, creating the folder if
     * needed, or null when external storage is not mounted. A failed mkdirs is only logged, so the
     * returned file may sit in a folder that does not exist.
     */
    public static File getDownloadFile(String name) {
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "norletro");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                AppLogger.info(logTag, "failed to create directory for video");
            }
        }
        return new File(mediaStorageDir.getPath() + File.separator + name);
    }

    /**
     * getAndSet lets only the first caller through: a later call, such as the consent callback
     * after an early call in requestConsent, returns at once. Ads are loaded right after
     * initialize is requested, and the rewarded ad is requested again once initialization
     * completes.
     */
    private void initAds() {
        if (adsInitialized.getAndSet(true)) {
            return;
        }

        RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration()
                .toBuilder()
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        loadRewardedAd();
                    }

                }
        );
        loadAds();
    }

    /**
     * Shows the loaded interstitial when more than 40 seconds (20 x 2 x 1000 ms) have passed since
     * the last one; reset true zeroes the last time, so the check passes. The ad's callbacks drop
     * the ad once shown, so a call before the reload completes only logs.
     */
    private void showInterstitial(boolean reset) {
        if (isPremium()) return;
        if (interstitialAd != null) {
            if (reset) {
                lastInterstitialTime = 0;
            }
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastInterstitialTime;
            if (elapsedTime > (20 * 2 * 1000)) {
                AppLogger.info("DA", "start.");
                // Set the last interstitial ad display time to the current time.
                lastInterstitialTime = currentTime;
                interstitialAd.show(SoundboardActivity.this);
            } else {
                AppLogger.info("DA", "The interstitial ad too often (in " + (20 * 2) + "s).");
            }

        } else {
            AppLogger.warn("DA", "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Loads popularity counts off the UI thread 10 ms later.
     */
    private void scheduleSortedLoad() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadPopularSounds();
            }
        }, 10);
    }

    private void showNotificationDialog(String title, String body) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.FullScreenAppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches counters from the server, applies them and switches the grid to popular order;
     * errors and failures are ignored.
     */
    private void loadPopularSounds() {
        try {
            communityApi.getMemeCounters(new DownloadCallback() {
                @Override
                public void onSuccess(final String body) {
                    try {
                        if (soundAdapter != null) {
                            soundAdapter.applyCounters(body);
                            soundAdapter.applySortOrder(SoundGridAdapter.SortOrder.POPULAR);
                        }
                    } catch (Exception ex) {
                        AppLogger.warn(logTag, "Error get popular taps " + ex.getMessage());
                    }
                }

                @Override
                public void onFailure(String message) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Runs the notification check 5 seconds after onCreate, on a handler of the UI thread.
     */
    private void scheduleNotificationPermission() {
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                askNotificationPermission();
            }
        }, 5 * 1000);

    }

    /**
     * true gives the reverse label and reset button their active colors; the reverse button is
     * redrawn too, since reverse state is part of that decision.
     */
    private void updateTitleColors(boolean state) {
        // Toggle colors for set of widgets
        final int titleId = state ? R.color.centralTitle : R.color.buttonDefaultPressedColor;
        final int buttonId = state ? R.color.buttonDefaultPressedColor : R.color.buttonDefaultColor;
        reverseLabel.setTextColor(getResources().getColor(titleId));
        resetButton.setBackgroundColor(getResources().getColor(buttonId));
        updateReverseButton();
    }

    /**
     * Shows the rewarded interstitial with this screen as the reward listener; when none is loaded
     * yet it starts a load, and the user has to tap again.
     */
    private void showRewardedAd() {
        if (isPremium()) return;
        if (rewardedInterstitialAd != null) {
            AppLogger.info("DA", "start ri.");

            rewardedInterstitialAd.show(SoundboardActivity.this, SoundboardActivity.this);
        } else {
            AppLogger.warn("DA", "The rewardInterstitial ad wasn't ready yet.");
            loadRewardedAd();
        }
    }

    private void updateReverseButton() {
        reverseButton.setText(reverseEnabled ? "Disable reverse" : "Enable reverse");
        reverseButton.setBackgroundColor(getResources().getColor(reverseEnabled ? R.color.buttonDefaultPressedColor : R.color.buttonDefaultColor));
    }

    /**
     * OK closes the dialog; the cancel button, labelled Subscribe, connects billing, which leads
     * to the plan list. With showAd, a neutral Watch Ad button shows the rewarded ad, whose reward
     * lets the pending action through.
     */
    private void showVipDialog(String message, boolean showAd) {
        SweetAlertDialog dlg = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE).setTitleText("Become a VIP user!")
                .setCustomImage(R.drawable.star)
                .setContentText(message + (showAd ? " Or, watch AD." : "")).setConfirmText("OK")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                    }
                }).setCancelButtonBackgroundColor(R.color.white)
                .setCancelButton("Subscribe", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                        connectBilling();
                    }
                });
        if (showAd) {
            dlg.setNeutralButton("Watch Ad", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismissWithAnimation();
                    showRewardedAd();
                }
            });
            dlg.setNeutralButtonBackgroundColor(getColor(R.color.silverColor));
        }
        dlg.show();
    }

    /**
     * Opens the trimmer on the picked or recorded video with a clip length between 2 seconds and
     * 60 (premium) or 15 seconds; the result arrives in trimLauncher.
     */
    private void compressAndTrim(String inputFile) {
        CompressOption compressOption = new CompressOption(10, "128k", 200, 200);

        TrimVideo.with(inputFile)
                .setCompressOption(compressOption)
                .setTrimType(TrimType.MIN_MAX_DURATION)
                .setMinMaxDuration(2L, isPremium() ? 60L : 15L)
                .setLocale("us")
                .start(this, trimLauncher);
    }
    /**
     * Records with the system camera app under the same 60 or 15 second cap; the result goes
     * through videoCaptureLauncher just like a picked file.
     */
    private void recordVideo() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Set the max recording duration (in seconds)
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, (int) (isPremium() ? 60L : 15L));
            videoCaptureLauncher.launch(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void showDownloadedDialog() {
        try {
            new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText("Meme downloaded!")
                    .setContentText("Please check the folder\n'Downloads/norletro'")
                    .show();
        } catch (Exception ignored) {

        }
    }
    /**
     * Opens a picker; its result takes the same route as a recording.
     */
    private void pickVideo() {
        try {
            Intent intent = new Intent();
            intent.setType("video/*");
            // Accept both audio and video files
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"audio/*", "video/*"});
            intent.setAction(Intent.ACTION_GET_CONTENT);
            videoCaptureLauncher.launch(Intent.createChooser(intent, "Select Video"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The cancel button, labelled to open settings, opens the system sound settings.
     */
    private void showRingtoneSetDialog(String label, String title) {
        try {
            new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText("'" + label + "' is set as " + title + "!")
                    .setContentText("Note: To restore the " + title + " sound, go to the device's settings, select \"Sounds and Vibration\"")
                    .setCancelText("Open device's settings")
                    .showCancelButton(true)
                    .setCancelButtonBackgroundColor(R.color.white)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) { // Settings
                            startActivity(new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS));
                            dialog.cancel();
                        }
                    })
                    .show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Sets the distortion gain to 2 during onCreate, just before initControls applies the control
     * values.
     */
    private void resetDistortionGain() {
        if (soundPlayer != null) {
            soundPlayer.setDistortionGain((short) 2);
        }
    }

    /**
     * Shows the restore message, then re-checks the subscription through checkSubscription, which
     * does nothing if a check ran in the last 160 seconds.
     */
    private void restorePurchases() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new SweetAlertDialog(SoundboardActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                            .setTitleText(getString(R.string.restore_purchases_message))
                            .setContentText(getString(R.string.restore_purchases_details))
                            .setCustomImage(R.drawable.star)
                            .show();
                } catch (Exception ex) {
                }
            }
        });
        checkSubscription();
    }

    /**
     * Fills the static controls list once per process, in ControlType order, then binds each state
     * to its button in this instance's views. The arguments are label, min, max, current, default,
     * selected, type and button id: speed and pitch run 2..24 with default 10 (1.0x), distortion
     * 0..15000 with default 2, reverb 2..24 with default 2 (off). Finally the current control is
     * selected again, so label and seek bar match it.
     */
    private void initControls() {
        if (controls.size() == 0) {
            controls.add(new ControlState("Speed", 2, 24, 10, 10, true, ControlType.CONTROL_CURRENT_SPEED, R.id.control_speed));
            controls.add(new ControlState("Pitch", 2, 24, 10, 10, false, ControlType.CONTROL_CURRENT_PITCH, R.id.control_pitch));
            controls.add(new ControlState("Distortion", 0, 15000, 2, 2, false, ControlType.CONTROL_CURRENT_DISTORTION, R.id.control_distortion));
            controls.add(new ControlState("Reverb", 2, 24, 2, 2, false, ControlType.CONTROL_CURRENT_REVERB, R.id.control_reverb));
        }
        Iterator iterator = controls.iterator();
        // initialize default controls values
        while (iterator.hasNext()) {
            final ControlState state = (ControlState) iterator.next();
            Button button = findViewById(state.buttonId);
            button.setPressed(state.selected);
            button.setBackgroundColor(getResources().getColor(
                    state.selected ? R.color.buttonDefaultPressedColor : R.color.buttonDefaultColor));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the control that is already selected does nothing.
                    if (!state.selected) {
                        selectControl(state.control.ordinal());
                    }
                }
            });
            state.button = button;

        }
        selectControl(currentControl.ordinal());
    }

    /**
     * Stores 1 as the premium-until value, which isPremium accepts because it only checks for
     * nonzero, then shows the restore dialog and a toast and restarts the screen after 3 seconds.
     */
    final void onPremiumPurchased() {
        setPremiumPreference2(1L);
        runOnUiThread(new Runnable() {
            public void run() {
                restorePurchases();
                Toast.makeText(SoundboardActivity.this, "You are a premium user now!", Toast.LENGTH_SHORT).show();
            }
        });
        restartActivity();
    }

    /**
     * Saves controlValue into the control being left, marks control i as selected, recolors every
     * button and loads the new control's value into the seek bar and label. The link button is
     * shown only for speed. i is a ControlType ordinal, which matches the list order.
     */
    private void selectControl(int i) {
        ControlState state = (ControlState) controls.get(currentControl.ordinal());
        state.selected = false;
        state.currentValue = controlValue;
        ((ControlState) controls.get(i)).selected = true;
        Iterator iterator = controls.iterator();
        while (iterator.hasNext()) {
            final ControlState st = (ControlState) iterator.next();
            Button button = st.button;
            button.setPressed(st.selected);
            button.setBackgroundColor(getResources().getColor(
                    st.selected ? R.color.buttonDefaultPressedColor : R.color.buttonDefaultColor));
            if (st.selected) {
                currentControl = st.control;
                controlValue = st.currentValue;
                applyControlValue(controlValue, false, st.selected);
                try {
                    Button link = findViewById(R.id.button_link);
                    link.setVisibility(st.control == ControlType.CONTROL_CURRENT_SPEED ? View.VISIBLE : View.GONE);
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Compares the installed versionCode with the one stored in preferences. A missing entry (-1,
     * a fresh install) or a higher installed version runs the repository's update step, passing
     * whether the stored version was below 172, and makes the result true. The current version is
     * stored in every case, so a downgrade returns false and lowers the stored number. Example:
     * stored 170 and installed 175 give onAppUpdate(true) and true.
     */
    private boolean checkVersionUpgrade() {
        boolean upgraded = false;
        int currentVersion;
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            AppLogger.error(logTag, ex.getMessage());
            currentVersion = 0;
        }
        int lastVersion = preferences.getInt(getResources().getString(R.string.app_version), -1);
        SharedPreferences.Editor editor = preferences.edit();
        if ((lastVersion == -1) || (currentVersion > lastVersion)) {
            memeRepository.onAppUpdate(lastVersion < 172);
            upgraded = true;
        }
        editor.putInt(getResources().getString(R.string.app_version), currentVersion);
        editor.apply();
        return upgraded;
    }

    /**
     * Builds a new AdView on every call, makes the ad container visible and replaces its children,
     * so only the latest banner is shown; adView must be set before getAdSize reads its width.
     */
    private void loadBanner() {
        if (isPremium()) return;
        final RelativeLayout layout = findViewById(R.id.ad_layout);
        if (layout.getVisibility() == View.INVISIBLE || layout.getVisibility() == View.GONE) {
            layout.setVisibility(View.VISIBLE);
            layout.setEnabled(true);
        }
        adView = new AdView(SoundboardActivity.this);

        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        layout.removeAllViews();
        layout.addView(adView);

        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Asks the consent SDK for an update and shows the form when required; afterwards, ads start
     * if allowed and the privacy-options requirement is saved to preferences. The canRequestAds
     * check after the request lets ads start from consent stored in an earlier session without
     * waiting for the update.
     */
    private void requestConsent() {
        // Set tag for underage of consent. false means users are not underage.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this, params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(SoundboardActivity.this, loadAndShowError -> {
                        if (loadAndShowError != null) {
                            // Consent gathering failed.
                            AppLogger.warn(logTag, String.format("%s: %s",
                                    loadAndShowError.getErrorCode(),
                                    loadAndShowError.getMessage()));
                        }
                        if (consentInformation.canRequestAds()) {
                            initAds();
                        }
                        setAdsConsent(isConsentRequired());
                    });
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    AppLogger.warn(logTag, String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        if (consentInformation.canRequestAds()) {
            initAds();
        }
    }

    public void updateLinkButton() {
        linkButton.setBackgroundColor(getResources().getColor(pitchLinked ? R.color.buttonDefaultPressedColor : R.color.buttonDefaultColor));
    }

    public void updateClearLabel(boolean active) {
        if (clearLabel != null) {
            clearLabel.setTextColor(getResources().getColor(active ? R.color.centralTitle : R.color.buttonDefaultPressedColor));
        }
    }

    /**
     * The loaded ad is stored on the screen and dropped by every outcome of showing it; a new one
     * is loaded only after a dismissal, so a failed show or load leaves none until the next
     * loadAds.
     */
    private void loadInterstitial() {
        if (isPremium()) return;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        SoundboardActivity.this.interstitialAd = interstitialAd;
                        AppLogger.debug(logTag, "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                SoundboardActivity.this.interstitialAd = null;
                                AppLogger.info(logTag,"The ad was dismissed.");
                                loadInterstitial();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                SoundboardActivity.this.interstitialAd = null;
                                AppLogger.error(logTag,"The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                SoundboardActivity.this.interstitialAd = null;
                                AppLogger.info(logTag,"The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        SoundboardActivity.this.interstitialAd = null;
                        AppLogger.error(logTag,"onAdFailedToLoad error: " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Loads the title-to-link map once; later calls return while a parsed map exists. Parsing runs
     * on the UI thread 500 ms after the call; on failure the map stays null, so no link entries
     * appear and a later call tries again. The map is also handed to the repository.
     */
    private void loadCommunityLinks() {
        if (linkMap != null) return;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try (InputStream in = getResources().openRawResource(R.raw.community_links)){
                            // Create a BufferedReader to read the file from the input stream.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                            // Create a Gson object to parse the JSON file.
                            Gson gson = new Gson();

                            // Parse the JSON file and store the result in a Map object.
                            linkMap = (Map) gson.fromJson(reader, new TypeToken<Map<String, String>>() {});
                        } catch (Exception ex) {
                            linkMap = null;
                            ex.printStackTrace();
                        }

                        if (memeRepository != null) {
                            memeRepository.links = linkMap;
                        }
                    }
                });

            }
        }, 500);
    }

    /**
     * Loads only when no rewarded ad is held, so repeated calls do not stack requests. After the
     * user dismisses a shown ad a new one is loaded, and if a reward was earned the pending share
     * or download is replayed with the application context.
     */
    private void loadRewardedAd() {
        if (isPremium()) return;
        if (rewardedInterstitialAd == null) {
            RewardedInterstitialAd.load(
                    this,
                    getResources().getString(R.string.rewarded_interstitial_ad_unit_id),
                    new AdRequest.Builder().build(),
                    new RewardedInterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedInterstitialAd ad) {
                            rewardedInterstitialAd = ad;
                            rewardedInterstitialAd.setFullScreenContentCallback(
                                    new FullScreenContentCallback() {
                                        @Override
                                        public void onAdClicked() {
                                            AppLogger.info(logTag, "Ad was clicked.");
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            AppLogger.info(logTag, "Ad dismissed fullscreen content.");
                                            rewardedInterstitialAd = null;
                                            loadRewardedAd();
                                            if (rewardCount > 0) {
                                                if (pendingMenuActions != null && !pendingMenuActions.isEmpty()) {
                                                    // The map holds one entry, so its first key is the
                                                    // item the user tapped.
                                                    MenuItem item = (MenuItem) pendingMenuActions.keySet().toArray()[0];
                                                    onSoundMenuAction(getApplicationContext(), item, (SoundItem) pendingMenuActions.get(item));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            AppLogger.error(logTag, "Ad failed to show fullscreen content.");
                                            rewardedInterstitialAd = null;
                                            loadRewardedAd();
                                        }

                                        @Override
                                        public void onAdImpression() {
                                            AppLogger.info(logTag, "Ad recorded an impression.");
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            AppLogger.info(logTag, "Ad showed fullscreen content.");
                                        }
                                    });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            AppLogger.info(logTag, loadAdError.toString());
                            rewardedInterstitialAd = null;
                        }
                    });
        }
    }

    /**
     * Hands the loaded list to the adapter and starts shake detection if its preference is on.
     */
    public void onLoadDataFinished(Loader loader, ArrayList soundList) {
        soundAdapter.setSounds(soundList, true);
        if (shakeDetector != null && preferences.getBoolean(getResources().getString(R.string.shake_enabled), false)) {
            shakeDetector.startListening();
        }

    }

    /**
     * Opens the address in a browser from the UI thread; a failure to start, such as no browser,
     * is ignored.
     */
    public void openUrl(final Context context, final String url) {
        SoundboardActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                launchBrowser.setData(Uri.parse(url));
                try {
                    context.startActivity(launchBrowser);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Runs one popup-menu action on a sound that is stored locally; other sounds are ignored.
     * Share and download need premium or an unspent reward; without them the action is kept for
     * replay and a subscription dialog opens. Permitted share, download and ringtone actions first
     * write the sound's audio to an mp3 file. Ids 888, 777 and 999 are the rename, link and delete
     * entries added by showSoundMenu. The result is always true.
     */
    public boolean onSoundMenuAction(final Context context, MenuItem menuItem, final SoundItem memeEntry) {
        if (memeEntry == null || !memeEntry.isLocalAvailable()) {
            return true;
        }
        // A positive reward count lets this one action through and is spent here whatever the
        // action is, favorite and rename included.
        final boolean showAd = (rewardCount > 0);
        boolean withPremium = (isPremium() || showAd);

        if (showAd) {
            rewardCount--;
        }

        // not premium, not reward
        if (!withPremium && (menuItem.getItemId() == R.id.action_share || menuItem.getItemId() == R.id.action_download)) {
            pendingMenuActions = new HashMap<>();
            pendingMenuActions.put(menuItem, memeEntry);
            if (menuItem.getItemId() == R.id.action_share) {
                showVipDialog("Sharing available for subscribed users.", true);
                return true;
            } else if (menuItem.getItemId() == R.id.action_download) {
                showVipDialog("Download available for subscribed users.", true);
                return true;
            }
        }

        if (menuItem.getItemId() == R.id.action_share || menuItem.getItemId() == R.id.action_download
                || menuItem.getItemId() == R.id.action_ringtone) {
            // Only a hint: the export still goes ahead without the storage permission.
            if (!RingtoneUtils.hasStoragePermission(context)
                    && (menuItem.getItemId() == R.id.action_share || menuItem.getItemId() == R.id.action_download)) {
                Toast.makeText(context, R.string.nav_storage_hint, Toast.LENGTH_SHORT).show();
            }
            String mp3FileName = memeEntry.getLabel().trim() + ".mp3";
            // Downloads write into Downloads/norletro and shares write into the external
            // cache. getDownloadFile returns null when storage is not mounted.
            final File mp3File = menuItem.getItemId() == R.id.action_download ? getDownloadFile(mp3FileName): new File(getExternalCacheDir() + File.separator + mp3FileName);
            // Sharing goes ahead only when the mp3 was fully written; a ringtone action also
            // writes the file here, for use below.
            if (saveSoundData(mp3File, memeEntry)
                    && (menuItem.getItemId() == R.id.action_share || menuItem.getItemId() == R.id.action_download)) {
                boolean videoStarted = false;
                // Prepared sounds have a video preview; with premium or a reward, the preview and
                // the mp3 are joined into an mp4, and that path shares or saves the result itself.
                if (memeEntry.isPrepared()) {
                    if (withPremium) {
                        try {
                            extractVideoAudio(mp3File, memeEntry, menuItem.getItemId() == R.id.action_share, true);
                            videoStarted = true;
                        } catch (Exception e) {
                            AppLogger.exception(logTag, "Error during video extract: ", e.fillInStackTrace());
                        }
                    } else {
                        showVipDialog("Audio will be exported.\nVideo exporting available for subscribed users.", false);
                    }
                }
                // Also reached when video export threw before starting, or when a user without
                // premium got the notice dialog.
                if (!videoStarted) {
                    // Send it as mp3
                    shareSound(mp3File, "audio/mp3", memeEntry.getLabel(), menuItem.getItemId() == R.id.action_share);
                }
            }
            if (menuItem.getItemId() == R.id.action_ringtone) {
                // Check permissions to set ringtone
                if (!RingtoneUtils.canWriteSettings(context)) {
                    // Open device settings
                    Intent changeAccessIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    changeAccessIntent.setData(Uri.parse("package:" + context.getPackageName()));
                    changeAccessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(changeAccessIntent);
                    return true;
                }
                final CharSequence[] ringtoneTypesText = new CharSequence[] {"Ringtone", "Notification", "Alarm" };
                final int[] ringtoneTypesValues = new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
                builder.setTitle(R.string.select_ringtone_title);
                builder.setItems(ringtoneTypesText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int typeIdx) {
                        // Guards the index into the three ringtone types; anything out of range
                        // falls back to Ringtone.
                        if (typeIdx >= ringtoneTypesValues.length) typeIdx = 0;
                        try {
                            boolean status = RingtoneUtils.saveAsRingtone(context, ringtoneTypesValues[typeIdx], mp3File);
                            if (status) {
                                showRingtoneSetDialog(mp3File.getName().replace(".mp3", ""), ringtoneTypesText[typeIdx].toString());
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
                builder.show();
            }
        }
        if (menuItem.getItemId() == R.id.action_favorite) {
            // Favorite
            SoundDatabase db = SoundDatabase.getInstance(context.getApplicationContext());
            memeEntry.toggleSelected();
            // Favorites are saved and the list reloaded only when the menu was shown from this
            // screen's context.
            if (context instanceof SoundboardActivity) {
                db.setFavorite(memeEntry);
                ((SoundboardActivity) context).reloadSounds();
            }
        }
        if (menuItem.getItemId() == 888) {// rename
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.FullScreenAppCompatAlertDialogStyle);
            builder.setTitle(getResources().getString(R.string.rename_sound_title));
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            input.setText(memeEntry.getLabel());
            input.setTextSize(32.0f);
            input.setTextColor(getResources().getColor(R.color.centralTitle));
            builder.setView(input);

            builder.setIcon(R.drawable.edit);
            // Set up the buttons
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Keeps ASCII letters and digits, space, !, ( and ), and characters from
                    // U+0080 to U+9FFF, then trims; the result is cut to 128 characters.
                    String newName = input.getText().toString().replaceAll("[^a-zA-Z0-9!() \\u0080-\\u9fff]", "").trim();
                    if (newName.length() > 128) {
                        newName = newName.substring(0,128);
                    }
                    // An empty result or one equal to the original title drops the custom name; if
                    // there is none, there is nothing to change and the dialog just closes.
                    if (newName.isEmpty() || newName.equals(memeEntry.getTitle())) {
                        newName = "";
                        if (!memeEntry.hasDisplayName()) {
                            return;
                        }
                    }
                    renameSound(memeEntry, newName);
                }
            });
            // Custom name: allow restoring the original one
            if (memeEntry.hasDisplayName()) {
                builder.setNeutralButton(getResources().getString(R.string.restore_name), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        renameSound(memeEntry, "");
                    }
                });
            }
            builder.show();
        }
        if (menuItem.getItemId() == 777) {
            // Once the link map is loaded this id returns here, whether or not a link was found.
            if (linkMap != null) {
                String value = (String) linkMap.get(memeEntry.getTitle());
                if (value != null && !value.isEmpty()) {
                    openUrl(context, value);
                }
                return true;
            }
        }
        // Only the user's own recordings can be deleted.
        if (menuItem.getItemId() == 999 && memeEntry.isMyRecords()) {
            // The dialog's cancel button carries the Delete label and does the deletion; the
            // confirm button, labelled Cancel, has no listener set here.
            SweetAlertDialog alert = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Are you sure?")
                    .setContentText("Delete permanently this sound?")
                    .showCancelButton(true)
                    .setCancelText("Delete")
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            Toast.makeText(context, "Deleting ... " + memeEntry.getLabel(), Toast.LENGTH_SHORT).show();
                            try {
                                // The database row is removed and the list reloaded before the
                                // audio file is deleted.
                                memeRepository.removeSound(memeEntry);
                                reloadSounds();
                                File file = new File(memeEntry.getLocalPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            } catch (Exception ignored) {

                            }
                            dialog.dismissWithAnimation();
                        }
                    })
                    .setConfirmText("Cancel");
            alert.show();
        }
        return true;
    }
    /**
     * Builds the popup for one grid cell: favorite or unfavorite by the item's selected state,
     * then rename (order 4), delete for the user's own recordings (order 5), and a community link
     * when the link map has the title (order 6). The fixed ids 888, 999 and 777 are what
     * onSoundMenuAction tests.
     */
    public void showSoundMenu(final View view, final SoundItem memeEntry) {
        final Context context = view.getContext();
        PopupMenu popup = new PopupMenu(context, view);
        if (memeEntry.isSelected()) {
            popup.getMenuInflater().inflate(R.menu.menu_unfavorite, popup.getMenu());
        } else {
            popup.getMenuInflater().inflate(R.menu.menu_favorite, popup.getMenu());
        }
        popup.getMenu().add(0, 888, 4, R.string.rename_sound);
        if (memeEntry.isMyRecords()) {
            popup.getMenu().add(0, 999, 5, R.string.action_delete);
        }
        if (linkMap != null) {
            String link = (String) linkMap.get(memeEntry.getTitle());
            if (link != null) {
                popup.getMenu().add(0, 777, 6, R.string.view_community_button);
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return onSoundMenuAction(context, item, memeEntry);
            }
        });

        popup.show();
    }
    /**
     * Collects the downloads that community sounds (those in the all category) still need: the
     * audio when it is not stored locally, and the preview when the sound is prepared but its
     * preview is missing. Keys are download URLs, so one sound can appear twice, once per file.
     * Missing URLs are built from the stored local image name, the preview swapping .mid for .gif.
     * Any exception ends the scan and returns what was collected.
     */
    public HashMap getCommunityMemes() {
        HashMap downloadMap = new HashMap();
        ArrayList<SoundItem> memeList = memeRepository.getSounds();
        try {
            for (SoundItem sound : memeList) {
                if (sound.getCategory().equals(getResources().getString(R.string.nav_all))) {
                    if (!sound.isLocalAvailable()) {
                        if (sound.getLocalUrl() == null) {
                            sound.setLocalUrl("http://clips.example/api/" + sound.getLocalImage());
                        }
                        downloadMap.put(sound.getLocalUrl(), sound);
                    }
                    if (sound.isPrepared() && !sound.isAssetAvailable()) {
                        if (sound.getAssetUrl() == null) {
                            String assetPreview = sound.getLocalImage().replace(".mid", ".gif");
                            // Skips a sound whose decoded preview path would leave the cache
                            // directory, such as a name containing ../.
                            if (!isInsideDir(getExternalCacheDir(), getExternalCacheDir() + File.separator + Uri.decode(assetPreview))) {
                                continue;
                            }
                            sound.setAssetImage(assetPreview);

                            sound.setAssetUrl("http://clips.example/api/" + assetPreview);
                            sound.setAssetPath(getExternalCacheDir() + File.separator + Uri.decode(assetPreview));
                            memeRepository.replaceSound(sound);
                        }
                        downloadMap.put(sound.getAssetUrl(), sound);
                    }
                }
            }
        } catch (Exception ex) {

        }
        return downloadMap;
    }

    /**
     * Reloads from the database with the current search query and resets the adapter's sort order
     * with a null argument.
     */
    public void reloadSounds() {
        getSupportLoaderManager().restartLoader(R.id.sound_grid_item, null, this);
        soundAdapter.applySortOrder(null);
    }

    /**
     * The remote version string, at most five characters, is reduced to its digits and compared
     * with the installed versionCode; a higher number shows an update dialog on the main thread.
     * Example: remote "1.75" becomes 175, and versionCode 172 is shown as v1.72.
     * versionCheckPending clears on the first call even when the string is null or unusable, so
     * later lists in this instance never show the dialog.
     */
    public void checkForUpdate(final String remoteVersion) {
        // Show the update dialog only once
        if (versionCheckPending) {
            versionCheckPending = false;
            if (remoteVersion != null) {
                try {
                    if (!remoteVersion.isEmpty() && remoteVersion.length() <= 5) {
                        int remote = Integer.parseInt(remoteVersion.replaceAll("[^0-9]", ""));
                        final int localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                        if (remote > localVersion) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SoundboardActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                                    builder.setTitle("A new version " + remoteVersion + " of this app is available.");
                                    builder.setMessage("You may update app v" + localVersion / 100.0F + " manually later from the Google Play Store or do it now?");

                                    builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + getPackageName())));
                                            } catch (Exception ex) {
                                                try {
                                                    // Show this app on Google Play Store
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                                } catch (Exception ignored) {

                                                }
                                            }
                                        }
                                    });

                                    builder.setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });

                                    builder.create().show();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.error(logTag, ex.getMessage());
                }
            }
        }
    }

    /**
     * Saves the flag as personal_ads_allowed; requestConsent passes whether the privacy options
     * form is required.
     */
    public void setAdsConsent(boolean needConsent) {
        saveBoolPref(R.string.personal_ads_allowed, needConsent);
    }

    public void setNotificationsEnabled(boolean enabled) {
        saveBoolPref(R.string.notifications_allowed, enabled);
    }

    /**
     * Returns true only when the microphone permission and, on Android 13 and later, the video and
     * audio media read permissions are all granted. Otherwise it requests the first missing one,
     * through an explanation dialog if the system asks for a rationale, and returns false, so the
     * user has to tap again after granting.
     */
    public boolean checkAudioPermissions() {
        boolean result = true;
        int recordAudioPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);
        int writePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int videoPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_MEDIA_VIDEO) : PackageManager.PERMISSION_GRANTED;
        int audioPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_MEDIA_AUDIO) : PackageManager.PERMISSION_GRANTED;

        ArrayList<String> wantedPermissions = new ArrayList<>();
        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            wantedPermissions.add(android.Manifest.permission.RECORD_AUDIO);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (videoPermission != PackageManager.PERMISSION_GRANTED) {
                wantedPermissions.add(android.Manifest.permission.READ_MEDIA_VIDEO);
            }
            if (audioPermission != PackageManager.PERMISSION_GRANTED) {
                wantedPermissions.add(android.Manifest.permission.READ_MEDIA_AUDIO);
            }
        }
        if (!wantedPermissions.isEmpty()) {
            // Each missing permission is asked for on its own, with request code 0, one per tap:
            // a second request while one is open would be cancelled.
            for (String permission : wantedPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        permission)) {
                    // Show an explanation to the user before requesting the permission again.
                    showPermissionDialog("Permission required",
                            "Please grant permission To be able record audio from microphone to create your own voice memes and save recorded voice memes on storage (internal or external). Your memes will be stored on this device only.",
                            permission, 0);

                } else {
                    // If permission has not previously been granted, request it directly.
                    requestPermission(permission,0);
                }
                break;
            }
            result = false;
        }
        return result;
    }

    public void saveNotificationAskTime(long time) {
        this.saveLongPref(R.string.notifications_asked, time);
    }

    /**
     * Throttled: returns when less than 160000 ms (160 s) have passed since the last check,
     * counted across instances because the time is static. Otherwise it builds a new billing
     * client, replacing the field, and starts its connection with a SoundboardBillingListener as
     * the state listener.
     */
    void checkSubscription() {
        long now = System.currentTimeMillis();
        if (now - lastSubscriptionCheck < 160000) {
            AppLogger.info(logTag, "Subscription: Too fast calls");
            return;
        }
        lastSubscriptionCheck = now;
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                    // Don't use it, must have this callback
                })
                .build();
        SoundboardBillingListener purchasesVerifier = new SoundboardBillingListener(SoundboardActivity.this, billingClient);
        billingClient.startConnection(purchasesVerifier);
    }

    public void saveReviewCounter(long value) {
        this.saveLongPref(R.string.review_counter, value);
    }

    /**
     * Errors, such as preferences not being loaded yet, are logged instead of thrown; saveLongPref
     * below does the same for long values.
     */
    public void saveBoolPref(int key, boolean value) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getResources().getString(key), value);
            editor.apply();
        } catch (Exception ex) {
            AppLogger.error(logTag, "saveSharedPreferenceBool(" + key + "," + value + ") error :" + ex.getMessage());
        }

    }

    public void saveLongPref(int key, long value) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(getResources().getString(key), value);
            editor.apply();
        } catch (Exception ex) {
            AppLogger.error(logTag, "saveSharedPreferenceLong(" + key + "," + value + ") error :" + ex.getMessage());
        }
    }

    /**
     * Merges a community list into the repository. The JSON holds a timestamp, an androidversion
     * string passed to checkForUpdate, and a data object mapping each sound name to [prepared
     * flag, time]. Unknown names become new community sounds with a .mid audio file and, when
     * prepared, a .gif preview in the external cache; known names only get their prepared flag
     * updated.
     */
    public void applyCommunityJson(String jsonText) {
        // With an empty repository nothing is merged and the timestamp is not recorded, so the
        // same list is taken on a later call.
        if (memeRepository.getCount() == 0) {
            return;
        }
        try {
            JSONObject memedata = new JSONObject(jsonText);
            JSONObject data = memedata.getJSONObject("data");
            long timestamp = memedata.getLong("timestamp");
            if (timestamp != lastTimestamp) {
                lastTimestamp = timestamp;
                boolean updated = false;
                maxCommunityTimestamp = -1;
                checkForUpdate(memedata.getString("androidversion"));
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray values = data.getJSONArray(key);
                    // The first element is 1 for a sound that has a video preview; the second is
                    // its time.
                    boolean prepared = values.getInt(0) == 1;
                    long time = values.getLong(1);
                    SoundItem sound = memeRepository.findByName(key);
                    if (sound == null) {
                        String image = key + ".mid";
                        // The encoded name goes into URLs, the plain name into file paths.
                        String encodedImage = Uri.encode(image);
                        String imagePath = getExternalCacheDir() + File.separator + image;
                        // Both the audio and the preview path must resolve inside the cache
                        // directory; a name like ../x is skipped.
                        if (!isInsideDir(getExternalCacheDir(), imagePath)
                                || !isInsideDir(getExternalCacheDir(), getExternalCacheDir() + File.separator + key + ".gif")) {
                            AppLogger.warn(logTag, "Skipping community sound with invalid name: " + key);
                            continue;
                        }
                        sound = new SoundItem(key, getResources().getString(R.string.nav_all), -1, -1, 0);
                        sound.setLocalImage(encodedImage);
                        sound.setLocalUrl(communityApi.buildUrl(encodedImage));
                        sound.setLocalPath(imagePath);
                        sound.setLocalAvailable(false);
                        sound.setSource(SoundItem.SoundOrigin.COMMUNITY);
                        sound.setTimestamp(time);

                        // Tracks the newest time among the added sounds. Outside the first sync it
                        // becomes the adapter's scrollToTimestamp.
                        if (maxCommunityTimestamp < time) {
                            maxCommunityTimestamp = time;
                        }
                        if (prepared) {
                            String previewMediaName = key + ".gif";
                            String encodedPreview = Uri.encode(previewMediaName);
                            String assetPath = getExternalCacheDir() + File.separator + previewMediaName;
                            sound.setAssetImage(encodedPreview);
                            sound.setAssetUrl(communityApi.buildUrl(encodedPreview));
                            sound.setAssetPath(assetPath);
                            sound.setAssetAvailable(false);
                            sound.setPrepared(true);
                        }
                        try {
                            // addSound throwing is taken as an existing entry: the sound is
                            // skipped and does not count as an update.
                            memeRepository.addSound(sound);
                            // Apply new time if NOT first sync
                            try {
                                if (!firstSync) {
                                    soundAdapter.scrollToTimestamp = maxCommunityTimestamp;
                                }
                            } catch (Exception e) {

                            }
                        } catch (Exception e) {
                            // ignore same
                            continue;
                        }
                        updated = true;
                    } else {
                        sound.setPrepared(prepared);
                    }
                }
                // Only when something was added: clears firstSync, saves, and redraws the grid on
                // the UI thread with the repository's current search.
                if (updated) {
                    if(firstSync) {

                        firstSync = false;
                    }
                    memeRepository.saveToDatabase();
                    runOnUiThread(() -> soundAdapter.setSounds(memeRepository.search(memeRepository.searchQuery), true));
                }
            }
        } catch (Exception ex) {
            AppLogger.error(logTag, "setCommunityMemesArrayFromJson() error: " + ex.getMessage());
        }
    }

    /**
     * Resolves both paths canonically, so .. and symbolic links are followed, and requires the
     * target to lie strictly below dir; the directory itself does not count. Example: cache/a.mid
     * passes, while cache/../a.mid resolves outside and fails. An I/O error counts as outside.
     */
    private static boolean isInsideDir(File dir, String path) {
        try {
            String basePath = new File(String.valueOf(dir)).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Connects the billing client; a successful setup (response code 0, OK) queries the
     * subscription offers, which ends in the plan dialog. A disconnect reconnects right away, and
     * an Error thrown by that retry leads to one more attempt.
     */
    void connectBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // The BillingClient is setup successfully
                    queryProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                try {
                    connectBilling();
                } catch (Error e) {
                    AppLogger.warn(logTag, "Error message: " + e.getMessage());
                    connectBilling();
                }
            }
        });
    }

    /**
     * Writes the sound's full audio, as returned by the static player, into the file, creating or
     * overwriting it; the result is true only when the write call completed. FileNotFound and
     * other I/O errors are logged and give false, and an opened stream is closed either way.
     */
    public boolean saveSoundData(File mp3File, SoundItem memeEntry) {
        boolean wrote = false;
        OutputStream os = null;
        try {
            byte[] soundAudio = SoundboardActivity.soundPlayer.loadSoundBytes(memeEntry);
            mp3File.createNewFile();

            os = new FileOutputStream(mp3File);
            os.write(soundAudio, 0, soundAudio.length);
            wrote = true;
        } catch (FileNotFoundException e) {
            AppLogger.error(logTag, "Failed to find file: " + e.getMessage());
        } catch (IOException e2) {
            AppLogger.error(logTag, "Failed to save file: " + e2.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();

                } catch (IOException e2) {
                    AppLogger.error(logTag, "Failed to close OutputStream: " + e2.getMessage());
                }
            }
        }
        return wrote;
    }

    /**
     * Any nonzero value marks the user as premium; the options menu is rebuilt so the premium item
     * shows or hides.
     */
    public void setPremiumPreference2(long value) {
        AppLogger.info(logTag,"setPremiumPreference(" + value + ")");
        this.saveLongPref(R.string.premiumUntil, value);
        invalidateOptionsMenu();
    }

    /**
     * Keeps the adapter's section list and makes a tap on the toolbar open a section menu whose
     * item ids are indexes into sectionHeaders. A null list keeps the previous sections and
     * listener; onCreate calls it with null before the adapter exists.
     */
    public void setSections(List sections) {
        if (sections == null) {
            return;
        }
        this.sectionHeaders = sections;
        this.toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // Section menu
                final Context context = view.getContext();
                PopupMenu popup = new PopupMenu(context, view);
                int index = -1;
                boolean yearAdded = false;
                for (SoundGridAdapter.SectionHeader section : (List<SoundGridAdapter.SectionHeader>) sectionHeaders) {
                    index++;
                    String title = section.getTitle();
                    // Four-character titles starting with 20 are year sections; they collapse into
                    // one Years entry whose id is the index of the first year found.
                    if (title.length() == 4 && title.startsWith("20")) {
                        // all years share one menu entry
                        if (yearAdded) {
                            continue;
                        }
                        title = getResources().getString(R.string.nav_years);
                    }
                    if (title.equals(getResources().getString(R.string.nav_years))) {
                        yearAdded = true;
                    }
                    popup.getMenu().add(0, index, index, title);

                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Guards against an id outside the current list.
                        if (item.getItemId() < sectionHeaders.size()) {
                            AppLogger.error(logTag, "onMenuClick");
                            toolbar.setTitle(((SoundGridAdapter.SectionHeader) sectionHeaders.get(item.getItemId())).getTitle());
                            soundsRecyclerView.scrollToPosition(soundAdapter.getSectionHeaderPosition(item.getItemId()));
                            // Being on the all-sounds section decides whether the sync icon is
                            // visible.
                            allSoundsTab = ((SoundGridAdapter.SectionHeader) sectionHeaders.get(item.getItemId())).getTitle().equals(getResources().getString(R.string.nav_all));
                            invalidateOptionsMenu();
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    /**
     * The grid is emptied when the loader's data goes away.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        soundAdapter.setSounds(new ArrayList(), true);
    }

    /**
     * Queues the given URL-to-sound downloads and starts them. Each finished item is written back
     * to the repository and its cell refreshed; at the end the state becomes 3 if any failed, so
     * the sync icon offers a retry, or 1 otherwise, and the repository is saved and the whole grid
     * redrawn. An exception while queueing sets state 1.
     */
    protected void downloadCommunityMemes(final HashMap items) {
        if (items.size() > 0) {
            setUpdateState(4);
        }
        try {
            memeDownloader.enqueue(items, new DownloadListener() {
                @Override
                public void onDownloaded(SoundItem sound) {
                    scrollToSound(sound);
                    memeRepository.replaceSound(sound);
                }

                @Override
                public void onDownloadsFinished(int totalItems, int totalErrors) {
                    AppLogger.info(logTag, "onAllDownloadsDone(" + totalItems + "," + totalErrors + ")");
                    if (totalErrors > 0) {
                        setUpdateState(3);
                    } else {
                        setUpdateState(1);
                    }
                    memeRepository.saveToDatabase();
                    updateUi(null);
                }
            });
            DownloadManager.startDownloads();
        } catch (Exception ex) {
            setUpdateState(1);
            ex.printStackTrace();
            AppLogger.warn(logTag, "getAllCommunityMemesFromServerImpl error: " + ex.getMessage());

        }
    }

    /**
     * The loader runs the database search in the background with the static searchQuery, so
     * setting that field before restartLoader changes what is loaded.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new ListResultLoader(getApplicationContext()) {
            @Override
            public ArrayList loadInBackground() {
                SoundDatabase db = SoundDatabase.getInstance(SoundboardActivity.this);
                return db.search(searchQuery);
            }

        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadDataFinished(loader, (ArrayList) data);
    }

    /**
     * The stored counter counts calls up to 2 and then turns into a timestamp. Example: stored 0
     * saves 1, stored 1 saves 2, stored 2 increments to 3, which saves the current time and
     * requests an in-app review. Any later value is above 1000, so the && stops before the
     * increment and nothing happens.
     */
    public void countReviewPrompt() {
        try {
            long value = preferences.getLong(getResources().getString(R.string.review_counter), 0);
            if (value <= 1000 && (++value) < 3) {
                saveReviewCounter(value);
            } else {
                if (value == 3) {
                    saveReviewCounter(System.currentTimeMillis());
                    ReviewManager reviewManager = ReviewManagerFactory.create(this);
                    AppLogger.info(logTag, "in-app review");
                    Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                    SoundboardActivity activity = this;
                    request.addOnCompleteListener(task -> {
                        // We can get the ReviewInfo object
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            AppLogger.info(logTag, "in-app review 1");
                            Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                            flow.addOnCompleteListener(task2 -> {
                                        // The flow has finished, whatever the result.
                                        AppLogger.info(logTag, "in-app review 2");
                                    });
                        } else {
                            AppLogger.info(logTag, "in-app review error.");
                        }
                    });
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Premium means a nonzero stored premiumUntil; no expiry time is compared here, and a read
     * error counts as not premium.
     */
    public boolean isPremium() {
        long premiumUntil = 0;
        try {
            premiumUntil = preferences.getLong(getResources().getString(R.string.premiumUntil), 0);
        } catch (Exception e) {

        }

        return premiumUntil != 0;
    }

    /**
     * Looks up the subscription product and builds one label per offer from its first pricing
     * phase, such as "1 Month: " followed by the formatted price. The product's details are kept
     * in subscriptionDetails and the labels go to the plan dialog on the UI thread; with no labels
     * no dialog appears.
     */
    void queryProducts() {
        QueryProductDetailsParams.Product product =
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductType("subs")
                        .setProductId(getResources().getString(R.string.premium_subscriptions_id))
                        .build();

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(product);
        // Query the product details
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    // Process the result
                    ArrayList<String> details = new ArrayList();

                    for (ProductDetails f : productDetailsList) {
                        AppLogger.info("getProductId: ", f.getName() + " / " + f.getProductId()  + " / " + f.getSubscriptionOfferDetails());
                        if (f.getProductId().equals(getResources().getString(R.string.premium_subscriptions_id))) {
                            List<ProductDetails.SubscriptionOfferDetails> offers = f.getSubscriptionOfferDetails();
                            if (offers != null) {
                                subscriptionDetails = f;
                                for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                                    ProductDetails.PricingPhase selected = (ProductDetails.PricingPhase) offer.getPricingPhases().getPricingPhaseList().get(0);
                                    if (selected != null) {
                                        String displayName = formatSubscriptionPeriod(selected.getBillingPeriod()) + ": " + selected.getFormattedPrice();
                                        details.add(displayName);
                                        AppLogger.info("subscritopn: ", f.getName() + " / " + f.getDescription() + " :: " + displayName);
                                    }
                                }
                            }
                        }
                    }
                    if (!details.isEmpty()) {
                        String subscriptionTitle = "Become a VIP user!";
                        showVipChoices(subscriptionTitle, details.toArray(new String[0]));
                    }
                }
        );
    }

    /**
     * Posts the plan dialog to the UI thread.
     */
    void showVipChoices(String title, final String[] details) {
        runOnUiThread(new Runnable() {
            public void run() {
                showSubscriptionDialog(title, details);
            }
        });
    }

    /**
     * Skipped when the screen is finishing. The first plan is preselected; OK launches billing for
     * the checked index, used as a position in the product's offer list, and the feature text
     * quotes the 60-second premium import limit.
     */
    void showSubscriptionDialog(String title, String[] subscriptions) {
        try {
            if (!isFinishing()) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.FullScreenAppCompatAlertDialogStyle);
                builder.setTitle(title);

                TextView tmpView = new TextView(SoundboardActivity.this);
                String details = "\n- Remove ads\n- Download/Share Videos\n- Import up to " + String.valueOf(60L) +
                        " seconds\n- Development support";
                tmpView.setText(details); // Your description here
                tmpView.setTextAppearance(R.style.FullScreenAppCompatAlertDialogStyle);
                tmpView.setPadding(70, 10, 10, 70); // Indent padding value in pixels

                builder.setView(tmpView);
                checkedSubscriptionIndex = 0;
                builder.setSingleChoiceItems(subscriptions, checkedSubscriptionIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkedSubscriptionIndex = which;
                    }
                 });

                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppLogger.info(logTag, "setSingleChoiceItems::checkedItem " + checkedSubscriptionIndex);
                        if (checkedSubscriptionIndex >= 0) {
                            launchPurchaseFlow(subscriptionDetails, checkedSubscriptionIndex);
                        }
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } catch (Exception ex) {
            AppLogger.error(logTag, "Dialog error:" + ex.getMessage());
        }
    }

    /**
     * Handles results of startActivityForResult calls: 314 from the recorder, 414 from the
     * settings screen, 315 a media query. A result that is not OK or carries no data counts toward
     * an interstitial instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 315) {
                Uri selectedVideo = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
                Cursor cursor = getContentResolver()
                        .query(selectedVideo, filePathColumn, null, null,
                                null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                int mMimeTypeIndex = cursor.getColumnIndex(filePathColumn[1]);
                String videoPath = cursor.getString(columnIndex);
                String mType = cursor.getString(mMimeTypeIndex);
                cursor.close();
            } else if (requestCode == 314) {
                String sFileName = "";
                long timestamp = 0;
                try {
                    sFileName = data.getStringExtra("fun.norletro.andanylo.RECORDED_FILENAME");
                    timestamp = data.getLongExtra("fun.norletro.andanylo.RECORDED_TIMESTAMP", 0);
                    // The recorder's timestamp is in seconds; a missing one becomes the current
                    // time in seconds, and both uses below multiply it by 1000.
                    if (timestamp == 0) {
                        timestamp = System.currentTimeMillis() / 1000;
                    }
                } catch (Exception ex) {
                    AppLogger.error(logTag, "NumberFormatException: " + ex.getMessage());
                }
                if (sFileName != null && !sFileName.isEmpty() && (soundAdapter != null)) {
                    // Rename the recording if a sound with this name already exists
                    String modFileName = sFileName;
                    // On a name clash, the recording's .3gpp file in the external cache is renamed
                    // to REC plus its time as yyMMddHHmmss, and the new sound takes that name.
                    if (memeRepository.findByName(sFileName) != null) {
                        String outputName = "REC" + new SimpleDateFormat("yyMMddHHmmss").format(timestamp * 1000);
                        try {
                            File recordedFile = new File(getExternalCacheDir() + File.separator + sFileName + ".3gpp");
                            File renamedFile = new File(getExternalCacheDir() + File.separator + outputName + ".3gpp");
                            if (recordedFile.exists()) {
                                recordedFile.renameTo(renamedFile);
                            }
                            if (renamedFile.exists()) {
                                recordedFile.delete();
                            }
                        } catch (Exception e) {

                        }
                        modFileName = outputName;
                    }
                    addSoundFromFile(modFileName, timestamp * 1000, ".3gpp");
                }

            } else if (requestCode == 414) {
                // ACTIVITY_CHILD_CONFIG
                try {
                    // Each flag set by the settings screen runs its own follow-up: the suggestion
                    // dialog, a new notification ask, a purchase restore or a billing connection,
                    // and the privacy form.
                    boolean updateSuggestions = data.getBooleanExtra("fun.norletro.andanylo.SUGGESTION_FROM_SETTINGS", false);
                    if (updateSuggestions) {
                        soundAdapter.showSuggestionDialog();
                    }
                    boolean restoreNotifications = data.getBooleanExtra("fun.norletro.andanylo.NOTIFICATIONS_FROM_SETTINGS", false);
                    if (restoreNotifications) {
                        askNotificationPermission();
                    }
                    boolean restorePremium = data.getBooleanExtra("fun.norletro.andanylo.REMOVEADS_FROM_SETTINGS", false);
                    if (restorePremium) {
                        if (isPremium()) {
                            restorePurchases();
                        } else {
                            connectBilling();
                        }
                    }
                    boolean needPrivacyForm = data.getBooleanExtra("fun.norletro.andanylo.CONSENTPRIVACY_FROM_SETTINGS", false);
                    if (needPrivacyForm) {
                        showConsentForm();
                    }
                } catch (Exception ex) {
                    AppLogger.error(logTag, "ACTIVITY_CHILD_CONFIG: " + ex.getMessage());
                }

            }
        } else {
            countPlayAndShowAd();
        }

    }
    /**
     * Set-up order matters: the theme comes before super, preferences and the repository before
     * checkVersionUpgrade, the adapter before the player and playback controller, and every
     * control view before initControls, because selecting a control redraws the reset button,
     * reverse label and reverse button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.AppTheme);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_soundboard);

        View rootView = findViewById(R.id.root_view);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply padding to the root view to avoid the navigation bar
            v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);

            return insets;
        });

        debugOverlay = new DebugOverlay(this);

        firebaseAuth = FirebaseAuth.getInstance();
        AppLogger.info(logTag, "F token " + firebaseAuth.getAccessToken(true));
        // Create channel to show notifications.
        try {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            // Creating a channel with an id that already exists updates it instead of adding
            // another; errors are ignored.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notifications_channel_description));
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(notificationChannel);
        } catch (Exception ignored) {
        }

        // onSharedPreferenceChanged acts only on the shake preference.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        memeRepository = SoundDatabase.getInstance(this);
        // True after a fresh install or a version change, which keeps scrollToTimestamp untouched during
        // that first merge.
        this.firstSync = checkVersionUpgrade();
        communityApi = MemeApi.getInstance();
        memeDownloader = DownloadManager.getInstance(getExternalCacheDir(), getResources().getString(R.string.cache_file_name));
        this.rootView = findViewById(R.id.root_view);
        this.toolbar = findViewById(R.id.main_toolbar);
        this.toolbar.setTitle("Memes");
        setSupportActionBar(this.toolbar);
        // null returns at once; the real section list arrives through the adapter listener.
        setSections(null);
        this.soundsRecyclerView = findViewById(R.id.soundsRecyclerView);

        // Three columns, with section headers that stick at the top.
        this.layoutManager = new StickyHeaderGridLayoutManager(3);
        layoutManager.setHeaderBottomOverlapMargin(getResources().getDimensionPixelSize(R.dimen.default_header_height));
        layoutManager.setHeaderStateChangeListener(new StickyHeaderGridLayoutManager.HeaderStateChangeListener() {
            @Override
            public void onHeaderStateChanged(int i, View header, StickyHeaderGridLayoutManager.HeaderState position, int headerLevel) {
                try {
                    if (position == StickyHeaderGridLayoutManager.HeaderState.STICKY) {
                        String role = ((SoundGridAdapter.SectionHeader) sectionHeaders.get(i)).getTitle();
                        if (role != null && role.length() == 4 && role.startsWith("20")) {
                            role = getString(R.string.nav_years);
                        }
                        if (!toolbar.getTitle().equals(role)) {
                            toolbar.setTitle(role);
                            if (role.equals(getString(R.string.nav_all))) {
                                allSoundsTab = true;
                            } else {
                                allSoundsTab = false;
                            }
                            invalidateOptionsMenu();
                        }
                    }
                } catch (Exception ex) {
                    // ignore wrong index
                }
            }
        });
        soundsRecyclerView.setItemAnimator(null);
        soundsRecyclerView.setLayoutManager(layoutManager);
        this.counterStore = CounterStore.getInstance(getApplicationContext(), this.preferences);
        this.soundAdapter = new SoundGridAdapter(this, null,
                preferences,
                communityApi, counterStore);

        soundAdapter.setListener(new SoundGridAdapter.Listener() {
            @Override
            public void setSections(List sections) {
                AppLogger.info(logTag,"onDataLoaded");
                SoundboardActivity.this.setSections(sections);
            }

            @Override
            public void setPlaying(boolean state) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateClearLabel(state);
                    }
                });
            }

            // The adapter's scroll request carries [section, item]; updateUi redraws and scrolls
            // there.
            @Override
            public void scrollToSound(int[] values) {
                updateUi(values);
            }

            // Downloads requested by the adapter take the same path as a sync.
            @Override
            public void prefetchSounds(HashMap items) {
                downloadCommunityMemes(items);
            }
            @Override
            public void showContextMenu(View view, SoundItem item) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSoundMenu(view, item);
                    }
                });

            }

        });
        // The new player replaces the static one of any earlier instance; createdPlayer records
        // ownership for onDestroy.
        soundPlayer = createdPlayer = new SoundPlayer(getApplicationContext());
        // The last argument comes from the video_set_ringtone preference, true by default.
        playbackController = new VideoDispatcher(this, soundPlayer, this.soundsRecyclerView, this.soundAdapter, preferences.getBoolean(getResources().getString(R.string.video_set_ringtone), true));
        playbackController.setOverlay(debugOverlay);
        playbackController.start();

        // Starts the first database load; its result arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(R.id.sound_grid_item, null, this);

        this.clearLabel = findViewById(R.id.clean);
        clearLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing stops every sound and redraws the grid.
                updateClearLabel(false);

                soundPlayer.stopAll();

                soundAdapter.refreshAll();
            }
        });
        clearLabel.setTextColor(getResources().getColor(R.color.buttonDefaultPressedColor));

        this.reverseLabel = findViewById(R.id.reverse);
        this.reverseLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LinearLayout panel = findViewById(R.id.speed_panel);
                // The reverse label shows or hides the options panel; the reverse button is what
                // toggles reverse.
                panel.setVisibility(optionsPanelShown ? View.GONE : View.VISIBLE);
                optionsPanelShown = !optionsPanelShown;
            }
        });
        this.searchView = findViewById(R.id.search_bar);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                AppLogger.info(logTag, "onQueryTextChange[" + newText + "]");
                // Typing and submitting share one path, and a query equal to the current one is
                // not reloaded.
                return onQueryTextSubmit(newText);
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                if (!searchQuery.equals(newText)) {
                    searchQuery = newText;
                    AppLogger.error(logTag, "onQueryTextSubmit: " + newText);
                    soundAdapter.loadSoundsAsync(newText);
                }
                return true;
            }
        });

        this.searchToggleButton = findViewById(R.id.search_button);
        searchToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleSearch();
            }
        });

        this.speedLabel = findViewById(R.id.speed_label);

        this.speedSeekBar = findViewById(R.id.speedValue);
        this.speedSeekBar.setProgress((int) 10);
        this.speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Positions below 2 are raised to 2, so the smallest factor is 0.2x; only user
                // moves are applied here.
                if (value < 2) value = 2;
                if (fromUser) {
                    applyControlValue(value, fromUser, true);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
               // Releasing the seek bar counts as one tweak toward an interstitial.
               countPlayAndShowAd();
            }
        });
        this.resetButton = findViewById(R.id.button_reset);
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetControls();
            }
        });
        this.reverseButton = findViewById(R.id.button_reverse);
        this.reverseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleReverse(true);
            }
        });

        this.linkButton = findViewById(R.id.button_link);
        this.linkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pitchLinked = !pitchLinked;
                saveBoolPref(R.string.pitch_linked, pitchLinked);
                updateLinkButton();
            }
        });
        try {
            // Restored from preferences before the link button is drawn.
            pitchLinked = preferences.getBoolean(getResources().getString(R.string.pitch_linked), false);
        } catch (Exception e) {
        }
        updateLinkButton();
        resetDistortionGain();
        initControls();

        this.playModeLabel = findViewById(R.id.playmode);
        SoundPlayer localSoundPlayer = soundPlayer;
        // Play mode starts as normal, matching the label.
        localSoundPlayer.setPlayMode(SoundPlayer.PlayMode.NORMAL);
        this.playModeLabel.setText(getResources().getString(R.string.play_normal));
        this.playModeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = view.getContext();
                final PopupMenu popup = new PopupMenu(context, view);
                popup.getMenuInflater().inflate(R.menu.menu_play, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_multi:
                                playModeLabel.setText(getResources().getString(R.string.play_multi));
                                soundPlayer.setPlayMode(SoundPlayer.PlayMode.MULTI);
                                break;
                            case R.id.action_repeat:
                                playModeLabel.setText(getResources().getString(R.string.play_repeat));
                                soundPlayer.setPlayMode(SoundPlayer.PlayMode.REPEAT);
                                break;
                            case R.id.action_norm:
                                playModeLabel.setText(getResources().getString(R.string.play_normal));
                                soundPlayer.setPlayMode(SoundPlayer.PlayMode.NORMAL);
                                break;
                            case R.id.action_simple:
                                playModeLabel.setText(getResources().getString(R.string.play_simple));
                                soundPlayer.setPlayMode(SoundPlayer.PlayMode.SIMPLE);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });


        this.sortLabel = findViewById(R.id.sort);
        sortLabel.setText(getResources().getString(R.string.sort_date));
        this.sortLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = view.getContext();
                PopupMenu popup = new PopupMenu(context, view);
                popup.getMenuInflater().inflate(R.menu.menu_sort, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_az:
                                sortLabel.setText(getResources().getString(R.string.sort_az));
                                soundAdapter.applySortOrder(SoundGridAdapter.SortOrder.AZ);
                                break;
                            case R.id.action_za:
                                sortLabel.setText(getResources().getString(R.string.sort_za));
                                soundAdapter.applySortOrder(SoundGridAdapter.SortOrder.ZA);
                                break;
                            case R.id.action_played:
                                sortLabel.setText(getResources().getString(R.string.sort_played));
                                soundAdapter.applySortOrder(SoundGridAdapter.SortOrder.PLAYED);
                                break;
                            case R.id.action_popular:
                                sortLabel.setText(getResources().getString(R.string.sort_popular));
                                // Load popular async
                                scheduleSortedLoad();
                                break;
                            case R.id.action_date:
                                sortLabel.setText(getResources().getString(R.string.sort_date));
                                soundAdapter.applySortOrder(SoundGridAdapter.SortOrder.ADDED);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        // Consent is requested before any ad is loaded; ads start from requestConsent once
        // allowed.
        requestConsent();

        try {
            this.shakeDetector = new ShakeDetector(this, new ShakeDetector.ShakeListener() {
                @Override
                public void onShake() {
                    showToast("Shake sound: " + soundAdapter.pickRandomSoundName());
                }
            });
        } catch (Exception ex) {
            AppLogger.error(logTag, "Error creating ShakeDetector: " + ex.getMessage());
        }
        // The detector stays off until data has loaded or the screen resumes, and even then only
        // when its preference is set.
        if (shakeDetector != null) {
            shakeDetector.stopListening();
        }

        soundAdapter.setPlayer(soundPlayer);
        eventBus = EventBus.getDefault();
        soundAdapter.setCallback(eventBus);

        soundPlayer.setListener(eventBus);
        soundsRecyclerView.setAdapter(soundAdapter);
        soundsRecyclerView.setHasFixedSize(true);
        // This client's listener handles purchases made in the billing flow, passing each purchase
        // of a successful update (code 0) to handlePurchase.
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                if (billingResult.getResponseCode() == 0 && purchases != null) {
                    for (Object o : purchases) {
                        handlePurchase((Purchase) o);
                    }
                }
            }
            }).enablePendingPurchases().build();
        try {
            LinearLayout layout = this.findViewById(R.id.disable_ads_panel);
            layout.setVisibility(isPremium() ? View.GONE : View.VISIBLE);
        } catch (Exception e) {

        }
        // The subscription check, the review counter and the delayed notification ask run on every
        // creation, including after a restart.
        checkSubscription();
        countReviewPrompt();
        scheduleNotificationPermission();
        handleIntent(getIntent());

        // Create a new progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait..");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadCommunityLinks();
    }

    /**
     * Runs again after each invalidateOptionsMenu. The sync item is visible only on the all-sounds
     * section, with its icon chosen by the community state; the premium item is visible only to
     * premium users.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        statusMenuItem = menu.findItem(R.id.action_sync);
        if (statusMenuItem != null) {
            if (allSoundsTab) {
                int state = communityApi.getState();
                if (state == 2) {
                    Drawable drawable2 = ResourcesCompat.getDrawable(getResources(), R.drawable.anim_download, getTheme());
                    if (drawable2 instanceof Animatable) {
                        ((Animatable) drawable2).start();
                    }
                    statusMenuItem.setIcon(drawable2);
                } else if (state == 4) {
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.anim_download_more, getTheme());
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).start();
                    }
                    statusMenuItem.setIcon(drawable);
                } else if (state == 3) {
                    statusMenuItem.setIcon(R.drawable.ic_cloud_download);
                } else {
                    statusMenuItem.setIcon(R.drawable.ic_cloud_queue);
                }
            }
            statusMenuItem.setVisible(allSoundsTab);
        }
        premiumMenuItem = menu.findItem(R.id.pushpin_billing);
        if (premiumMenuItem != null) {
            boolean premium = isPremium();
            if (premium) {
                if (!premiumMenuItem.isVisible()) {
                    premiumMenuItem.setVisible(true);
                }
            } else {
                if (premiumMenuItem.isVisible()) {
                    premiumMenuItem.setVisible(false);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Saves the repository and counters and destroys the banner before the player is handled.
     */
    @Override
    protected void onDestroy() {
        AppLogger.error(logTag, "onDestroy");
        memeRepository.saveToDatabase();
        if (adView != null) {
            adView.destroy();
        }

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        // RingTone preview playback
        RingtoneUtils.stopPlayer();
        // A restarted screen is created before this one is destroyed and owns the static player
        // by then; only the player that this screen created is released here.
        if (soundPlayer == createdPlayer) {
            soundPlayer.release();
            if (eventBus.isRegistered(soundPlayer)) {
                eventBus.unregister(soundPlayer);
            }
        }
        if (counterStore != null) {
            counterStore.flush(); // save counters
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        AppLogger.info(logTag, "onNewIntent - starting");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * The sync item acts by state: 1 starts a new sync, 3 downloads the missing files, 4 cancels
     * downloads and sets 3; state 2 does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_sync:
                if (communityApi.getState() == 1) {
                    startCommunitySync();
                } else if (communityApi.getState() == 3) {
                    updateCommunityMemes();
                } else if (communityApi.getState() == 4) {
                    setUpdateState(3);
                    DownloadManager.cancelDownloads();
                }
                break;

            case R.id.action_my:
                // The import popup anchors to the toolbar item's view.
                setImportMediaPopup(findViewById(R.id.action_my));
                break;
            case R.id.action_search_enable:
                toggleSearch();
                break;
            case R.id.action_config: {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("soundsCount", memeRepository.getCount());
                intent.putExtra("soundsCountWithImage", memeRepository.countDownloaded());
                // The counts are passed to settings; its result returns as request code 414.
                startActivityForResult(intent, 414);
                break;
            }
            case R.id.pushpin_billing:
                restorePurchases();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops video playback, unsubscribes the player and adapter from EventBus, stops shake
     * detection, resets the player and pauses the banner; counters are saved before the screen
     * goes to the background.
     */
    @Override
    public void onPause() {
        if (playbackController != null) {
            playbackController.stop();
        }
        if (eventBus.isRegistered(soundPlayer)) {
            eventBus.unregister(soundPlayer);
        }
        if (eventBus.isRegistered(soundAdapter)) {
            eventBus.unregister(soundAdapter);
        }
        if (shakeDetector != null) {
            shakeDetector.stopListening();
        }
        soundPlayer.resetAll();

        if (adView != null) {
            adView.pause();
        }

        if (counterStore != null) {
            counterStore.saveCounters(); // save counters
        }
        super.onPause();
    }

    /**
     * Code 0 comes from checkAudioPermissions and shows a toast for each denied permission, the
     * storage one at most twice per instance; code 10 comes from the notification dialog. A grant
     * needs no action here beyond logging, since the user taps the record item again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length > 0) {
                for (int grantResultI = 0; grantResultI < permissions.length; grantResultI++) {
                    if (permissions[grantResultI].equals(android.Manifest.permission.RECORD_AUDIO)) {
                        if (grantResults[grantResultI] != PackageManager.PERMISSION_GRANTED) {
                            showToast("Please allow Microphone permission");
                        }
                    } else if (permissions[grantResultI].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[grantResultI] != PackageManager.PERMISSION_GRANTED) {
                            if (storagePermissionAsks <= 1) {
                                storagePermissionAsks++;
                                showToast("Please allow Storage permission");
                            }
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (permissions[grantResultI].equals(android.Manifest.permission.READ_MEDIA_VIDEO)) {
                                if (grantResults[grantResultI] != PackageManager.PERMISSION_GRANTED) {
                                    showToast("Please allow access to Video permission");
                                }
                            }
                            if (permissions[grantResultI].equals(android.Manifest.permission.READ_MEDIA_AUDIO)) {
                                if (grantResults[grantResultI] != PackageManager.PERMISSION_GRANTED) {
                                    showToast("Please allow access to Audio permission");
                                }
                            }
                            if (permissions[grantResultI].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                if (grantResults[grantResultI] != PackageManager.PERMISSION_GRANTED) {
                                    showToast("Please allow access to READ_EXTERNAL_STORAGE permission");
                                }
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 10) {
            if (grantResults.length > 0
                    && permissions.length > 0
                    && permissions[0].equals(android.Manifest.permission.POST_NOTIFICATIONS)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLogger.info(logTag,"FCM POST_NOTIFICATIONS enabled");
                } else {
                    showToast("Please allow Notifications permission");
                }

            }
        }

    }

    /**
     * Mirrors onPause: re-registers the EventBus subscribers if they are not already registered
     * and redraws the grid. It looks up subscriptions that are purchased (state 1) but not yet
     * acknowledged and passes them to handlePurchase, then re-pushes play counts and restarts
     * video playback.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (shakeDetector != null) {
            if(preferences.getBoolean(getResources().getString(R.string.shake_enabled), false)) {
                shakeDetector.startListening();
            }
        }
        if (!eventBus.isRegistered(soundPlayer)) {
            eventBus.register(soundPlayer);
        }
        if (!eventBus.isRegistered(soundAdapter)) {
            eventBus.register(soundAdapter);
        }
        if (soundAdapter != null) {
            soundAdapter.refreshAll();
        }
        // Do it always to reset state
        updateClearLabel(false);
        // Check existing VIP subscription (on app start/resume)
        if (billingClient != null) {
            SoundboardActivity activity = this;
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (billingResult, purchasesList) -> {
                if (billingResult.getResponseCode() == 0) {
                    // Iterate through the list of purchases and find the current active subscription
                    for (Purchase purchase : purchasesList) {
                        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                            activity.handlePurchase(purchase);
                        }
                    }
                }
            });

            checkSubscription();
        }
        scheduleLoadPopular();
        if (playbackController != null) {
            playbackController.start();
        }
    }

    /**
     * Only the shake preference is handled; reading it from preferences gives the new value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences aPrefs, String pref) {
        if (pref.equals(getResources().getString(R.string.shake_enabled))) {
            boolean shakeEnabled = preferences.getBoolean(getResources().getString(R.string.shake_enabled), false);
            if (shakeEnabled) {

                if (shakeDetector != null) {
                    shakeDetector.startListening();
                }
            } else {
                if (shakeDetector != null) {
                    shakeDetector.stopListening();
                }
            }
        }

    }

    /**
     * Each reward lets one share or download through onSoundMenuAction.
     */
    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        AppLogger.debug(logTag, "User earned reward: " + rewardItem.getAmount() + " " + rewardItem.getType());
        rewardCount++;
    }

    public void showToast(String message) {
        final Context context = this;
        try {
            android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
            AppLogger.info(logTag, "Toast message: " + message);
        } catch (Exception ex) {
            AppLogger.error(logTag, "Toast error: " + ex.getMessage());
        }
    }
    /**
     * The flag flips first, then the player's effects are reset and its reverse mode switched, and
     * the adapter follows. Only a user tap (bumpCounter true) that the player accepted counts
     * toward an interstitial; resetControls passes false.
     */
    public void toggleReverse(boolean bumpCounter) {
        reverseEnabled = !reverseEnabled;
        if (soundPlayer != null) {
            try {
                soundPlayer.resetEffects();
                boolean ok = soundPlayer.switchReverseMode(reverseEnabled);
                if (soundAdapter != null) {
                    soundAdapter.setReverseMode(reverseEnabled);
                }
                if (ok && bumpCounter) {
                    countPlayAndShowAd();
                }
            } catch (Exception ignored) {
            }
        }
        updateResetButton();
    }

    /**
     * Needs consentInformation, which requestConsent sets.
     */
    public boolean isConsentRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Three import routes: pick a file or record a video, both going through the trimmer into
     * convertVideoToAudio, or record audio in the recorder, which first needs the permissions from
     * checkAudioPermissions.
     */
    public void setImportMediaPopup(View clickedView) {
        final Context context = clickedView.getContext();
        PopupMenu popup = new PopupMenu(context, clickedView);
        popup.getMenuInflater().inflate(R.menu.menu_import_media, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                          switch (item.getItemId()) {
                            case R.id.action_import_video:
                                pickVideo();
                                break;
                            case R.id.action_record_video:
                                recordVideo();
                                break;
                            case R.id.action_record_audio:
                                // Check permissions
                                if (checkAudioPermissions()) {
                                    startRecorder();
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });

        popup.show();
    }

    /**
     * Starts the purchase of the chosen offer; choiceNumber indexes the product's offer list, and
     * productDetails comes from the last product query.
     */
    void launchPurchaseFlow(ProductDetails productDetails, int choiceNumber) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(choiceNumber)).getOfferToken())
                        .build()
        );

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    // Update UI if anything changed or just created
    protected void updateUi(int[] indexValues) {
        // indexValues, when given, is [section, item within section]; the work runs on the UI
        // thread, and errors from stale positions are logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    soundAdapter.notifyAllSectionsDataSetChanged();
                    if (indexValues != null) {
                        int position = soundAdapter.getSectionItemPosition(indexValues[0], indexValues[1]);
                        soundsRecyclerView.scrollToPosition(position);
                    }

                } catch (Exception ex) {
                    AppLogger.error(logTag, "Exception on UpdateUI(): " + ex.getMessage());
                }
            }
        });

    }

    /**
     * Acknowledges an unacknowledged purchase; purchases already acknowledged are left alone. If
     * acknowledgment succeeds (code 0) and the purchase is in purchased state (1), premium is
     * granted unless already set, which restarts the screen; any other result falls back to the
     * throttled subscription check.
     */
    void handlePurchase(Purchase purchase) {

        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            SoundboardActivity activity = this;
            billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    billingResult -> {
                        if (billingResult.getResponseCode() == 0
                                && purchase.getPurchaseState() == 1) {
                            // Grant entitlement to the user.
                            if (!isPremium()) {
                                activity.onPremiumPurchased();
                            }
                        } else {
                            checkSubscription();
                        }
                    });
            AppLogger.info(logTag, "Purchase Token: <redacted>");
            AppLogger.info(logTag, "Purchase Time: " + purchase.getPurchaseTime());
            AppLogger.info(logTag, "Purchase OrderID: " + purchase.getOrderId());
        }
    }

    /**
     * Joins the sound's preview image and its mp3 into an mp4 in the Downloads subfolder, then
     * shares or saves it through shareSound; the default preview name skips all of this. The
     * preview bytes come from one of three places: a user recording's own file, a bundled asset,
     * or a slice of the shared cache file at the stored offset and length. If the conversion fails
     * or sharing the video returns false, the mp3 is sent instead.
     */
    public void extractVideoAudio(File mp3File, SoundItem memeEntry, boolean runIntent, boolean withImage) {
        String assetImage = memeEntry.getAssetImage();
        if (!"defaultgif.gif".equalsIgnoreCase(assetImage)) {
            boolean conversionStarted = false;
            boolean sendAudio = false;
            try {
                long startMillis = System.currentTimeMillis();
                RandomAccessFile assetStream = null;
                InputStream input = null;
                int assetSize;
                if (memeEntry.isMyRecords() && memeEntry.getAssetPath() != null) {
                    assetStream = new RandomAccessFile(memeEntry.getAssetPath(), "r");
                    assetSize = (int) assetStream.length();
                } else if (memeEntry.getAssetPath() == null) {
                    if (assetImage == null) {
                        assetImage = soundAdapter.cacheFileName(memeEntry.getTitle());
                    }
                    input = getAssets().open(assetImage);
                    assetSize = input.available();
                } else {
                    String assetPath = getExternalCacheDir() + File.separator + getResources().getString(R.string.cache_file_name);
                    assetStream = new RandomAccessFile(assetPath, "r");
                    assetStream.seek(memeEntry.getAssetOffset());
                    assetSize = memeEntry.getAssetLength();
                }
                byte[] assetBytes = new byte[assetSize];
                if (input != null) {
                    input.read(assetBytes, 0, assetSize);
                    input.close();
                } else {
                    assetStream.readFully(assetBytes, 0, assetSize);
                    assetStream.close();
                }
                // A temporary copy in the internal cache gives FFmpeg a real file path; the start
                // time keeps names apart between exports.
                final String tmpGifPath = getCacheDir() + File.separator + ".tmpconvert_" + startMillis + "_in.gif";
                OutputStream outStream = new FileOutputStream(tmpGifPath);
                outStream.write(assetBytes, 0, assetSize);
                outStream.close();

                final File filePath = getDownloadFile(memeEntry.getLabel().trim() + (withImage ? "" : "(1)") + ".mp4");
                try {
                    // Fall back to an alternative file name if the old video can't be replaced
                    if (filePath == null || filePath.exists() && !filePath.delete()) {
                        if (withImage) {
                            extractVideoAudio(mp3File, memeEntry, runIntent, false);
                        }
                        return;
                    }
                } catch (Exception ex) {
                }

                final String video = filePath.getAbsolutePath();
                progressDialog.show();

                final String command = "-loglevel debug -i \"" + tmpGifPath + "\"  -i \"" + mp3File.getAbsolutePath() + "\"  -strict -2 -vf format=yuv420p -profile:v baseline -y  \"" + video + "\"";

                // Set before the async call, so an exception after this point does not also send
                // the mp3 from the catch block.
                conversionStarted = true;
                FFmpegKit.executeAsync(command, session -> {
                    ReturnCode returnCode = session.getReturnCode();
                    boolean result = false;
                    if (ReturnCode.isSuccess(returnCode)) {
                        try {
                            File outputFile = new File(video);
                            result = shareSound(outputFile, "video/mp4", memeEntry.getLabel(), runIntent);
                            // After a share the video file is deleted; after a download the mp3
                            // written next to it is deleted, leaving only the video.
                            if (runIntent && outputFile.exists()) {
                                outputFile.delete();
                            }
                            if (!runIntent) {
                                if (mp3File.exists()) {
                                    mp3File.delete();
                                }
                            }
                            File tmpGif = new File(tmpGifPath);
                            if (tmpGif.exists()) {
                                tmpGif.delete();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppLogger.debug(logTag, "Async command execution failed with returnCode " + returnCode);
                    }
                    if (!result) {
                        AppLogger.error(logTag, "Try to send audio ");
                        shareSound(mp3File, "audio/mp3", memeEntry.getLabel(), runIntent);
                    }
                    progressDialog.dismiss();
                });
            } catch (Exception ex) {
                AppLogger.info(logTag, "Error extract .MP4: " + assetImage + ", , " + memeEntry.getTitle());
                sendAudio = !conversionStarted;
            }
            if (sendAudio) {
                AppLogger.error(logTag, "Try to send aodio ");
                shareSound(mp3File, "audio/mp3", memeEntry.getLabel(), runIntent);
            }
        }

    }

    /**
     * Order matters: the ordinals index the static controls list.
     */
    private enum ControlType {
        CONTROL_CURRENT_SPEED,
        CONTROL_CURRENT_PITCH,
        CONTROL_CURRENT_DISTORTION,
        CONTROL_CURRENT_REVERB;
	}
    /**
     * Settings of one control, kept in the static controls list: currentValue is what
     * updateResetButton compares with defaultValue, and button is rebound to the current views by
     * initControls.
     */
    private static class ControlState {
        protected int currentValue;
        protected int buttonId;
        protected int defaultValue;
        protected Button button;
        protected int minValue;
        protected int maxValue;
        protected String label;
        protected boolean selected;
        protected SoundboardActivity.ControlType control;

        public ControlState(String label, int minValue, int maxValue, int currentValue, int defaultValue, boolean selected, ControlType control, int id) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.currentValue = currentValue;
            this.defaultValue = defaultValue;
            this.label = label;
            this.selected = selected;
            this.control = control;
            this.buttonId = id;
        }
    }
}
