/*
 * Serves one cached APK file, read-only, through a fixed content URI. find accepts only that exact
 * URI and maps it to verified-update.apk in the cache directory. openFile and query both go
 * through find: openFile returns a read-only descriptor, and query returns a one-row cursor with
 * display name and size. Insert, update and delete always throw UnsupportedOperationException.
 */
package local.teslawake;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** 以只读方式提供缓存中的更新 APK。 */
public class UpdateProvider extends ContentProvider {
    static final Uri URI = Uri.parse("content://local.teslawake.update/update.apk");

    @Override public boolean onCreate() { return true; }

    private File find(Uri uri) throws FileNotFoundException {
        if (!URI.equals(uri)) throw new FileNotFoundException();
        return new File(getContext().getCacheDir(), "verified-update.apk");
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and other modes fail before the file is
        // looked up.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(find(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        try {
            File file = find(uri);
            // A null projection means the two openable columns, and unknown column names stay null
            // in the row. Size comes from File.length, which is 0 for a missing file, so query
            // still returns a row in that case.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "Tesla-update.apk";
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            // A URI other than the fixed one makes find throw, and the catch below then returns
            // null instead of a cursor.
            cursor.addRow(row);
            return cursor;
        } catch (Exception ignored) { return null; }
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
