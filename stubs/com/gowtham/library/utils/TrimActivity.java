// Stand-in for the trimmer screen of android-video-trimmer 1.7 (not served here): copies the input into the cache,
// keeps its first max seconds with the ffmpeg stand-in and returns the trimmed file's path.
package com.gowtham.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TrimActivity extends Activity {

    public static final String EXTRA_URI = "trim_video_uri";
    public static final String EXTRA_COMPRESS_OPTION = "trim_compress_option";
    public static final String EXTRA_TRIM_TYPE = "trim_type";
    public static final String EXTRA_MIN_DURATION = "trim_min_duration";
    public static final String EXTRA_MAX_DURATION = "trim_max_duration";
    public static final String EXTRA_LOCALE = "trim_locale";
    public static final String EXTRA_TRIMMED_PATH = "trimmed_video_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        final String input = getIntent().getStringExtra(EXTRA_URI);
        final long maxSeconds = getIntent().getLongExtra(EXTRA_MAX_DURATION, 0);
        if (input == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        new Thread(() -> trim(input, maxSeconds), "trimmer").start();
    }

    /** Copies the input to the cache, asks ffmpeg whether it holds a video stream, then trims it. */
    private void trim(String input, long maxSeconds) {
        long stamp = System.currentTimeMillis();
        Uri uri = Uri.parse(input);
        String extension = extensionOf(uri);
        final File copy = new File(getCacheDir(), "trim_in_" + stamp + "." + extension);
        try (InputStream in = open(uri, input); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            copy.delete();
            finishWith(new File(getCacheDir(), "trim_out_" + stamp + "." + extension));
            return;
        }
        final String limit = maxSeconds > 0 ? " -t " + maxSeconds : "";
        String probe = "-i \"" + copy.getAbsolutePath() + "\" -map 0:V:0 -frames:v 1 -f null -";
        FFmpegKit.executeAsync(probe, probeSession -> {
            boolean video = ReturnCode.isSuccess(probeSession.getReturnCode());
            // Audio-only input stays audio: aac, the format the caller adds as it is.
            File output = new File(getCacheDir(), "trim_out_" + stamp + "." + (video ? extension : "aac"));
            String command = "-i \"" + copy.getAbsolutePath() + "\"" + limit
                    + (video ? " -c copy" : " -vn -c:a aac") + " -y \"" + output.getAbsolutePath() + "\"";
            FFmpegKit.executeAsync(command, session -> {
                copy.delete();
                if (!ReturnCode.isSuccess(session.getReturnCode())) {
                    output.delete();
                }
                finishWith(output);
            });
        });
    }

    private InputStream open(Uri uri, String input) throws Exception {
        if (uri.getScheme() == null) {
            return new FileInputStream(input);
        } else if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return getContentResolver().openInputStream(uri);
    }

    /** The extension of the input's name, else of its MIME type, else mkv (a container that takes any streams). */
    private String extensionOf(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            return name.substring(dot + 1).toLowerCase();
        }
        try {
            String type = "content".equals(uri.getScheme()) ? getContentResolver().getType(uri) : null;
            String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (extension != null) {
                return extension;
            }
        } catch (Exception ignored) {
        }
        return "mkv";
    }

    /** Finishes with RESULT_OK and the output's path; a failed trim leaves no file there, which the caller checks. */
    private void finishWith(File output) {
        runOnUiThread(() -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TRIMMED_PATH, output.getAbsolutePath()));
            finish();
        });
    }
}
