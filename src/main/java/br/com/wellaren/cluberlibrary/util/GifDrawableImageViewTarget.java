/*
 * Glide image target that applies the given loop count to an animated GIF before showing it; the
 * one-argument constructor loops forever.
 */
package br.com.wellaren.cluberlibrary.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * Glide target for the splash GIF: plays it loopCount times (forever without one).
 */
public class GifDrawableImageViewTarget extends ImageViewTarget<Drawable> {

    private final int loopCount;

    public GifDrawableImageViewTarget(ImageView view, int loopCount) {
        super(view);
        this.loopCount = loopCount;
    }

    public GifDrawableImageViewTarget(ImageView view) {
        this(view, GifDrawable.LOOP_FOREVER);
    }

    @Override
    protected void setResource(Drawable resource) {
        // Any other drawable, such as a still image, is shown unchanged.
        if (resource instanceof GifDrawable) ((GifDrawable) resource).setLoopCount(loopCount);
        view.setImageDrawable(resource);
    }
}
