/*
 * Turns Android content, file and document URIs into file-system paths. getFilePath first checks
 * whether the URI is a document URI, then branches on its authority. Plain content URIs and
 * downloads or media documents are looked up through queryDataColumn, which reads the data column
 * of the first row. File URIs and primary external-storage documents are turned into paths
 * directly, and any URI kind not matched gives null. getFileName is a separate string helper.
 */
package com.zenvivex.yourbox.utils.media;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

public class ContentUtil {

    /**
     * Asks the resolver for only the data column and returns the first row's value. It returns
     * null when the cursor is null, has no rows, or any exception is thrown, and the finally block
     * closes the cursor on every path.
     */
    public static final String queryDataColumn(Context context, Uri uri,
                                               String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Keeps the text after the last slash, so "a/b/c.jpg" gives "c.jpg". A null or empty name, or
     * a name with no slash such as "c.jpg", gives an empty string, not the name itself.
     */
    public static String getFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        int index = fileName.lastIndexOf("/");
        return index != -1 ? fileName.substring(index + 1) : "";
    }

    public static final boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static final boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static final boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static final boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    @SuppressLint("NewApi")
    public static final String getFilePath(final Context context,
                                           final Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        // For non-document URIs, a content URI from the photos authority carries its path as the
        // last segment. Other content URIs are queried with no selection, file URIs return their
        // path, and any other scheme gives null.
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                if (isGooglePhotosUri(uri))
                    return uri.getLastPathSegment();

                return queryDataColumn(context, uri, selection, selectionArgs);

            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
            return null;
        }

        if (isExternalStorageDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            // A document id like "primary:DCIM/a.jpg" splits into the volume "primary" and the
            // relative path "DCIM/a.jpg", which is joined to the external storage root. Any other
            // volume falls through to the final null.
            final String[] split = docId.split(":");
            final String type = split[0];
            if ("primary".equalsIgnoreCase(type))
                return String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(),
                        split[1]);
        } else if (isDownloadsDocument(uri)) {
            // The document id is parsed as a long and appended to the public downloads URI before
            // the data column is queried. An id that is not numeric throws NumberFormatException
            // out of this method.
            final String id = DocumentsContract.getDocumentId(uri);
            final Uri contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            return queryDataColumn(context, contentUri, selection, selectionArgs);
        } else if (isMediaDocument(uri)) {

            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];
            // A media id like "image:42" picks the image table from its prefix and filters on _ID
            // = 42. A prefix other than image, video or audio leaves uriContent null.
            selection = MediaStore.Files.FileColumns._ID + "=?";
            selectionArgs = new String[]{
                    split[1]
            };

            Uri uriContent = null;
            if ("image".equals(type)) {
                uriContent = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                uriContent = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                uriContent = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            return queryDataColumn(context, uriContent, selection, selectionArgs);
        }
        return null;
    }
}
