// Stand-in of com.google.mlkit.vision.face.FaceDetector (ML Kit) for this machine. Not a face model: it finds
// one face when the image's brightness varies enough (standard deviation of the luminance of a grid of samples
// at least MIN_DEVIATION), and none in a blank or nearly one-colour image. The Task answers on the main thread.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private static final double MIN_DEVIATION = 12;
    private static final int GRID = 64;

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        try {
            List<Face> faces = new ArrayList<>();
            if (deviation(image.getBitmapInternal()) >= MIN_DEVIATION) faces.add(new Face());
            return Tasks.forResult(faces);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
    }

    private static double deviation(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        double sum = 0, sumSq = 0;
        int n = 0;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                int c = bitmap.getPixel(Math.min(w - 1, j * w / GRID), Math.min(h - 1, i * h / GRID));
                double y = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
                sum += y;
                sumSq += y * y;
                n++;
            }
        }
        double mean = sum / n;
        return Math.sqrt(Math.max(0, sumSq / n - mean * mean));
    }
}
