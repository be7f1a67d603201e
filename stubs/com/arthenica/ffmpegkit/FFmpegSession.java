// Stand-in for com.arthenica.ffmpegkit.FFmpegSession (ffmpeg-kit, not served here): one run of /usr/bin/ffmpeg.
package com.arthenica.ffmpegkit;

public class FFmpegSession {

    private final String[] arguments;
    private volatile ReturnCode returnCode;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    String[] getArguments() {
        return arguments;
    }

    /** The exit code of ffmpeg, or null while it is still running. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    void setReturnCode(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }
}
