/*
 * Records one microphone clip to a 3GPP file in the external cache directory, plays it back, lets
 * the user rename it and returns its name and start time to the caller. The play/pause button
 * changes role by having its listener replaced: setRecordListener starts a take,
 * setStopRecordListener ends it, and setPlayerListeners switches it to play and pause. One
 * CountDownTimer field is shared by the recording and playback tickers, so cancelTimer runs before
 * either starts. A take ends on the button or when the recorder reports its duration cap through
 * onInfo; both paths reach finishRecording, which stops the recorder and opens the same file in a
 * MediaPlayer. Back deletes the file, while save returns RESULT_OK.
 */
package fun.norletro.andanylo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;

public class RecorderActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
        MediaRecorder.OnInfoListener {
    private TextView statusText;
    private TextView timeText;
    private TextView nameText;
    private MediaPlayer player;
    private SeekBar seekBar;
    private int playbackPosition;
    MediaRecorder recorder;
    CountDownTimer timer;
    /**
     * Position in milliseconds that cancelTimer and getFormattedPosition show; during recording it
     * counts elapsed time, during playback it mirrors the player.
     */
    int currentPosition = 0;
    int recordStart;
    int recordPosition;
    /**
     * Recorder cap in milliseconds; onCreate replaces it with the value from the launching intent.
     */
    int durationLimit = 10000;
    private Button saveButton;
    private ImageButton playPauseButton;
    private ImageButton stopButton;
    private ImageButton forwardButton;
    private int duration;
    private String fileName;
    private String recordingName;
    /**
     * Seconds since the epoch at which the take was started, returned with the result.
     */
    private long recordedAt;
    private String filePath;

    @Override
    public void onCompletion(MediaPlayer mp) {
        cancelTimer();
        playPauseButton.setImageResource(R.drawable.ic_play);
        seekBar.setProgress(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_activity);
        long limit = getIntent().getLongExtra("fun.norletro.andanylo.RecorderActivity.durationLimit", 10L);
        // The extra is in seconds and defaults to 10; the cast applies to limit before the
        // multiply, so an extra of 15 gives 15000 ms for setMaxDuration.
        durationLimit = (int) limit * 1000;
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyMaterialAlertDialog);
        builder.setTitle(getResources().getString(R.string.rename_file));

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setText(recordingName);
        input.setTextSize(32f);
        input.setTextColor(getResources().getColor(R.color.light_blue));
        builder.setView(input);

        builder.setIcon(R.drawable.ic_list);

        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Everything except ASCII letters, digits and spaces is removed before trimming,
                // so "My take #2!" becomes "My take 2".
                String newName = input.getText().toString().replaceAll("[^a-zA-Z0-9 ]", "").trim();

                // An empty result or the current name leaves everything as it is.
                if (!newName.isEmpty() && newName.compareTo(recordingName)!=0) {
                    // Names are capped at 24 characters before the new path is built from them.
                    newName = newName.substring(0, Math.min(newName.length(), 24));
                    String newPath = buildRecordingPath(newName);

                    // Name, file name and path change only after the file has really moved, so
                    // they keep pointing at the file on disk.
                    if (renameFile(filePath, newPath)) {
                        recordingName = newName;
                        fileName = recordingName + ".3gpp";
                        filePath = newPath;

                        nameText.setText(recordingName);
                    }
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private String buildRecordingPath(String recordingName) {
        return getExternalCacheDir() + File.separator + recordingName + ".3gpp";
    }

    /**
     * Pausing stores the position and stops the ticker, and resuming restarts it; with no player
     * nothing happens, and player errors are swallowed.
     */
    private void togglePlayback() {
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    currentPosition = player.getCurrentPosition();
                    cancelTimer();
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    statusText.setText("");
                    statusText.setTextColor(Color.WHITE);
                    timeText.setTextColor(Color.WHITE);
                } else {
                    player.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    statusText.setText(getResources().getString(R.string.play_label));
                    statusText.setTextColor(Color.GREEN);
                    timeText.setTextColor(Color.GREEN);
                    startPlaybackTimer();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops the record ticker first so it no longer advances the time, resets the counters, then
     * shows the playback controls that bindViews hid.
     */
    private void finishRecording() {
        cancelTimer();
        stopButton.setEnabled(true);
        forwardButton.setEnabled(true);
        playPauseButton.setImageResource(R.drawable.ic_pause);
        seekBar.setProgress(0);
        statusText.setEnabled(false);
        statusText.setText(getResources().getString(R.string.play_label));
        statusText.setTextColor(Color.GREEN);
        timeText.setTextColor(Color.GREEN);
        stopButton.setEnabled(true);
        stopButton.setVisibility(View.VISIBLE);
        forwardButton.setEnabled(true);
        forwardButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);

        currentPosition = 0;
        recordStart = 0;
        recordPosition = 0;
        timeText.setText(getResources().getString(R.string.position_label));

        if (recorder != null) {
            try {
                // stop finalizes the file before the player opens it; after onInfo has already
                // stopped the recorder, this call throws and the exception is ignored.
                recorder.stop();
                recorder.reset();
            } catch (Exception ex) {
            }
        }

        // Playback starts as soon as recording ends; setPlayerListeners then takes the play/pause
        // button away from the stop-record handler.
        startPlayer(null);

        setPlayerListeners();

        // The ticker is started only if the player really began playing.
        if (player.isPlaying())
            startPlaybackTimer();
    }

    private void releaseResources() {
        // The timer is cancelled before the player is released, so no later tick reads a released
        // player.
        cancelTimer();
        releasePlayer();
        releaseRecorder();
    }
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void saveAndFinish() {
        // Clearing timeText makes cancelTimer skip its text update while resources are released.
        timeText = null;
        releaseResources();

        Intent resultIntent = new Intent();
        // The caller receives the bare recording name without the .3gpp extension, plus the start
        // time in seconds.
        resultIntent.putExtra("fun.norletro.andanylo.RECORDED_FILENAME", recordingName);
        resultIntent.putExtra("fun.norletro.andanylo.RECORDED_TIMESTAMP", recordedAt);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void seekTo(int progress) {
        try {
            // Progress is in milliseconds, because updateDuration set the seek bar maximum to the
            // clip length.
            playbackPosition = progress;
            currentPosition = playbackPosition;
            timeText.setText(formatTime(playbackPosition));
            if (player != null) {
                player.seekTo(playbackPosition);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Minutes and seconds come from integer division, and the tenths digit is the third character
     * from the end of the seconds printed with three decimals; counting from the end works
     * whatever the locale's decimal separator is. For 75432 ms this gives 1 minute, 15 seconds and
     * "75.432", whose tenths digit is 4, so the result is "01:15.4".
     */
    public String formatTime(int milliseconds) {
        return String.format("%02d:%02d.%c", (milliseconds / 1000) / 60, (milliseconds / 1000) % 60,
                String.format("%.3f", (float) milliseconds / 1000).charAt(String.format("%.3f", (float) milliseconds / 1000).length() - 3));
    }

    public String getFormattedPosition() {
        return formatTime(currentPosition);
    }

    public boolean renameFile(String oldPath, String newPath) {
        try {
            File from = new File(oldPath);
            File to = new File(newPath);
            // Only runs when the source exists and the target does not, so an existing file with
            // the new name is never overwritten.
            if (from.exists() && !to.exists()) {
                from.renameTo(to);
                // Success is judged by whether the target exists, not by the return value of
                // renameTo.
                if (to.exists()) {
                    from.delete();
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        // Also returned when either file check fails or any exception is thrown.
        return false;
    }

    public void updateDuration() {
        // Needs a non-null player; startPlayer calls it once playback has begun.
        playbackPosition = player.getCurrentPosition();
        duration = player.getDuration();
        // Setting the maximum to the length in milliseconds lets seek bar progress go straight to
        // player.seekTo.
        seekBar.setMax(duration);
    }

    public void seekToEnd() {
        try {
            if (player != null) {
                // The position jumps to the clip length, and the bar is filled to match even if
                // the player is missing.
                currentPosition = player.getDuration();
                player.seekTo(currentPosition);
            }
        } catch (Exception ex) {
        }
        timeText.setText(getFormattedPosition());
        seekBar.setProgress(seekBar.getMax());
    }

    public void stopPlayback() {
        try {
            // Rewinds without pausing, so a clip that is playing continues from the start.
            if (player != null)
                player.seekTo(0);
        } catch (Exception ex) {
        }
        currentPosition = 0;
        timeText.setText(getResources().getString(R.string.position_label));
        seekBar.setProgress(0);
    }

    public void bindViews() {
        stopButton = findViewById(R.id.bt_stop);
        playPauseButton = findViewById(R.id.bt_playPause);
        forwardButton = findViewById(R.id.bt_forward);
        // At first the controls are set up for recording: stop, forward and save stay hidden until
        // finishRecording shows them.
        stopButton.setEnabled(false);
        stopButton.setVisibility(View.INVISIBLE);
        forwardButton.setEnabled(false);
        forwardButton.setVisibility(View.INVISIBLE);
        statusText = findViewById(R.id.tx_status);
        timeText = findViewById(R.id.tx_position);
        nameText = findViewById(R.id.tx_name);
        seekBar = findViewById(R.id.seekBar);
        // 99 is only a placeholder maximum until updateDuration sets it to the clip length.
        seekBar.setMax(99);
        seekBar.setProgress(0);
        saveButton = findViewById(R.id.bt_save);
        saveButton.setVisibility(View.INVISIBLE);
        // Sets the first role of the play/pause button, so the first tap starts recording.
        setRecordListener();
    }

    public void setPlayerListeners() {
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekToEnd();
            }
        });
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek, so setProgress calls from the playback ticker do
                // not cause seeks of their own.
                if (fromUser) seekTo(bar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once more to the final thumb position when the drag ends.
                seekTo(seekBar.getProgress());
            }
        });
    }

    public void setRecordListener() {
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPauseButton.setEnabled(true);
                playPauseButton.setImageResource(R.drawable.ic_record);
                statusText.setText(getResources().getString(R.string.record_label));
                statusText.setTextColor(Color.RED);
                timeText.setTextColor(Color.RED);
                try {
                    long now = System.currentTimeMillis();
                    // The name gets the local date and time as two digits each for year, month,
                    // day, hour, minute and second after "REC".
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
                    String datePart = simpleDateFormat.format(now);
                    recordedAt = now / 1000;
                    recordingName = "REC" + datePart;
                    fileName = recordingName + ".3gpp";
                    filePath = getExternalCacheDir() + File.separator + fileName;
                    nameText.setText(recordingName);
                    // A full bar (maximum 99) stands for a take in progress.
                    seekBar.setProgress(99);
                    // The stop handler is set before startRecording so that, on failure, the
                    // setRecordListener call in its catch block replaces it and the button records
                    // again.
                    setStopRecordListener();
                    startRecording();
                } catch (Exception ex) {
                }
                // Runs only when the recorder started.
                if (recorder != null) {
                    startRecordTimer();
                }
            }
        });
    }

    /**
     * Ends the take on the next tap.
     */
    public void setStopRecordListener() {
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishRecording();
            }
        });
    }

    public void startPlaybackTimer() {
        cancelTimer();

        // A total of Long.MAX_VALUE makes this an open-ended ticker every 100 ms that runs until
        // cancelTimer; the ticker's onFinish is not reached in practice.
        timer = new CountDownTimer(Long.MAX_VALUE, 100) {
            @Override
            public void onTick(long l) {
                try {
                    playbackPosition = player.getCurrentPosition();
                    currentPosition = playbackPosition;
                    timeText.setText(formatTime(playbackPosition));
                    // Progress is set in milliseconds, matching the maximum set by updateDuration.
                    seekBar.setProgress(playbackPosition);
                } catch (Exception ex) {
                }
            }

            @Override
            public void onFinish() {

            }
        };

        timer.start();
    }

    public void startRecordTimer() {
        cancelTimer();

        timer = new CountDownTimer(Long.MAX_VALUE, 100) {
            @Override
            public void onTick(long l) {
                // While recording there is no player, so the displayed time is estimated by adding
                // one 100 ms tick at a time.
                if (player != null) {
                    playbackPosition = player.getCurrentPosition();
                    currentPosition = playbackPosition;
                } else
                    currentPosition += 100;

                timeText.setText(formatTime(currentPosition));
            }

            @Override
            public void onFinish() {

            }
        };

        timer.start();
    }

    @Override
    public void onBackPressed() {
        // Leaving by back releases the media and deletes the take, so an unsaved recording does
        // not stay in the cache.
        releaseResources();

        try {
            if (filePath != null && !filePath.isEmpty()) {
                File f = new File(filePath);
                if (f.exists())
                    f.delete();
            }
        } catch (Exception ex) {
        }

        super.onBackPressed();
    }

    public void startRecording() {
        try {
            // Any earlier recorder is released and any file already at the path is deleted before
            // a new take is written.
            releaseRecorder();

            File f = new File(filePath);

            if (f.exists())
                f.delete();

            recorder = new MediaRecorder();
            // MediaRecorder needs this order: audio source, output format, encoder, output file,
            // prepare, then start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // When the cap in milliseconds is reached, the recorder stops on its own and calls
            // onInfo.
            recorder.setMaxDuration(durationLimit);
            recorder.setOnInfoListener(this);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();

        } catch (Exception ex) {
            // Nothing records (no microphone or no permission): the recorder is dropped and the
            // button records again, so no take is shown as running.
            releaseRecorder();
            setRecordListener();
            statusText.setText("");
            statusText.setTextColor(Color.WHITE);
            timeText.setTextColor(Color.WHITE);
        }
    }

    public void cancelTimer() {
        // Besides stopping the ticker, it leaves the time text showing currentPosition, unless
        // timeText has been cleared.
        if (timer != null)
            timer.cancel();
        if (timeText != null)
            timeText.setText(getFormattedPosition());
    }

    public void playStop(View view) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
        }
    }

    public void recordStop(View view) {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ex) {
            }
        }
    }

    public void startPlayer(View view) {
        try {
            releasePlayer();
            player = new MediaPlayer();
            // On completion the player is no longer playing, so togglePlayback takes its start
            // branch and the clip plays again from the beginning.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    togglePlayback();
                }
            });
            // Dodawanie ścieżki do pliku
            player.setDataSource(filePath);
            player.prepare();
            player.start();
        } catch (Exception ex) {
        }
        // Runs after start so the seek bar gets the real clip length.
        updateDuration();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        try {
            mr.stop();
        } catch (Exception ex) {
        }
        finishRecording();
    }
}
