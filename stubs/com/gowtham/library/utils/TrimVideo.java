// Stand-in for com.gowtham.library.utils.TrimVideo (android-video-trimmer 1.7, not served here): starts the stand-in
// trimmer activity and reads the trimmed file's path from its result.
package com.gowtham.library.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

public class TrimVideo {

    private TrimVideo() {
    }

    public static ActivityBuilder with(String uri) {
        return new ActivityBuilder(uri);
    }

    /** The trimmed file's absolute path from the trimmer's result, or "" when it holds none. */
    public static String getTrimmedPath(Intent data) {
        String path = data == null ? null : data.getStringExtra(TrimActivity.EXTRA_TRIMMED_PATH);
        return path != null ? path : "";
    }

    public static class ActivityBuilder {

        private final String uri;
        private CompressOption compressOption;
        private TrimType trimType = TrimType.DEFAULT;
        private long minSeconds;
        private long maxSeconds;
        private String locale;

        ActivityBuilder(String uri) {
            this.uri = uri;
        }

        public ActivityBuilder setCompressOption(CompressOption compressOption) {
            this.compressOption = compressOption;
            return this;
        }

        public ActivityBuilder setTrimType(TrimType trimType) {
            this.trimType = trimType;
            return this;
        }

        public ActivityBuilder setMinMaxDuration(long minSeconds, long maxSeconds) {
            this.minSeconds = minSeconds;
            this.maxSeconds = maxSeconds;
            return this;
        }

        public ActivityBuilder setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        public void start(Activity activity, ActivityResultLauncher<Intent> launcher) {
            Intent intent = new Intent(activity, TrimActivity.class)
                    .putExtra(TrimActivity.EXTRA_URI, uri)
                    .putExtra(TrimActivity.EXTRA_COMPRESS_OPTION, compressOption)
                    .putExtra(TrimActivity.EXTRA_TRIM_TYPE, trimType)
                    .putExtra(TrimActivity.EXTRA_MIN_DURATION, minSeconds)
                    .putExtra(TrimActivity.EXTRA_MAX_DURATION, maxSeconds)
                    .putExtra(TrimActivity.EXTRA_LOCALE, locale);
            launcher.launch(intent);
        }
    }
}
