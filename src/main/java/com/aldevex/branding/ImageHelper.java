package com.aldevex.branding;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.aldevex.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Photos picked or taken for upload: local copies, upright decoding, scaling and saving.
 */
public final class ImageHelper {
    /**
     * Longest side allowed when decoding; the sample size doubles until both sides fit.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    private ImageHelper() {
    }

    /**
     * @return a file of that name in the app's image cache folder
     */
    public static File getCacheFile(String name) {
        File dir = new File(BaseApplication.getApp().getCacheDir(), "images");
        // A failure is only logged; the returned file's folder may then be missing and writes to
        // it fail.
        if (!dir.exists() && !dir.mkdirs()) {
            Timber.w("Could not create %s", dir);
        }
        return new File(dir, name);
    }

    public static void clearCache() {
        // listFiles is null when the folder does not exist, and then nothing is deleted.
        File[] files = new File(BaseApplication.getApp().getCacheDir(), "images").listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Timber.w("Could not delete %s", file);
                }
            }
        }
    }

    /**
     * @return the path of a local file holding the picked image (file URIs as they are, content
     * URIs copied into the image cache)
     */
    public static String getImagePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A URI without a scheme is taken as a plain path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        // A time-stamped name keeps a new pick from overwriting an earlier copy.
        File file = getCacheFile("picked" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // A provider can return null here; then no path is returned.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Timber.e(e, "Could not copy %s", uri);
            return null;
        }
        return file.getPath();
    }

    /**
     * Decodes the image file upright (as its EXIF orientation says), at most 2048 pixels on a side.
     *
     * @return the bitmap, or null when the file is no image
     */
    public static Bitmap decodeImage(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the size, with no pixels allocated. For a file that is no image the sizes are
        // negative, the loop stays at 1 and the decode below returns null.
        BitmapFactory.decodeFile(path, bounds);
        int sampleSize = 1;
        // Powers of two only: 5000x3000 gives 4 (1250x750); 4096 wide gives 2, since 2048 fits.
        while (bounds.outWidth / sampleSize > MAX_DECODE_SIZE || bounds.outHeight / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            // Only the three rotations are applied; any other orientation value leaves the bitmap
            // as decoded.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            // Unreadable EXIF data leaves the image unrotated.
            Timber.e(e, "Could not read the orientation of %s", path);
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // A 90 or 270 degree turn swaps width and height.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Scales the image to cover width x height and crops it to that size around its center.
     */
    public static Bitmap scaleAndCenter(Bitmap source, int width, int height) {
        if (source == null) {
            return null;
        }
        // The larger ratio makes both sides cover the target and the overflow is cropped: 400x300
        // into 100x100 scales by 1/3 to about 133x100, shifted left about 16.7.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);
        // Filtering smooths the scaled pixels.
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Writes the bitmap to the file (PNG for a .png path, otherwise JPEG), replacing it.
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return;
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        // The extension, in any case, decides the format.
        boolean png = path.toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(path)) {
            // Quality 90 applies to JPEG; PNG is lossless and ignores it.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Timber.e(e, "Could not save %s", path);
        }
    }
}
