/*
 * Builds a Picasso transformation that scales and centres the source so its shorter side fills a
 * square of the given size, draws it as a circle, and returns the new bitmap. The size goes into
 * the cache key.
 */
package org.valrivik.platform.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Crops an image to a centred circle of the given diameter in pixels. A size of 0 is a
     * placeholder that leaves the image as it is.
     */
    public static Transformation createCircleTransformation(int sizePx) {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                if (sizePx <= 0) {
                    return source;
                }
                int size = sizePx;
                // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay
                // transparent.
                Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                // For a 200x100 source and size 50, scale is 0.5, giving 100x50; the translate is
                // (50-100)/2 = -25 in x and 0 in y, so the centre 50x50 is kept.
                float scale = (float) size / Math.min(source.getWidth(), source.getHeight());
                matrix.setScale(scale, scale);
                matrix.postTranslate((size - source.getWidth() * scale) / 2, (size - source.getHeight() * scale) / 2);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
                // Picasso requires a transformation that returns a new bitmap to recycle the
                // source.
                source.recycle();
                return result;
            }

            @Override
            public String key() {
                // The size is in the key, so Picasso caches each diameter separately.
                return "circle" + sizePx;
            }
        };
    }
}
