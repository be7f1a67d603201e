// Stand-in for com.gowtham.library.utils.TrimType (android-video-trimmer 1.7, not served here).
package com.gowtham.library.utils;

public enum TrimType {
    DEFAULT,
    FIXED_DURATION,
    MIN_DURATION,
    MIN_MAX_DURATION
}
