/*
 * A transparent finger-painting layer. Strokes are finished into an off-screen bitmap sized to the
 * view, and the stroke still in progress is drawn on top of it from a Path. Because a finished
 * stroke is rasterised with the paint current at lift-off, later changes to the public paint
 * affect only new strokes.
 */
package com.torsabex.diyonabudget.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent finger-paint layer of Draw_Activity, laid over the scrap image. Finished strokes
 * are kept in a bitmap, so a later colour or size change applies to new strokes only.
 */
public class DrawingView extends View {

    /**
     * Public so the hosting screen can change colour and stroke width between strokes.
     */
    public Paint mPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Holds only the stroke currently under the finger. It is reset on each down and after each
     * lift.
     */
    private Path mPath = new Path();
    private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    /**
     * Last touch point, used as the control point of the next curve segment.
     */
    private float mX, mY;

    public DrawingView(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF00FF00);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because Bitmap.createBitmap throws for them. A real resize
        // replaces the bitmap, which drops every stroke finished before it.
        if (w > 0 && h > 0) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first sizing there is no bitmap, and only the live stroke is drawn.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous point is the control point and the midpoint to the new point is the
                // end, which smooths corners. With the previous point at (10,10) and a touch at
                // (20,30), the curve ends at (15,20).
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_UP:
                // Completes the curve from the last midpoint out to the final touch point.
                mPath.lineTo(mX, mY);
                if (mCanvas != null) {
                    // Bakes the stroke into the bitmap with the current paint. Without a bitmap
                    // the stroke is simply lost when the path is reset.
                    mCanvas.drawPath(mPath, mPaint);
                }
                mPath.reset();
                break;
            default:
                // Other actions are reported as unhandled and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
