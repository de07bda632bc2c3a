/*
 * Writes image bytes into the app cache and builds content URIs and ACTION_SEND intents that point
 * at them, for CachedFileProvider to serve. getShareUri chains the steps: decode a drawable
 * resource, encode it as PNG bytes, save them as cacheDir/fileName, then build the URI. The file
 * name links the saved file to the URI's last segment, so it has to be a single path segment for
 * the provider to match it.
 */
package com.fenvalix.ddc.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fenvalix.common.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareDataUtil {
    public static final int SHARE_RQ = 663;

    public static void startExperienceShare(Activity activity) {
    }

    public static Intent createIntent(Context context, String fileName, String description) throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // Lets the app receiving the intent read the content URI through the provider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (description != null) intent.putExtra(Intent.EXTRA_TEXT, description);

        // getDataUri creates an empty file if none exists yet, so the stream never points at a
        // missing file; its content comes from an earlier saveData call.
        intent.putExtra(Intent.EXTRA_STREAM, getDataUri(context, fileName));
        return intent;
    }

    public static byte[] getBitmapBytes(Context context, int resId) {
        Bitmap bitmapRef = BitmapFactory.decodeResource(context.getResources(), resId);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmapRef.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static void saveData(Context context, String fileName, byte[] array) throws IOException {
        File file = new File(context.getCacheDir()+ File.separator + fileName);
        Logger.logInfo("Saving share file " + file);
        // An existing file with the same name is overwritten, and try-with-resources closes the
        // stream even when the write fails.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(array);
            stream.flush();
        }
    }

    public static Uri getDataUri(Context context, String fileName) throws IOException {
        File toShare = new File(context.getCacheDir()+ File.separator + fileName);
        // createNewFile does nothing when the file already exists, and its boolean result is
        // ignored.
        toShare.createNewFile();

        // fileName goes into the path without encoding.
        return Uri.parse("content://com.fenvalix.ddc.cached/" + fileName);
    }

    public static Uri getShareUri(Context context, String fileName, int rid) {
        try {
            saveData(context, fileName, getBitmapBytes(context, rid));
            return getDataUri(context, fileName);
        } catch (IOException e) {
            Logger.logSevere(e);
            // Callers get null when saving fails and must handle it.
            return null;
        }

    }
}
