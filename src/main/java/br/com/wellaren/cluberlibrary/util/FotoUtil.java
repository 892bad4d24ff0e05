/*
 * Prepares photos for upload. A capture starts with getCaptureImageOutputUri, which names a new
 * JPEG in the app's external Pictures folder and returns a content URI for it. getCameraIntent
 * then hands that URI to a camera app with read and write grants. The captured or picked image
 * goes to getBase64StringFromUriFile, which decodes it at reduced size and returns base64 JPEG
 * text, or null when it can't be read.
 */
package br.com.wellaren.cluberlibrary.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photos for upload: a camera capture file shared through the app's FileProvider, and an image
 * read back as base64 JPEG no larger than IMAGE_MAX_WIDTH x IMAGE_MAX_HEIGHT.
 */
public class FotoUtil {

    private static final int JPEG_QUALIDADE = 90;

    public static Uri getCaptureImageOutputUri(Activity activity) throws IOException {
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constantes.PIC_DIRECTORY);
        // Creates the folder on first use. If it can't be created, the method throws an
        // IOException rather than returning a URI to a place that can't be written.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Sem pasta para a foto: " + dir);
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // getUriForFile needs a FileProvider declared with this authority whose paths include this
        // folder. The file is not created here; the camera app writes it.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    public static Intent getCameraIntent(Activity activity, Uri outputUri) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Null when the image can't be read.
     */
    public static String getBase64StringFromUriFile(Activity activity, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds pass: inJustDecodeBounds fills only outWidth and outHeight and allocates no
            // pixels. The stream is reopened for the real decode because this one has been
            // consumed.
            decode(activity, uri, options);
            options.inSampleSize = 1;
            // Doubles the sample size while one more halving still keeps both sides at or above
            // the limits. With a 1024 x 1024 limit, a 4000 x 3000 image gets 2 (about 2000 x
            // 1500), because 4000/4 is 1000.
            while (options.outWidth / (options.inSampleSize * 2) >= Constantes.IMAGE_MAX_WIDTH
                    && options.outHeight / (options.inSampleSize * 2) >= Constantes.IMAGE_MAX_HEIGHT) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(activity, uri, options);
            if (bitmap == null) return null;

            // Exact scaling of what sampling left: 2000 x 1500 under that limit gives 0.512, so
            // 1024 x 768.
            float escala = Math.min(1f, Math.min((float) Constantes.IMAGE_MAX_WIDTH / bitmap.getWidth(),
                    (float) Constantes.IMAGE_MAX_HEIGHT / bitmap.getHeight()));
            if (escala < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * escala),
                        Math.round(bitmap.getHeight() * escala), true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALIDADE, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Activity activity, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
