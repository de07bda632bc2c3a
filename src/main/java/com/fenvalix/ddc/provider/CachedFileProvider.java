/*
 * Serves files from the app's cache directory through content URIs under a fixed authority, using
 * the URI's last path segment as the file name. query returns a one-row cursor of image metadata
 * for that name, and openFile returns a read-only descriptor for it. Both resolve the name through
 * getFile, which only returns files inside the cache directory. onCreate must run first, because
 * openFile relies on the matcher it builds.
 */
package com.fenvalix.ddc.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;

import com.fenvalix.common.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CachedFileProvider extends ContentProvider {

    /**
     * Must match the authority that ShareDataUtil.getDataUri writes into the URIs it builds, or
     * openFile will not recognise them.
     */
    public static final String AUTHORITY = "com.fenvalix.ddc.cached";

    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*", 1);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With a null projection the seven default columns are used, so the cursor always has
        // named columns to fill.
        if (projection == null) projection = new String[]{Images.Media.DISPLAY_NAME, Images.Media.SIZE, Images.Media.MIME_TYPE,
                Images.Media.DATE_TAKEN, Images.Media.ORIENTATION, Images.Media._ID, Images.Media.DATA};
        Object[] data;
        data = new Object[projection.length];
        String column;
        // data[i] is filled for projection[i], so the row's values stay in the same order as the
        // requested columns.
        for (int i = 0, listLength = projection.length; i < listLength; i++) {
            column = projection[i];
            if (Images.Media.DISPLAY_NAME.equals(column))
            {
                data[i] = uri.getLastPathSegment();
            }
            else if (Images.Media.SIZE.equals(column))
            {
                // getFile throws IllegalArgumentException for names that resolve outside the
                // cache, and that exception leaves query. File.length gives 0 for a missing file.
                data[i] = getFile(uri).length();
            }
            else if (Images.Media.MIME_TYPE.equals(column))
            {
                // The reported type is always PNG, whatever the file actually holds.
                data[i] = "image/png";
            }
            else if (Images.Media.DATE_TAKEN.equals(column))
            {
                // The current time is used, so this value changes on every query.
                data[i] = System.currentTimeMillis();
            }
            else if (Images.Media.ORIENTATION.equals(column))
            {
                data[i] = 0;
            }
            else if (Images.Media._ID.equals(column))
            {
                // The full URI string is used as the ID, not a number.
                data[i] = uri.toString();
            }
            else if (Images.Media.DATA.equals(column))
            {
                // Any failure is logged and swallowed, so data[i] stays null and the row is still
                // built.
                try {
                    Logger.logInfo("_DATA path " + getFile(uri).getAbsolutePath());
                    data[i] = getFile(uri).getAbsolutePath();
                } catch (Exception e) {
                    Logger.logSevere(e);
                }
            }
            else
            {
                // Unknown columns get -1, so every requested column has a value.
                data[i] = -1;
            }
            Logger.logInfo("Projection " + column + " = " + data[i]);

        }
        MatrixCursor output = new MatrixCursor(projection);
        // addRow needs exactly one value per column, which the loop guarantees because data has
        // projection.length entries.
        output.addRow(data);


        return output;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update change nothing and report no result, so outside callers can
        // only read through this provider.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Resolves the segment against the cache directory and canonicalises it, which removes ".."
     * and follows symlinks, before checking containment. For a cache at /data/x/cache, "a.png"
     * becomes /data/x/cache/a.png and is accepted. A segment that resolves to the cache directory
     * itself fails, because it lacks the trailing separator.
     */
    private File getFile(Uri uri)
    {
        File cacheDir = getContext().getCacheDir();
        File whereTo = new File(cacheDir, uri.getLastPathSegment());
        try {
            // reject paths that resolve outside the cache directory
            String base = cacheDir.getCanonicalPath();
            File canonical = whereTo.getCanonicalFile();
            // The separator is appended so that a sibling such as /data/x/cache2/f does not pass a
            // plain prefix match against /data/x/cache.
            if (!canonical.getPath().startsWith(base + File.separator)) {
                throw new IllegalArgumentException("Path outside cache directory: " + uri);
            }
            Logger.logInfo("Providing share file " + canonical);
            return canonical;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve path: " + uri, e);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Logger.logInfo("Requesting share image " + uri);


        // Only single-segment URIs reach getFile; all others end in FileNotFoundException.
        if (uriMatcher.match(uri) == 1) {

            File file = getFile(uri);
            // The file is opened read-only whatever mode was requested, and a missing file raises
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            Logger.logSevere("Unsupported uri " + uri);
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }
}
