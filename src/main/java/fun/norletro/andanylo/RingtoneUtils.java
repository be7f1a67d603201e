/*
 * Registers an audio file with MediaStore, flagged as a ringtone, notification or alarm, and makes
 * it the system default for that type, returning false on any failure. The file also holds
 * permission checks and a stop for a shared static MediaPlayer. The API level decides whether the
 * new entry holds a copy of the bytes or refers to the file by its path.
 */
package fun.norletro.andanylo;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public abstract class RingtoneUtils {

    private static MediaPlayer mediaPlayer = null;

    public static boolean saveAsRingtone(Context context, int ringtoneType, final File fileToSave) {

        ContentValues newSongContentValues = new ContentValues();
        // Title and display name are both Meme@ plus the file name; the MIME type is audio/mp3
        // whatever the file holds.
        String newTitle = "Meme@" + fileToSave.getName();
        newSongContentValues.put(MediaStore.MediaColumns.TITLE, newTitle);
        newSongContentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, newTitle);
        newSongContentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        newSongContentValues.put(MediaStore.Audio.AudioColumns.ARTIST, context.getString(R.string.app_name));

        // A type other than these three adds no flag, though the entry is still created and set as
        // the default for that type.
        if (RingtoneManager.TYPE_RINGTONE == ringtoneType) {
            newSongContentValues.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        } else if (RingtoneManager.TYPE_NOTIFICATION == ringtoneType) {
            newSongContentValues.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        } else if (RingtoneManager.TYPE_ALARM == ringtoneType) {
            newSongContentValues.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        }

        // Android 10+: copy the file contents into a new MediaStore entry
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Uri newUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newSongContentValues);

            try (OutputStream os = context.getContentResolver().openOutputStream(newUri)) {

                // The whole file is read into memory in one array sized by its length cast to int.
                byte[] bytes = new byte[(int) fileToSave.length()];
                try {
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileToSave));
                    bis.read(bytes, 0, bytes.length);
                    bis.close();
                    os.write(bytes);
                    os.close();
                } catch (IOException e) {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }

            // Reached only after the write finished without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, newUri);

        } else {

            // Older versions: register the file by its path
            try {

                // The DATA column makes the entry refer to the file in place instead of holding a
                // copy.
                newSongContentValues.put(MediaStore.MediaColumns.DATA, fileToSave.getAbsolutePath());

                Uri newUri = MediaStore.Audio.Media.getContentUriForPath(fileToSave.getAbsolutePath());

                // Existing rows for the same path are deleted first, so saving the same file again
                // replaces its row.
                context.getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=?", new String[]{fileToSave.getAbsolutePath()});
                newUri = context.getContentResolver().insert(newUri, newSongContentValues);

                RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, newUri);

                context.getContentResolver().insert(Objects.requireNonNull(MediaStore.Audio.Media.getContentUriForPath(fileToSave.getAbsolutePath())), newSongContentValues);

            } catch (Exception e) {
                return false;
            }

        }

        return true;

    }

    /**
     * Stops, releases and nulls the player, so a second call does nothing.
     */
    public static void stopPlayer() {
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * setActualDefaultRingtoneUri requires this settings-write permission.
     */
    protected static boolean canWriteSettings(Context context) {
        return (Settings.System.canWrite(context));
    }

    public static boolean hasStoragePermission(Context context) {
        // From Android 10 the copy goes through the content resolver, so no storage permission is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

}
