package it.garsatix.radiodeejay.picasso.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Turns the image grey (used for the stations that are off).
 */
public class GrayscaleTransformation implements Transformation {

    /**
     * @param context not needed to draw
     */
    public GrayscaleTransformation(Context context) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Same size as the source; getConfig() may be null, and then ARGB_8888 is used.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);

        ColorMatrix saturation = new ColorMatrix();
        // Saturation 0 keeps each pixel's brightness and drops its colour.
        saturation.setSaturation(0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(saturation));

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, paint);

        // Picasso wants the source recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // A fixed key: every instance draws the same, so Picasso may share cached results between
        // them.
        return "grayscale";
    }
}
