package br.com.wellaren.cluberlibrary.classe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

/**
 * A vehicle type (GET TipoVeiculo) with the map pin of its drivers, sent as a Base64 image.
 */
public class TipoVeiculo {

    private long TipoVeiculoID;
    private String Pin;
    private transient Bitmap pinBitmap;

    public long getTipoVeiculoID() {
        return TipoVeiculoID;
    }

    /**
     * Decodes Pin once. A missing or undecodable image leaves no bitmap.
     */
    public void createPinBitmap() {
        pinBitmap = null;
        if (!TextUtils.isEmpty(Pin)) {
            try {
                byte[] bytes = Base64.decode(Pin, Base64.DEFAULT);
                pinBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The pin scaled to size x size pixels, or null without one (the marker keeps its default
     * icon).
     */
    public Bitmap getPinBitmap(int size) {
        return pinBitmap == null ? null : Bitmap.createScaledBitmap(pinBitmap, size, size, true);
    }
}
