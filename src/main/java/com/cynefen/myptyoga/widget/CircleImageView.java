/*
 * Draws the view's drawable as a circle inside the padded content box, filled by a bitmap shader
 * whose matrix scales and centres the bitmap to cover the inner circle, then strokes a ring of
 * mBorderWidth around it. The bitmap and shader are cached across draws in mBitmap and mBmpPaint,
 * tied to the drawable in mShaderDrawable; the setters only change the paint or width and
 * invalidate.
 */
package com.cynefen.myptyoga.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its image center-cropped into a circle, with an optional ring around it.
 */
public class CircleImageView extends ImageView {
    private final Paint mBmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private int mBorderWidth = 0;
    private Drawable mShaderDrawable; // the drawable the current shader was made from
    private Bitmap mBitmap;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        mBorderWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || w <= 0 || h <= 0) {
            return;
        }
        // Compared by identity, so the bitmap and shader are rebuilt only when getDrawable returns
        // a different object.
        if (d != mShaderDrawable) {
            mShaderDrawable = d;
            mBitmap = toBitmap(d, w, h);
            mBmpPaint.setShader(mBitmap == null ? null
                    : new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // The shorter side sets the circle: content 100 x 80 gives radius 40; with border 4 the
        // image circle has radius 36.
        float fRadius = Math.min(w, h) / 2f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float fImgRadius = fRadius - mBorderWidth;
        if (mBitmap != null && fImgRadius > 0) {
            // center crop into the inner circle
            float fScale = Math.max(2 * fImgRadius / mBitmap.getWidth(), 2 * fImgRadius / mBitmap.getHeight());
            mMatrix.setScale(fScale, fScale);
            mMatrix.postTranslate(cx - mBitmap.getWidth() * fScale / 2f, cy - mBitmap.getHeight() * fScale / 2f);
            // The shader samples in canvas coordinates, so this matrix maps bitmap pixels onto the
            // circle drawn below.
            mBmpPaint.getShader().setLocalMatrix(mMatrix);
            canvas.drawCircle(cx, cy, fImgRadius, mBmpPaint);
        }
        if (mBorderWidth > 0) {
            mBorderPaint.setStrokeWidth(mBorderWidth);
            // The stroke is centred on the path: width 4 with fRadius 40 puts the path at 38 and
            // paints 36 to 40, meeting the image edge at 36.
            canvas.drawCircle(cx, cy, fRadius - mBorderWidth / 2f, mBorderPaint);
        }
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is rendered at its intrinsic size,
     * or at the content size when it reports none, such as -1.
     */
    private static Bitmap toBitmap(Drawable d, int w, int h) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int bw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : w;
        int bh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : h;
        Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        d.setBounds(0, 0, bw, bh);
        d.draw(c);
        return bmp;
    }
}
