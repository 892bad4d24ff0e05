/*
 * Checks that FotoUtil.getBase64StringFromUriFile reads an image from a file Uri and returns
 * Base64 of a JPEG no wider than Constantes.IMAGE_MAX_WIDTH. NATIVE graphics mode makes
 * Robolectric really encode and decode bitmaps, so the PNG written here and the JPEG read back
 * have real sizes.
 */
package br.com.wellaren.cluberlibrary.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoUtilTest {

    @Test
    public void photoGoesUpAsBase64JpegWithinTheMaximumSize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File foto = new File(activity.getCacheDir(), "foto.png");
        try (OutputStream out = new FileOutputStream(foto)) {
            // A 2000×1500 (4:3) PNG, wider than the maximum, so the helper has to scale it down.
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(foto);
        byte[] jpeg = Base64.decode(FotoUtil.getBase64StringFromUriFile(activity, uri), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded: type and size are filled in without building the bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(Constantes.IMAGE_MAX_WIDTH, options.outWidth);
        // 480 matches the source's 2000:1500 ratio only at a width of 640.
        assertEquals(480, options.outHeight);
    }
}
