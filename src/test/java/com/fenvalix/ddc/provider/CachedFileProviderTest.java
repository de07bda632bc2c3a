/*
 * Checks that a drawable shared through ShareDataUtil is served by CachedFileProvider and that
 * nothing outside the cache folder is. getShareUri is expected to leave the image in the cache
 * directory under the given name. The test then reads the URI back through the ContentResolver and
 * compares the bytes with getBitmapBytes. It queries the name, MIME type and path columns, with
 * and without a projection. Last, it sends an encoded traversal path and a nested path, each of
 * which must fail with its own exception.
 */
package com.fenvalix.ddc.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.fenvalix.common.util.InputStreamUtil;
import com.fenvalix.ddc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CachedFileProviderTest {

    @Test
    public void servesTheSharedImageFromTheCacheAndNothingOutsideIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = ShareDataUtil.getShareUri(context, "win_e.png", R.drawable.win_e);
        // The URI holds only the provider authority and the bare file name, with no folder
        // segment.
        assertEquals("content://" + CachedFileProvider.AUTHORITY + "/win_e.png", uri.toString());

        ContentResolver resolver = context.getContentResolver();
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // Left open: Robolectric closes a ParcelFileDescriptor through java.io internals that
        // JDK 17 keeps closed unless the test JVM gets --add-opens java.base/java.io=ALL-UNNAMED.
        InputStream in = resolver.openInputStream(uri);
        // The size check before the array comparison matters: two empty arrays would also compare
        // equal.
        InputStreamUtil.copy(in, served);
        assertTrue(served.size() > 0);
        // A byte-for-byte match means the provider hands back the file unchanged.
        assertArrayEquals(ShareDataUtil.getBitmapBytes(context, R.drawable.win_e), served.toByteArray());

        // The projection order fixes the column indices 0, 1 and 2 read below.
        try (Cursor cursor = resolver.query(uri, new String[]{Images.Media.DISPLAY_NAME, Images.Media.MIME_TYPE, Images.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("win_e.png", cursor.getString(0));
            assertEquals("image/png", cursor.getString(1));
            // The canonical form is compared, so the provider must report the resolved absolute
            // path of the cached file.
            assertEquals(new File(context.getCacheDir(), "win_e.png").getCanonicalPath(), cursor.getString(2));
        }
        // No projection: all columns, as many receivers ask.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("win_e.png", cursor.getString(cursor.getColumnIndexOrThrow(Images.Media.DISPLAY_NAME)));
        }

        // A real file beside the cache folder gives the traversal check something that would exist
        // if the provider followed "..".
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "secret.txt"))) {
            out.write(1);
        }
        try {
            // The %2F escapes keep "../files/secret.txt" inside one path segment, so it passes URI
            // matching and must be refused by the provider with IllegalArgumentException.
            resolver.openInputStream(Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/..%2Ffiles%2Fsecret.txt"));
            fail("a file outside the cache was served");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A path with a subfolder matches none of the provider's patterns, which surfaces as
            // FileNotFoundException.
            resolver.openInputStream(Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/a/win_e.png"));
            fail("an unmatched uri was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
