// Stand-in of com.canhub.cropper.CropImageActivity (Android Image Cropper) for this machine: a plain crop screen
// built in code. It shows the image (picked first when no source is given) and, on "Recortar", keeps the initial
// crop window (inset by the padding ratio, default 0.1; with a fixed aspect ratio the centred 1:1 square), scales
// it down to fit the requested size, writes a JPEG to the cache dir and returns its Uri; on failure it returns
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.canhub.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int REQUEST_PICK = 200;
    private Bitmap bitmap;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        image = new ImageView(this);
        image.setAdjustViewBounds(true);
        Button crop = new Button(this);
        crop.setText("Recortar");
        crop.setOnClickListener(v -> crop());
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(crop);
        setContentView(root);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) load(source);
        else if (savedInstanceState == null)
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) load(data.getData());
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void load(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // decodeStream ignores EXIF orientation, so a rotated photo stays as stored; the
            // library turns it by its EXIF tag.
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IllegalArgumentException("Imagem inválida: " + uri);
            image.setImageBitmap(bitmap);
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * The rectangle comes only from the intent's extras; unlike the library's screen, where the
     * user drags and resizes the window before cropping, nothing here changes it.
     */
    private void crop() {
        try {
            Intent in = getIntent();
            float padding = in.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0.1f);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            Rect r = new Rect((int) (w * padding), (int) (h * padding), w - (int) (w * padding), h - (int) (h * padding));
            if (in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
                int side = Math.min(r.width(), r.height());
                r.set(r.centerX() - side / 2, r.centerY() - side / 2, r.centerX() - side / 2 + side, r.centerY() - side / 2 + side);
            }
            Bitmap out = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
            int maxW = in.getIntExtra(CropImage.EXTRA_WIDTH, 0), maxH = in.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
            if (maxW > 0 && maxH > 0 && (out.getWidth() > maxW || out.getHeight() > maxH)) {
                float scale = Math.min((float) maxW / out.getWidth(), (float) maxH / out.getHeight());
                out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(out.getWidth() * scale)),
                        Math.max(1, Math.round(out.getHeight() * scale)), true);
            }
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(file)) {
                out.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        finish();
    }
}
