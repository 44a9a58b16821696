/*
 * Loads, crops, sizes and orients images from Android content or file URIs. cropImage decodes only
 * a rectangle of the image, subsampled by a power of two until it fits the limit from
 * getMaxImageSize. It then optionally rotates and scales the result. calculateInSampleSize applies
 * the same limit after a bounds-only decode. getFileFromUri resolves a content URI to a path
 * through MediaStore, falling back to copying its bytes into a temp file in the cache directory.
 * Failures are logged with Timber and turn into null, 1 or 0 instead of exceptions.
 */
package image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public abstract class ImageUtils {
    /**
     * Returns null when context, uri or rect is null, or on an IO, argument or out-of-memory
     * failure. Scaling needs both width and height above zero; rotation is in degrees.
     */
    public static Bitmap cropImage(Context context, Uri uri, Rect rect, int width, int height, int rotation) {
        Bitmap result = null;
        if (!(context == null || uri == null || rect == null)) {
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(input, false);
                try {
                // Example: a 1080x1920 screen gives a limit of 2202; a 5000x3000 rect doubles the
                // sample size to 2, then 4, where 1250x750 fits, so the region decodes at about a
                // quarter size.
                int maxImageSize = getMaxImageSize(context);
                int inSampleSize = 1;
                while (rect.width() / inSampleSize > maxImageSize || rect.height() / inSampleSize > maxImageSize) {
                    inSampleSize *= 2;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                Bitmap bmp = decoder.decodeRegion(rect, options);
                if (rotation != 0 || (width > 0 && height > 0)) {
                    // If the transform fails, the decoded region is returned as is.
                    result = bmp;
                    Matrix matrix = new Matrix();
                    if (rotation != 0) {
                        matrix.postRotate((float) rotation);
                    }
                    if (width > 0 && height > 0) {
                        // The factors use the decoded, already subsampled size. For example, a
                        // 1250x750 region asked for at 500x300 scales by 0.4 on both axes.
                        matrix.postScale(((float) width) / ((float) bmp.getWidth()), ((float) height) / ((float) bmp.getHeight()));
                    }
                    result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                } else {
                    result = bmp;
                }
                } finally {
                    // Runs even when decoding throws, so the decoder's native memory is freed; the
                    // input stream is closed afterwards by the outer try-with-resources.
                    decoder.recycle();
                }
            } catch (IOException | IllegalArgumentException | OutOfMemoryError e) {
                Timber.e(e, "Failed to crop image.", new Object[0]);
            }
        }
        return result;
    }

    /**
     * Reads the first column of the first row for uri and takes the text after its last colon as a
     * MediaStore id; an id of image:42 becomes 42. It then looks that id up in external images and
     * returns its _data column. Returns null when any step finds nothing; any exception, such as a
     * null id, is logged.
     */
    private static String getRealPathFromUri(Context context, Uri uri) {
        if (context != null && uri != null) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String img_id = cursor.getString(0);
                    try (Cursor mediaCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_id = ? ", new String[]{img_id.substring(img_id.lastIndexOf(":") + 1)}, null)) {
                        if (mediaCursor != null && mediaCursor.moveToFirst()) {
                            int column_index = mediaCursor.getColumnIndex("_data");
                            if (column_index != -1) {
                                return mediaCursor.getString(column_index);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to get file path from URI: %s", uri);
            }
        }
        return null;
    }

    public static File getFileFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // A file URI already carries its path, so no lookup is needed; only content URIs go on,
        // and every other scheme gives null.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        try {
            // A null path from the lookup makes the File constructor throw NullPointerException,
            // which routes control to the temp-file copy below.
            return new File(getRealPathFromUri(context, uri));
        } catch (Exception ignored) {
            // Fall back to copying the content into a temporary file.
        }
        return copyUriToTempFile(context, uri);
    }

    /**
     * Copies the content in 4096-byte chunks into a new cache-directory file named with prefix
     * image and suffix tmp. Returns null on an IO failure. The caller owns the file, and nothing
     * here deletes it.
     */
    private static File copyUriToTempFile(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        try (ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
             InputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            File outputFile = File.createTempFile("image", "tmp", context.getCacheDir());
            try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
            }
            return outputFile;
        } catch (IOException e) {
            Timber.e(e, "Failed to load file from URI: %s", uri);
            return null;
        }
    }

    /**
     * Returns the default display's diagonal in pixels, truncated; for example 1080x1920 gives
     * 2202. It returns 2048 when there is no context.
     */
    public static int getMaxImageSize(Context context) {
        if (context == null) {
            return 2048;
        }
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return (int) Math.sqrt((double) ((size.x * size.x) + (size.y * size.y)));
    }

    public static int calculateInSampleSize(Context context, Uri uri) {
        if (context == null || uri == null) {
            return 1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header into outWidth and outHeight, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            Timber.e(e, "Failed to calculate sample size.", new Object[0]);
            return 1;
        }
        int scale = 1;
        int maxImageSize = getMaxImageSize(context);
        // Doubles until both halved sides fit; for example a 4000x3000 image against a limit of
        // 2202 stops at 2, giving 2000x1500.
        while (options.outHeight / scale > maxImageSize || options.outWidth / scale > maxImageSize) {
            scale *= 2;
        }
        return scale;
    }

    /**
     * Maps EXIF orientations 3, 6 and 8 to 180, 90 and 270 degrees. Any other value, a missing tag
     * (read as 0), a null file or a read error gives 0.
     */
    public static int getExifRotation(File file) {
        if (file == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt("Orientation", 0);
            switch (orientation) {
                case 3:
                    return 180;
                case 6:
                    return 90;
                case 8:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
