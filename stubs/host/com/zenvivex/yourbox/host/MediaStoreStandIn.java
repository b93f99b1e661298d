/*
 * Stand-in for Android's media store (the system's MediaProvider, which the JVM host lacks): a
 * ContentProvider for the "media" authority that keeps image and video entries in SQLite and each
 * entry's bytes in a file of its own. Like the device's media store it answers inserts, queries
 * with selection and sort order, reads and writes of an entry's bytes (and so thumbnails), and
 * tells observers of each change. install() registers it for a run.
 */
package com.zenvivex.yourbox.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Each URI's path is read as volume, table, "media", then an optional id, and the volume is not
 * checked; an id, when present, is ANDed onto any selection, so an id URI acts on at most one row.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
            + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, width INTEGER, height INTEGER,"
            + " _size INTEGER, duration INTEGER, relative_path TEXT, _data TEXT)";

    private static MediaStoreStandIn installed;

    private SQLiteDatabase db;
    private File dir;

    /** Registers a new, empty media store; the one registered before is closed. */
    public static MediaStoreStandIn install() {
        if (installed != null) {
            installed.db.close();
        }
        installed = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        return installed;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images " + COLUMNS);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        dir = new File(getContext().getCacheDir(), "media-store");
        return dir.mkdirs() || dir.isDirectory();
    }

    /** images or video, from content://media/<volume>/images|video/media[/<id>]. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !segments.get(2).equals("media")
                || !(segments.get(1).equals("images") || segments.get(1).equals("video"))) {
            // Only the images and video tables exist here, so audio, files and downloads URIs
            // throw, unlike the device's media store, which serves them.
            throw new IllegalArgumentException("Unknown media URI " + uri);
        }
        return segments.get(1);
    }

    private static String id(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 3 ? segments.get(3) : null;
    }

    private static String selectionFor(Uri uri, String selection) {
        if (id(uri) == null) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] argsFor(Uri uri, String[] selectionArgs) {
        if (id(uri) == null) {
            return selectionArgs;
        }
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = id(uri);
        return args;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, now);
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        }
        long id = db.insert(table(uri), null, row);
        File file = new File(dir, table(uri) + "-" + id);
        try {
            if (!file.createNewFile()) {
                throw new IOException("exists: " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        db.execSQL("UPDATE " + table(uri) + " SET _data = ? WHERE _id = ?", new Object[]{file.getPath(), id});
        Uri inserted = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, selectionFor(uri, selection), argsFor(uri, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** The file holding the bytes of one entry, or null when there is no such entry. */
    public File fileOf(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = id(uri) == null ? null : fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException("No media entry " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        if (id(uri) == null) {
            // A collection URI gives null here, where the device's media store gives a directory
            // type such as vnd.android.cursor.dir/image.
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, selectionFor(uri, selection), argsFor(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only rows are removed and each entry's file stays in the cache folder, whereas the
        // device's media store deletes the media file with its row.
        int count = db.delete(table(uri), selectionFor(uri, selection), argsFor(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
