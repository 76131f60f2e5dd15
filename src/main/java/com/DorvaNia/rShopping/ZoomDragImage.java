/*
 * Image view that loads a picture from a file through ShopImageStore and fits it to the view for
 * its ZoomDragFrame parent. loadImage shows a subsampled bitmap at once and, when it had to
 * subsample, loads a full-size one in the background. fitToParent then gives the parent a minimum
 * zoom and margins that computeBounds turns into pan limits, and getZoom and setZoom expose the
 * scale for property animation.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

public class ZoomDragImage extends AppCompatImageView {
    private int imageWidth;
    private int imageHeight;
    /**
     * Margins of the fitted image inside the view, set by fitToParent.
     */
    private int offsetX;
    private int offsetY;
    private boolean hasBitmap;
    private final Runnable fitTask;


    public ZoomDragImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        fitTask = this::fitToParent;
    }

    private void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            hasBitmap = true;
        } else {
            // A failed load keeps an earlier bitmap and shows the placeholder only if none was
            // shown.
            if (!hasBitmap)
                setImageResource(android.R.drawable.ic_menu_gallery);
        }
    }

    private void fitToParent() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        int pw = getWidth(), ph = getHeight();
        float scale, prw = ((float) pw) / ph,
                pri = ((float) imageWidth) / imageHeight;

        // Example: a 1000x500 view and a 400x400 image give finalW 500, scale 2 and offsetX 250.
        if (prw > pri) {
            float finalW = imageWidth * ((float) ph / imageHeight);
            scale = pw / finalW;
            offsetY = 0;
            offsetX = (pw - (int) finalW) / 2;
        } else if (prw < pri) {
            float finalH = imageHeight * ((float) pw / imageWidth);
            scale = ph / finalH;
            offsetX = 0;
            offsetY = (ph - (int) finalH) / 2;
        } else {
            scale = 1.0f;
        }
        ((ZoomDragFrame)getParent()).setMinZoom(scale, true);
    }


    private void applyBitmap(Bitmap bmp) {
        getLayoutParams().width = getWidth();
        getLayoutParams().height = getHeight();
        showBitmap(bmp);
    }

    private void loadSampled(ShopImageStore iStore, File file, Handler handler) {
        Bitmap bitmap = iStore.thumbnailOf(file, imageWidth, imageHeight);
        if (bitmap != null) {
            postDelayed(() -> applyBitmap(bitmap), 300);
        }
    }

    @Keep
    public float getZoom() {
        return getScaleX();
    }

    void loadImage(File file) {
        ShopImageStore iStore = new ShopImageStore(getContext(), file);

        Rect rc = iStore.getBounds();
        imageWidth = rc.width();
        imageHeight = rc.height();
        int sizeShift = 1;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels * 2 / 3;
        int width = Resources.getSystem().getDisplayMetrics().widthPixels -
                getPaddingLeft() - getPaddingRight();
        // double the sample size until the image fits the available area
        while ((sizeShift < 32) && ((imageWidth / sizeShift) >= width ||
                (imageHeight / sizeShift) >= height)) {
            // Example: a 4000x3000 image on a 1080x2400 display with no padding tests 4000 and
            // 2000 against a width of 1080 and stops at 4, giving a 1000x750 bitmap.
            sizeShift *= 2;
        }

        Bitmap bmp = iStore.thumbnailOf(file,
                imageWidth / sizeShift, imageHeight / sizeShift);
        showBitmap(bmp);
        if (bmp == null) {
            return;
        }

        // Posted so the fit runs after layout, when getWidth and getHeight are known.
        post(fitTask);

        // load the full size image in the background
        if (sizeShift > 1) {
            new BackgroundJob(h -> loadSampled(iStore, file, h)).execute();
        }

    }

    Rect computeBounds(float scale) {
        // With width 1000, scale 2 and offsetX 250, left and right are both -500: the zoomed image
        // exactly fills the width and cannot pan sideways.
        return new Rect((int)(-getWidth() * scale + getWidth() + offsetX * scale),
                (int)(-getHeight() * scale + getHeight() + offsetY * scale),
                -(int)(offsetX * scale),
                -(int)(offsetY * scale));
    }


    @Keep
    public void setZoom(float zoom) {
        setScaleX(zoom);
        setScaleY(zoom);
    }
}
