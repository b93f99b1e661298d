/*
 * Static helpers for picking, capturing, locating and shrinking images on Android. The compression
 * path runs from compressImageToFile through decodeSampledBitmap (a subsampled RGB_565 decode),
 * then getExifRotation and rotateBitmap, then createImageFile, and ends in compressBitmapToFile,
 * which lowers JPEG quality until the bytes fit a kilobyte budget and writes them. For capture,
 * createCameraIntent points the camera at a MediaStore entry on newer platforms, or at a
 * FileProvider URI under the upload directory otherwise. resolveImagePath later turns the result
 * intent, or that output URI, back into a file path. Calls share no state beyond the filesystem
 * and the media store.
 */
package com.evsavel.mediapicker.utils.compress;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zenvivex.yourbox.utils.media.ContentUtil;
import com.evsavel.mediapicker.utils.MediaPickerFileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ImageUtil {
    public static final String LOG_TAG = "ImageUtil";

    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long size) {
        // The "#.00" pattern always prints two decimals, so 1536 bytes gives 1536/1024 = 1.5,
        // shown as "1.50KB", and 512 bytes gives "512.00B".
        DecimalFormat df = new DecimalFormat("#.00");
        // Zero is returned early because "#.00" would format 0 as ".00" with no leading digit.
        if (size == 0) {
            return "0B";
        }
        // The thresholds are 1024, 1024² and 1024³, so units step in binary multiples and each
        // branch divides by the same power it tested against.
        if (size < 1024) {
            return df.format((double) size) + "B";
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            return df.format((double) size / 1048576) + "MB";
        } else {
            return df.format((double) size / 1073741824) + "GB";
        }
    }

    /**
     * 获取选择图片的 intent
     */
    public static final Intent createPickImageIntent() {
        // Picks from the shared external image collection; the chooser wrapper has a null title,
        // so the system supplies its default.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return Intent.createChooser(intent, null);
    }

    /**
     * 获取选择视频的 intent
     */
    public static final Intent createPickVideoIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        // The flag is set on the inner pick intent, not on the chooser that wraps it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return Intent.createChooser(intent, null);
    }

    // 根据Uri返回视频或图片的绝对路径
    public static String getRealPathFromUri(Uri contentUri, ContentResolver cursor) {
        // Reads the DATA column of the first row and expects the resolver to return a cursor with
        // at least one row for this URI.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor actualimagecursor = cursor.query(contentUri, proj, null, null, null);
        int actual_image_column_index = actualimagecursor.getColumnIndex(proj[0]);
        actualimagecursor.moveToFirst();
        String img_path = actualimagecursor.getString(actual_image_column_index);
        actualimagecursor.close();
        return img_path;
    }


    /**
     * Size is taken from available() on a freshly opened stream; a missing file is created empty
     * and reported as 0 bytes.
     */
    public static long getFileSizeInBytes(File picFile) throws Exception {
        if (picFile.exists()) {
            try (FileInputStream fis = new FileInputStream(picFile)) {
                return fis.available();
            }
        } else {
            picFile.createNewFile();
            Log.e(LOG_TAG, "获取文件大小不存在!");
            return 0;
        }
    }

    /**
     * Directories and any exception leave fileSize at 0, so both end up formatted as "0B".
     */
    public static String getFormattedFileSize(String filePath) {
        File file = new File(filePath);
        long fileSize = 0;
        try {
            if (!file.isDirectory()) {
                fileSize = getFileSizeInBytes(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "获取文件大小失败!");
        }
        return ImageUtil.formatFileSize(fileSize);
    }

    @SuppressLint("NewApi")
    public static int compressBitmapToFile(Bitmap bitmap, File file, int quality) {
        // The quality argument acts as a size ceiling in kilobytes, not a JPEG quality; the JPEG
        // quality starts at 100 in options and drops by 10 per pass.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int options = 100;
        int intput = 0;
        int output = 0;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        Log.d("befor_compress", "bitmap: " + " " + bitmap.getByteCount());
        intput = out.toByteArray().length;
        Log.d("compress", "intput: " + " " + intput);
        // Sizes are compared in whole kilobytes by integer division, so with quality 200 a
        // 205,823-byte result (201 KB) loops again while 205,000 bytes (200 KB) stops.
        while (out.toByteArray().length / 1024 > quality) {// 循环判断如果压缩后图片是否大于 quality kb,大于继续压缩
            Log.d("compress", "temp: " + " " + out.toByteArray().length);
            // compress appends to the stream, so it must be emptied before each retry or the
            // lengths would accumulate.
            out.reset();// 重置baos即清空baos
            options -= 10;// 每次都减少10
            Log.d("options", "temp: " + " " + options);
            // After options reaches 10 the bitmap is written once at quality 10 and the loop ends
            // even if still over budget, so there are at most ten encodes: 100, 90, 80 and so on
            // down to 10.
            if (options <= 10) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, out);
                break;
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, out);
            Log.d("baos", "baos: " + " " + out.toByteArray().length);
        }
        output = out.toByteArray().length;
        Log.d("compress", "output: " + " " + out.toByteArray().length);
        try {
            FileOutputStream fos;
            // Returns the written byte count on success and -1 if opening or writing the file
            // throws.
            fos = new FileOutputStream(file);
            fos.write(out.toByteArray());
            fos.flush();
            fos.close();
            return output;
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return -1;
    }

    /**
     * 压缩图片到文件夹
     *
     * @param context        上下文
     * @param fileFullPath   文件路径
     * @param compressPath   压缩路径
     * @param deleteOriginal 压缩后是否删除原文件
     * @param maxSize        输出图片大小
     * @return java.lang.String
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static String compressImageToFile(Context context,
                                             String fileFullPath, String compressPath,
                                             String fileName, boolean deleteOriginal, int quality, int maxSize,
                                             Map<String, Object> outMap) {
        // Every failure returns an empty string: a missing source, a null target file, or any
        // Throwable, including a null decode that fails at getWidth. When the caller passes no
        // map, a local one is filled and then discarded.
        try {
            File origFile = new File(fileFullPath);
            if (!origFile.exists()) {
                return "";
            }
            // maxSize is handed to decodeSampledBitmap as its bound; zero or negative falls back
            // to the screen width.
            Bitmap image = decodeSampledBitmap(context, fileFullPath, maxSize);
            int angle = getExifRotation(fileFullPath);
            if (angle != 0) {
                // Rotation recycles the decoded bitmap, and width and height are recorded
                // afterwards, so a 90 or 270 degree image reports its upright dimensions.
                image = rotateBitmap(image, angle, true);
            }
            if (outMap == null) {
                outMap = new HashMap();
            }
            outMap.put("width", image.getWidth());
            outMap.put("height", image.getHeight());
            int fileSize = 0;
            // With isIntermediate false the target is "<fileName>.jpg" in compressPath, or in the
            // cache "mediaCache" folder when compressPath is null; an existing file of that name
            // is overwritten.
            File compressFile = createImageFile(context, compressPath,
                    fileName, false);
            if (compressFile == null) {
                image.recycle();
                return "";
            }
            // fileSize is the byte count from compressBitmapToFile, or -1 if writing failed; it is
            // stored in outMap either way.
            fileSize = compressBitmapToFile(image, compressFile, quality);

            if (fileSize > 0) {
                Log.d("write to  file", "file: " + " " + compressFile.length() + " " + "path:" + compressFile.getPath());
            }
            image.recycle();

            // Deletion comes only after the compressed copy has been written, so the original is
            // still readable during decoding and EXIF lookup, and never when writing failed.
            if (deleteOriginal && fileSize > 0) {
                origFile.delete();// 删除旧文件
            }
            outMap.put("path", compressFile.getPath());
            outMap.put("fileSize", fileSize);
            return compressFile.getPath();
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }

    }


    /**
     * Get image's rotate angle from EXIF.
     */
    public static int getExifRotation(String path) {
        // Only the three pure rotation tags map to an angle; normal, mirrored, transposed or
        // missing orientation and unreadable files all yield 0.
        int angle = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            int rotation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return angle;
    }

    public static File createImageFile(Context context, String dir,
                                       String fileName, boolean isIntermediate) {
        // A null dir falls back to "mediaCache" inside the app cache directory; the mkdirs result
        // is not checked.
        File mPicDir;
        if (dir != null) {
            mPicDir = new File(dir);
        } else {
            mPicDir = new File(context.getCacheDir() + "/mediaCache");
        }

        if (!mPicDir.exists()) {
            mPicDir.mkdirs();
        }
        File imageFile = null;
        try {
            if (TextUtils.isEmpty(fileName)) {
                // An empty name becomes a random UUID with its dashes removed, 32 hex characters,
                // so callers may pass null.
                fileName = UUID.randomUUID().toString().replace("-", "");
            }
            // Create an image file name
            String imageFileName = fileName;
            if (isIntermediate) {
                // createTempFile creates the file on disk and inserts random characters between
                // prefix and ".jpg"; the non-intermediate branch only builds a File object without
                // creating it.
                imageFile = File.createTempFile(imageFileName, /* prefix */
                        ".jpg", /* suffix */
                        mPicDir /* directory */
                );
            } else {
                imageFile = new File(mPicDir.getAbsolutePath(),
                        String.format("%s.jpg", imageFileName));
            }
        } catch (IOException e) {
            // An IOException from createTempFile is logged, and the method then returns null.
            e.printStackTrace();
        }

        return imageFile;
    }

    /**
     * 上传图片目录路径
     */
    public static final String getUploadImageDir() {
        // Creates "UploadImage" under the external storage root if needed and returns its absolute
        // path as a string.
        File path = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/UploadImage");
        if (!path.exists()) {
            path.mkdirs();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/UploadImage";
    }

    public static Uri getImageContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, "_data=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor
                    .getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            // 如果图片不在手机的共享图片数据库，就先把它插入。
            if (file.exists()) {
                // An existing file with no media row is inserted with only its path, and the
                // resolver's new URI is returned; a missing file yields null.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }


    /**
     * Get Mime Type from String
     *
     * @param filePath
     * @return
     */
    public static String getMimeType(String filePath) {
        String type = null;
        String fileExtension = getFileExtension(new File(filePath));
        if (fileExtension == null) {
            return "file/*";
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = mime.getMimeTypeFromExtension(fileExtension);
        if (type == null || type.isEmpty()) {
            return "file/*";
        }

        return type;
    }

    /**
     * 创建上传图片的路径
     */
    @SuppressLint("SimpleDateFormat")
    public static final String createUploadImagePath() {
        // The timestamp has one-second resolution, so two calls within the same second produce the
        // same path.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss");
        String timeStamp = timeStampFormat.format(System.currentTimeMillis());
        return ImageUtil.getUploadImageDir() + "/" + timeStamp + ".jpg";
    }


    /**
     * Rotate bitmap with angle
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle,
                                      boolean destroyOld) {
        // A null bitmap passes through untouched; otherwise createBitmap applies the rotation with
        // filtering, and a 90 or 270 degree turn swaps width and height.
        if (bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // When destroyOld is true the source is recycled, and callers must use only the returned
        // bitmap from then on.
        if (destroyOld) {
            bitmap.recycle();
        }
        return rotateBitmap;
    }

    public static final Intent createCameraIntent(Context context) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri imgUri = null;
        // On R and above the output target is a new MediaStore row; below it is a FileProvider URI
        // for a timestamped file in the upload directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            imgUri = createMediaStoreImageUri(context);
        } else
            imgUri = getFileProviderUri(context, ImageUtil.createUploadImagePath());

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        // The write grant lets the receiving camera app write into the URI put in EXTRA_OUTPUT.
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return cameraIntent;
    }


    /**
     * 根据文件地址获取扩展名
     */
    public static String getFileExtension(File file) {
        // Only existing regular files qualify; "Photo.JPG" gives "jpg", ".hidden" gives "hidden",
        // and a name with no dot or a trailing dot gives null.
        if (file != null && file.exists() && !file.isDirectory()) {
            String fileNameString = file.getName();

            if (!fileNameString.equals("") && !fileNameString.endsWith(".")) {

                int index = fileNameString.lastIndexOf(".");

                if (index != -1)
                    return fileNameString.substring(index + 1)
                            .toLowerCase(Locale.US);
            }
        }

        return null;
    }

    /**
     * 根据路径判断文件是否存在
     */
    public static final boolean isExistingFile(String filePath) {
        // Returns true for directories as well, since only exists() is checked.
        if (TextUtils.isEmpty(filePath))
            return false;

        File picFile = new File(filePath);
        if (!picFile.exists()) // 如果文件不存在,返回 false
            return false;

        return true;
    }

    public static Uri createMediaStoreImageUri(Context mContext) {
        // The display name is a timestamp plus ".jpg"; on Q and above RELATIVE_PATH places the row
        // under Pictures/UploadImage. insert may return null, and that null becomes the camera's
        // output URI.
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat formatJpeg = new SimpleDateFormat("yyyyMMdd_HHmmss");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, formatJpeg.format(System.currentTimeMillis()) + ".jpg");
        values.put("mime_type", "image/"+"jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/UploadImage");
            Uri uri =(MediaStore.Images.Media.getContentUri("external"));
            return  mContext.getContentResolver().insert(uri,values);
        } else {
            Uri uri =(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            return  mContext.getContentResolver().insert(uri,values);
        }
    }


    /**
     * 获取FileProvider的图片路径
     *
     * @param filePath
     * @return
     */
    public static final Uri getFileProviderUri(Context mContext, String filePath) {
        // The authority passed to getUriForFile is the app package name followed by
        // ".MediaPickerProvider".
        File imageFile = new File(filePath);
        return MediaPickerFileProvider.getUriForFile(mContext, mContext.getPackageName() + ".MediaPickerProvider", imageFile);
    }

    /**
     * 将生成的图片路径重定向
     *
     * @param activity   Result Activity
     * @param sourceIntent
     * @param dataIntent
     * @return image original file path
     */
    @SuppressLint("NewApi")
    public static final String resolveImagePath(Context activity,
                                                Intent sourceIntent, Intent dataIntent) {
        // First tries the URI returned in dataIntent and returns at once if it maps to an existing
        // file.
        String path = null;
        try {
            if (dataIntent != null) {
                path = null;
                Uri data = dataIntent.getData();
                if (data != null)
                    path = ContentUtil.getFilePath(activity, data);
                if (isExistingFile(path))
                    return path;
                Log.w(LOG_TAG,String.format("retrievePath failed from dataIntent:%s, extras:%s",
                        dataIntent, dataIntent.getExtras()));
            }

            if (sourceIntent != null) {
                // Otherwise falls back to the EXTRA_OUTPUT URI the capture intent was built with;
                // for non-content schemes path keeps whatever the first step left, possibly null.
                Uri uri = (Uri) sourceIntent.getParcelableExtra((MediaStore.EXTRA_OUTPUT));
                if (uri != null) {
                    String scheme = uri.getScheme();
                    if (scheme != null && scheme.startsWith("content")) {
                        path = ContentUtil.queryDataColumn(activity, uri, null, null);
                        // When the provider has no data column, the path is rebuilt as the upload
                        // directory plus the URI's file name, matching files named by
                        // createUploadImagePath.
                        if (path == null) // 通过文件名重定向路径
                            path = ImageUtil.getUploadImageDir() + "/"
                                    + ContentUtil.getFileName(uri.getPath());
                    }
                }

                // A missing file here is only logged; the path is still returned.
                if (!TextUtils.isEmpty(path)) {
                    File sourceFile = new File(path);
                    if (!sourceFile.exists() || !sourceFile.isFile()) {
                        Log.w(LOG_TAG, String.format("retrievePath file not found from sourceIntent path:%s", path));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block logs on every exit, including the early return above and the null
            // return from the catch.
            Log.d(LOG_TAG, "retrievePath(" + sourceIntent + "," + dataIntent + ") ret: " + path);
        }
        return path;
    }


    /**
     * The first decode reads only the dimensions; the second decodes pixels with the chosen sample
     * size.
     */
    public static Bitmap decodeSampledBitmap(Context context, String imagePath, int width) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        int sampleSize = 1;
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;
        // Both limits default to the screen width in pixels, and a positive width replaces both,
        // so the bound is square.
        float maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        float maxHeight = context.getResources().getDisplayMetrics().widthPixels;
        if (width > 0) {
            maxWidth = width;
            maxHeight = maxWidth;
        }

        // Only the longer side is tested, and a square image by its height. For 4000x3000 with
        // width 1000, 4000/1000 gives 4, and the decoder returns about 1000x750.
        if (actualWidth > actualHeight && actualWidth > maxWidth) {
            sampleSize = (int) (options.outWidth / maxWidth);
        } else if (actualWidth <= actualHeight && actualHeight > maxHeight) {
            sampleSize = (int) (options.outHeight / maxHeight);
        }
        // BitmapFactory rounds inSampleSize down to a power of two, so a computed 3 decodes at 2.
        options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
        // RGB_565 uses two bytes per pixel instead of four and drops alpha, which JPEG output does
        // not need.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Decode bitmap with inSampleSize set
        return BitmapFactory.decodeFile(imagePath, options);
    }

    public static Bitmap decodeResizedBitmap(String filePath, int width) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        // Calculate inSampleSize
        int sampleSize = 1;
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;
        // Unlike decodeSampledBitmap there is no screen-size fallback; width itself is the bound
        // for both sides.
        float maxWidth = width;
        float maxHeight = width;

        if (actualWidth > actualHeight && actualWidth > maxWidth) {
            sampleSize = (int) (actualWidth / maxWidth);
        } else if (actualWidth < actualHeight && actualHeight > maxHeight) {
            sampleSize = (int) (actualHeight / maxHeight);
        }
        options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Decode bitmap with inSampleSize set
        Bitmap bmap = BitmapFactory.decodeFile(filePath, options);

        // EXIF rotation is applied here, so callers get an upright bitmap and the unrotated decode
        // is recycled.
        int angle = getExifRotation(filePath);
        if (angle != 0) {
            bmap = rotateBitmap(bmap, angle, true);
        }

        return bmap;
    }

}
