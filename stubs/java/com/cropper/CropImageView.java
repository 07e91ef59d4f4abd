// Stand-in for the "cropper" crop widget: shows the bitmap with a square crop window the user can
// move (drag inside) or resize (drag a corner); getCroppedImage cuts that window out of the bitmap.
package com.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private static final float CORNER_TOUCH_DP = 24f;
    private static final float MIN_SIZE_DP = 32f;
    private static final float INIT_PADDING = 20f; // view pixels between the shown image and the first crop window

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint();
    private final RectF mCrop = new RectF();   // in view pixels
    private final float mDensity;
    private Bitmap mBitmap;
    private boolean mNeedReset = true;
    private float[] mAnchor;                   // corner kept in place while resizing
    private float mDirX, mDirY;                // direction from the anchor to the dragged corner
    private boolean mMoving;
    private float mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.FIT_CENTER);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(2 * mDensity);
        mShadePaint.setColor(0x99000000);
    }

    // CropImageActivity always asks for a fixed 1:1 window with guidelines while touched and never
    // gives a padding, so the window is always square; these setters only take its calls.
    public void setAspectRatio(int ratioX, int ratioY) {
    }

    public void setFixedAspectRatio(boolean fixed) {
    }

    public void setGuidelines(int guidelines) {
    }

    public void setCropInitPadding(float padding) {
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        mNeedReset = true;
        super.setImageBitmap(bm);
    }

    public void rotateImage(int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true));
    }

    public Bitmap getCroppedImage() {
        if (mNeedReset) resetCrop();
        RectF img = imageRect();
        float s = mBitmap.getWidth() / img.width();
        int l = Math.max(0, Math.round((mCrop.left - img.left) * s));
        int t = Math.max(0, Math.round((mCrop.top - img.top) * s));
        int w = Math.min(Math.round(mCrop.width() * s), mBitmap.getWidth() - l);
        int h = Math.min(Math.round(mCrop.height() * s), mBitmap.getHeight() - t);
        return Bitmap.createBitmap(mBitmap, l, t, w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mNeedReset = true;
    }

    /** Where the bitmap is shown, in view pixels. */
    private RectF imageRect() {
        RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    /** The largest centred square inside the shown image inset by the padding. */
    private void resetCrop() {
        RectF img = imageRect();
        img.inset(INIT_PADDING, INIT_PADDING);
        float w = Math.min(img.width(), img.height());
        mCrop.set(img.centerX() - w / 2, img.centerY() - w / 2, img.centerX() + w / 2, img.centerY() + w / 2);
        mNeedReset = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) return;
        if (mNeedReset) resetCrop();
        canvas.drawRect(0, 0, getWidth(), mCrop.top, mShadePaint);
        canvas.drawRect(0, mCrop.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, mCrop.top, mCrop.left, mCrop.bottom, mShadePaint);
        canvas.drawRect(mCrop.right, mCrop.top, getWidth(), mCrop.bottom, mShadePaint);
        canvas.drawRect(mCrop, mLinePaint);
        if (mMoving || mAnchor != null) {
            for (int i = 1; i < 3; i++) {
                float x = mCrop.left + mCrop.width() * i / 3, y = mCrop.top + mCrop.height() * i / 3;
                canvas.drawLine(x, mCrop.top, x, mCrop.bottom, mLinePaint);
                canvas.drawLine(mCrop.left, y, mCrop.right, y, mLinePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mBitmap == null || mNeedReset) return false;
        float x = e.getX(), y = e.getY();
        RectF img = imageRect();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = CORNER_TOUCH_DP * mDensity;
                float[][] corners = {{mCrop.left, mCrop.top}, {mCrop.right, mCrop.top},
                        {mCrop.left, mCrop.bottom}, {mCrop.right, mCrop.bottom}};
                mAnchor = null;
                for (int i = 0; i < 4; i++) {
                    // Only the four corners grab the window for resizing. The cropper library also
                    // lets a single edge be dragged on its own.
                    if (Math.abs(x - corners[i][0]) < reach && Math.abs(y - corners[i][1]) < reach) {
                        mAnchor = corners[3 - i];
                        mDirX = Math.signum(corners[i][0] - mAnchor[0]);
                        mDirY = Math.signum(corners[i][1] - mAnchor[1]);
                    }
                }
                mMoving = mAnchor == null && mCrop.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMoving) {
                    mCrop.offset(clamp(x - mLastX, img.left - mCrop.left, img.right - mCrop.right),
                            clamp(y - mLastY, img.top - mCrop.top, img.bottom - mCrop.bottom));
                } else if (mAnchor != null) {
                    float min = MIN_SIZE_DP * mDensity;
                    float roomX = mDirX > 0 ? img.right - mAnchor[0] : mAnchor[0] - img.left;
                    float roomY = mDirY > 0 ? img.bottom - mAnchor[1] : mAnchor[1] - img.top;
                    float w = Math.min(clamp(mDirX * (x - mAnchor[0]), min, roomX), roomY);
                    mCrop.set(mAnchor[0], mAnchor[1], mAnchor[0] + mDirX * w, mAnchor[1] + mDirY * w);
                    mCrop.sort();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMoving = false;
                mAnchor = null;
                break;
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        // a touch that grabs neither a corner nor the window is not taken
        return e.getActionMasked() != MotionEvent.ACTION_DOWN || mMoving || mAnchor != null;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
