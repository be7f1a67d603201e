// Stand-in for com.gowtham.library.utils.CompressOption (android-video-trimmer 1.7, not served here): the
// compression asked for; the stand-in trimmer copies the streams and does not re-encode with it.
package com.gowtham.library.utils;

import java.io.Serializable;

public class CompressOption implements Serializable {

    private final int frameRate;
    private final String bitRate;
    private final int width;
    private final int height;

    public CompressOption(int frameRate, String bitRate, int width, int height) {
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.width = width;
        this.height = height;
    }
}
