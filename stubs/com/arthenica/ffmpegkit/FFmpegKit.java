// Stand-in for com.arthenica.ffmpegkit.FFmpegKit (ffmpeg-kit, not served here): hands the command line on to
// Debian's /usr/bin/ffmpeg on a background thread and reports its real exit code.
package com.arthenica.ffmpegkit;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FFmpegKit {

    private static final String TAG = "ffmpeg-kit";
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ffmpeg-kit-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private FFmpegKit() {
    }

    /** Starts ffmpeg with the given arguments; the callback is called on the background thread when it ends. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        final FFmpegSession session = new FFmpegSession(parseArguments(command));
        executor.execute(() -> {
            session.setReturnCode(new ReturnCode(run(session.getArguments())));
            if (completeCallback != null) {
                try {
                    completeCallback.apply(session);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in the session complete callback", e);
                }
            }
        });
        return session;
    }

    /** Splits on spaces; a single- or double-quoted part stays one argument and loses its quotes. */
    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingle = false;
        boolean inDouble = false;
        boolean quoted = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                quoted = true;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
                quoted = true;
            } else if (c == ' ' && !inSingle && !inDouble) {
                if (current.length() > 0 || quoted) {
                    arguments.add(current.toString());
                }
                current.setLength(0);
                quoted = false;
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0 || quoted) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }

    /** Runs ffmpeg to its end and returns its exit code; its output is drained and logged on failure. */
    private static int run(String[] arguments) {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(FFMPEG);
        // Never wait for an answer on stdin (e.g. the overwrite question when -y is missing).
        commandLine.add("-nostdin");
        for (String argument : arguments) {
            commandLine.add(argument);
        }
        StringBuilder tail = new StringBuilder();
        try {
            Process process = new ProcessBuilder(commandLine)
                    .redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .start();
            byte[] buffer = new byte[8192];
            try (InputStream output = process.getInputStream()) {
                int n;
                while ((n = output.read(buffer)) != -1) {
                    tail.append(new String(buffer, 0, n));
                    if (tail.length() > 16384) {
                        tail.delete(0, tail.length() - 8192);
                    }
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != ReturnCode.SUCCESS) {
                Log.w(TAG, "ffmpeg " + String.join(" ", arguments) + " exited with " + exitCode + ":\n" + tail);
            }
            return exitCode;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 255;
        } catch (Exception e) {
            Log.e(TAG, "ffmpeg could not be run", e);
            return 1;
        }
    }
}
