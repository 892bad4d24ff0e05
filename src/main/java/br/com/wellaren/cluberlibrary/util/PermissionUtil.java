/*
 * validate checks a set of permissions and requests the missing ones in one dialog. The answer
 * arrives later in the activity's onRequestPermissionsResult, where checkRequestPermissionsResult
 * tells whether every one was granted. The image helpers pick the storage permission by Android
 * version, while checkLocationPermission only reports.
 */
package br.com.wellaren.cluberlibrary.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. A missing permission is requested with request code 9, the code the
 * screens' onRequestPermissionsResult handle.
 */
public class PermissionUtil {

    public static final int REQUEST_CODE = 9;

    /**
     * True when all are granted; otherwise requests the missing ones and returns false.
     */
    public static boolean validate(Activity activity, String[] permissoes) {
        List<String> faltando = new ArrayList<>();
        for (String permissao : permissoes) {
            // Only missing permissions are asked for, so one already granted is not shown to the
            // user again.
            if (ContextCompat.checkSelfPermission(activity, permissao) != PackageManager.PERMISSION_GRANTED)
                faltando.add(permissao);
        }
        if (faltando.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, faltando.toArray(new String[0]), REQUEST_CODE);
        return false;
    }

    public static boolean validateImageCropper(Activity activity) {
        return validate(activity, new String[]{permissaoImagens()});
    }

    public static boolean validateCameraAndImageCropper(Activity activity) {
        return validate(activity, new String[]{Manifest.permission.CAMERA, permissaoImagens()});
    }

    /** Checks only, without asking. */
    public static boolean checkLocationPermission(Activity activity) {
        // Either precise or approximate location is enough.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, and it counts as a refusal.
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private static String permissaoImagens() {
        // From Android 13 (API 33) photos are read with READ_MEDIA_IMAGES instead of the broad
        // storage permission.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }
}
