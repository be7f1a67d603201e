/*
 * Reads a sound item's image bytes, and writes and reads its JPEG thumbnail under the app's
 * external cache directory. loadGifBytes picks one of three sources: the item's own recording
 * file, a bundled asset named by the item, or a slice of an expansion file at the item's offset
 * and length. It returns null for the default image name or on any error. saveThumb writes a file
 * named after the title with a .jpg suffix in the thumbnail directory, which is the same path
 * loadThumbBitmap reads.
 */
package fun.norletro.andanylo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public abstract class MemeFileUtils {

    private static final String TAG = MemeFileUtils.class.getSimpleName();

    public static byte[] loadGifBytes(Context context, SoundItem item){

        byte[] bytes = null;
        boolean fromAssets = true;
        InputStream assetStream = null;
        RandomAccessFile raf = null;

        try {

            String assetName = item.getAssetImage();

            // The comparison ignores case; the default image has no bytes, and callers such as
            // FrameCache treat null as missing.
            if ("defaultgif.webp".equalsIgnoreCase(assetName)) {
                return null;
            }

            int length = 0;

            if (item.isMyRecords() && item.getAssetPath() != null){

                raf = new RandomAccessFile(item.getAssetPath(), "r");
                // The whole file is read, with its length cast to int.
                length = (int) raf.length();
                fromAssets = false;
                bytes = new byte[length];

            } else if (item.getAssetPath() == null){

                if (assetName == null){
                    AppLogger.error(TAG, item.getTitle() + ",  gidFile = null");
                    return null;
                }

                assetStream = context.getAssets().open(assetName);
                length = assetStream.available();
                fromAssets = true;
                bytes = new byte[length];

            } else {

                // Here getAssetPath only selects this branch; the bytes come from the expansion
                // file in external cache, starting at getAssetOffset and running for
                // getAssetLength bytes.
                String cacheFilePath = context.getExternalCacheDir() + File.separator + context.getResources().getString(R.string.apk_expansion_file);
                raf = new RandomAccessFile(cacheFilePath, "r");
                raf.seek(item.getAssetOffset());
                length = item.getAssetLength();
                fromAssets = false;
                bytes = new byte[length];

            }

            if (fromAssets){
                assetStream.read(bytes, 0, length);
            } else {
                // readFully throws EOFException if the file ends early, and the catch then returns
                // null.
                raf.readFully(bytes, 0, bytes.length);
            }

        } catch (Exception e) {
            AppLogger.error(TAG, item.getTitle() + ",  gidFile = null");
            return null;
        } finally {
            // Closes whichever source was opened; a close failure is ignored and does not change
            // the result.
            try {
                if (raf != null) {
                    raf.close();
                }
                if (assetStream != null) {
                    assetStream.close();
                }
            } catch (IOException ignore) { }
        }

        return bytes;

    }

    public static Bitmap loadThumbBitmap(Context context, SoundItem item){

        Bitmap bitmap = null;

        try {

            final String myImagePathExt = context.getResources().getString(R.string.memes_thumbnail_path) + File.separator + item.getTitle() + ".jpg";

            File f = new File(context.getExternalCacheDir(), myImagePathExt);
            // decodeFile returns null for a missing or undecodable file, so a thumbnail that was
            // never saved yields null.
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

        } catch (Exception e) {
            AppLogger.error(TAG, item.getTitle() + ",  thumbFile = null");
        }

        return bitmap;

    }

    public static boolean saveThumb(Context context, SoundItem item, Bitmap bitmap ){

        if (bitmap == null) {
            return false;
        }

        try {

            File myDir = new File(context.getExternalCacheDir(), context.getResources().getString(R.string.memes_thumbnail_path));
            // Create the thumbnail directory
            if (!myDir.exists()) {
                if (!myDir.mkdirs()) {
                    AppLogger.error(TAG, "Failed to create " + context.getResources().getString(R.string.memes_thumbnail_path));
                    return false;
                }
            }

            String myImagePath = item.getTitle() + ".jpg";

            File myFile = new File(myDir, myImagePath);

            // The file is created empty first if it is absent; FileOutputStream then truncates and
            // overwrites it either way.
            if (!myFile.exists()) {
                if (!myFile.createNewFile()) {
                    AppLogger.error(TAG, "Failed to create file");
                    return false;
                }
            }

            try (FileOutputStream out = new FileOutputStream(myFile)) {
                 // Written as JPEG at quality 85; the stream is closed before the success log and
                 // the return of true.
                 bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } catch (IOException e) {
                AppLogger.error(TAG, "Failed to create file");
                return false;
            }

            AppLogger.info(TAG, "OK thumb saved: " + myFile.getAbsolutePath());
            return true;

        } catch (Exception e) {
            AppLogger.error(TAG, "FAIL save thumb " + item.getTitle());
            return false;
        }

    }

}
