/*
 * Draws a bitmap clipped to a rounded rectangle by painting it through a bitmap shader.
 */
package app.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class RoundedDrawable extends BitmapDrawable {
    private final BitmapShader shader;
    private final Paint paint;
    private final RectF bounds;
    private final float radius;

    /**
     * The radius is a fraction of the shorter side, so a 400x300 bitmap with 0.15 gets a 45-pixel
     * radius.
     */
    public RoundedDrawable(Resources res, Bitmap bitmap, float cornerRadiusFraction) {
        super(res, bitmap);
        shader = new BitmapShader(getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Bitmap b = getBitmap();
        paint = getPaint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        int w = b.getWidth();
        int h = b.getHeight();

        bounds = new RectF(0, 0, w, h);
        radius = cornerRadiusFraction * Math.min(w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws at the bitmap's own pixel size from the origin, so any scaling comes from the
        // canvas matrix.
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }
}
