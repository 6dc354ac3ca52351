/*
 * Draws a marker bitmap centred in the barcode rectangle that CameraManager reports. It uses the
 * before image while scanning and the after image once recognized. setRecognized switches that
 * flag, starts or stops the pulsing alpha animation and invalidates, so onDraw repaints. Bitmaps
 * are decoded in the constructor and may be released with recycleBitmaps. If either is null or
 * recycled, both are decoded again on the next draw.
 */
package com.syderix.qrscanner.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import camera.scan.CameraManager;

import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

public class BarcodeResultView extends View {
    public Rect resultRect = null;
    public Bitmap beforeBitmap = null;
    public Bitmap afterBitmap = null;
    public Animation animation = null;
    public boolean recognized = false;

    public BarcodeResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmaps();
        // Pulses alpha between 1.0 and 0.3, 500 ms each way, after a 200 ms offset, forever.
        this.animation = new AlphaAnimation(1.0f, 0.3f);
        this.animation.setDuration(500);
        this.animation.setStartOffset(200);
        this.animation.setRepeatMode(Animation.REVERSE);
        this.animation.setRepeatCount(Animation.INFINITE);
    }

    public final void loadBitmaps() {
        Resources res = getResources();
        this.beforeBitmap = BitmapFactory.decodeResource(res, R.drawable.square_before);
        this.afterBitmap = BitmapFactory.decodeResource(res, R.drawable.square_after);
    }

    public void recycleBitmaps() {
        recycleBitmap(this.beforeBitmap);
        recycleBitmap(this.afterBitmap);
    }

    /**
     * Skips null or already recycled bitmaps, so calling recycleBitmaps again does nothing more.
     */
    public final void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public void refresh() {
        invalidate();
    }

    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            int width = canvas.getWidth();
            // The rect is fetched from the CameraManager singleton on every draw; while it is null
            // nothing is drawn.
            this.resultRect = CameraManager.getInstance().getBarcodeRect();
            if (this.resultRect == null) {
                return;
            }
            // Either bitmap being unusable reloads both, so drawing can follow recycleBitmaps
            // without an explicit reload.
            if (this.beforeBitmap == null || this.beforeBitmap.isRecycled() || this.afterBitmap == null || this.afterBitmap.isRecycled()) {
                loadBitmaps();
            }
            if (!this.recognized) {
                // Centers the bitmap across the full canvas width and vertically inside the
                // barcode rect, in whole pixels. E.g. width 1080, bitmap 200x200, rect top 300
                // bottom 900: x = 440, y = 300 + (600 - 200) / 2 = 500.
                canvas.drawBitmap(this.beforeBitmap, (width - this.beforeBitmap.getWidth()) / 2, this.resultRect.top + ((this.resultRect.bottom - this.resultRect.top) - this.beforeBitmap.getHeight()) / 2, null);
            } else {
                // Same centring as the before image, using the after bitmap's own size.
                canvas.drawBitmap(this.afterBitmap, (width - this.afterBitmap.getWidth()) / 2, this.resultRect.top + ((this.resultRect.bottom - this.resultRect.top) - this.afterBitmap.getHeight()) / 2, null);
            }
        } catch (Exception e) {
            // Any exception while drawing is printed and swallowed, so a failed frame does not
            // propagate out of onDraw.
            e.printStackTrace();
        }
    }

    public void setRecognized(boolean recognized) {
        this.recognized = recognized;
        if (recognized) {
            // Removing the animation returns the view to full opacity while the after image shows.
            clearAnimation();
        } else {
            // The same Animation instance is restarted each time the view goes back to
            // unrecognized.
            startAnimation(this.animation);
        }
        refresh();
    }
}
