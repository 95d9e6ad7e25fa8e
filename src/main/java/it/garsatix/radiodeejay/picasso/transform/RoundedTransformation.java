package it.garsatix.radiodeejay.picasso.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Draws the image inside a rectangle with rounded corners, inset by a margin on every side; a
 * radius of half the side makes a circle.
 */
public class RoundedTransformation implements Transformation {

    private final int radius;
    private final int margin;

    /**
     * @param radius corner radius in pixels
     * @param margin inset in pixels, left transparent
     */
    public RoundedTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP with the image at its own origin: the margin hides the edges rather than shrinking
        // the image.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // ARGB_8888, so the corners and the margin stay transparent.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // A 100x100 image with margin 10 and radius 40 gives a circle 80 px across.
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin),
                radius, radius, paint);

        // Picasso wants the source recycled when a new bitmap is returned.
        if (source != result) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // Both values go into the key, so different roundings of one image are cached apart.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
