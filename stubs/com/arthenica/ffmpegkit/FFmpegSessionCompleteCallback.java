// Stand-in for com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback (ffmpeg-kit, not served here).
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {

    /** Called on the background thread that ran the session, once ffmpeg has exited. */
    void apply(FFmpegSession session);
}
