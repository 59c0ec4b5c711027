/*
 * Holds custom views. RoundImageView replaces ImageView's own drawing, so scaleType has no effect
 * on it. Each draw turns the drawable into a bitmap, scales it to cover the view and paints it
 * through a shader inside the largest centred circle.
 */
package tw.com.ralvavel.its.android.eventlite.myself;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

public class ExtendsElement {

    /**
     * An ImageView that draws its picture as a circle, centre-cropped to the view.
     */
    public static class RoundImageView extends ImageView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();

        public RoundImageView(Context context) {
            super(context);
        }

        public RoundImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Drawable drawable = getDrawable();
            int width = getWidth();
            int height = getHeight();
            // Nothing is drawn before layout gives the view a size, or while no picture is set.
            if (drawable == null || width == 0 || height == 0) {
                return;
            }
            Bitmap bitmap = ShareUtils.drawableToBitmap(drawable);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Taking the larger ratio makes the bitmap cover both sides: for a 100×100 view and a
            // 200×100 bitmap, scale is max(0.5, 1) = 1.
            float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            matrix.setScale(scale, scale);
            // That bitmap is shifted by ((100 − 200)/2, 0) = (−50, 0), which centres it so the
            // middle 100 columns show.
            matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            // The circle's radius is min(width, height)/2, so it stays inside the covered area and
            // never reaches the clamped edge pixels.
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        }
    }
}
