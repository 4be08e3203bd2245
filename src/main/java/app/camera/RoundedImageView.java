/*
 * Image view whose setImageBitmap wraps each bitmap in a RoundedDrawable, with corners rounded at
 * 15 percent of the bitmap's shorter side.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        Drawable drawable = new RoundedDrawable(getContext().getResources(), bm, 0.15f);
        setImageDrawable(drawable);
    }


}
