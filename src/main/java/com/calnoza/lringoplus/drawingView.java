/*
 * Finger drawing view with a single Paint that carries color, width and erase mode, so a change to
 * any of them affects the stroke in progress and every later one. onSizeChanged, setBitmap and
 * setMutBitmap replace the backing bitmap and drawCanvas. drawCanvas is null until one of them
 * runs, and setBgColor and finger-up drawing need it by then.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger-drawing surface. A stroke builds in the path and is committed to canvasBitmap when the
 * finger lifts; onDraw shows canvasBitmap plus the stroke in progress.
 */
public class drawingView extends View {
    public Canvas drawCanvas;
    public Path drawPath;
    public Paint paint;

    private Bitmap canvasBitmap;
    private Rect drawBounds;

    public Paint bPaint;
    private int mColor = -10092544;
    private float mSize;
    private float tempSize;
    private boolean erase;

    public drawingView(Context context, AttributeSet attr) {
        super(context, attr);
        erase = false;
        initPaints();
    }

    private void initPaints() {
        // brush_size is applied as a raw pixel width here, while setBrushSize converts its
        // argument from dp.
        mSize = getResources().getInteger(R.integer.brush_size);
        tempSize = mSize;

        drawPath = new Path();
        paint = new Paint();

        paint.setColor(mColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(mSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        bPaint = new Paint(Paint.DITHER_FLAG);
    }

    public void clearCanvas() {
        if (drawCanvas != null) {
            // CLEAR mode zeroes every pixel whatever the color argument, leaving the bitmap fully
            // transparent.
            drawCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            invalidate();
        }
    }

    public void restoreCanvas() {
        try {
            // If restore fails, for instance with no matching save, the exception is ignored and
            // nothing changes.
            drawCanvas.restore();
        } catch (Exception e) {
        }
    }

    /**
     * tempSize only records a size for callers to read back; it is never applied to the paint.
     */
    public float getLastBrushSize() {
        return tempSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // canvasBitmap exists only after onSizeChanged or setBitmap has run.
        canvas.drawBitmap(canvasBitmap, 0, 0, bPaint);
        canvas.drawPath(drawPath, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every resize starts a fresh blank bitmap the size of the view, so strokes drawn before
        // the resize are not carried over.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
        drawBounds = new Rect(0, 0, w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {
            // Returning true for DOWN keeps the rest of the gesture coming to this view; other
            // actions return false without redrawing.
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawPath.lineTo(touchX, touchY);
                // The stroke is drawn into the bitmap before the path is reset; resetting first
                // would lose it.
                drawCanvas.drawPath(drawPath, paint);
                drawPath.reset();
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }

    public void setBgColor(int color) {
        // drawColor without a mode uses source-over, so an opaque color covers existing strokes
        // and a translucent one tints them.
        drawCanvas.drawColor(color);
        this.invalidate();
    }

    public void setBitmap(Bitmap bm) {
        // Canvas requires a mutable bitmap; no invalidate is called, so the new bitmap appears at
        // the next redraw.
        canvasBitmap = bm;
        drawCanvas = new Canvas(canvasBitmap);
    }

    public void setBrushSize(float newSize) {
        // Converts dp to pixels for the current screen: 10 at density 2.0 becomes 20 pixels. Only
        // the paint width changes; tempSize is untouched.
        mSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            newSize,
            getResources().getDisplayMetrics()
        );
        paint.setStrokeWidth(mSize);
    }

    public void setColor(int newColor) {
        paint.setColor(newColor);
        this.invalidate();
    }

    public void setErase(boolean isErase) {
        erase = isErase;
        if (erase) {
            // With CLEAR, strokes committed to the bitmap make its pixels transparent instead of
            // adding color.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            // Null restores normal source-over painting.
            paint.setXfermode(null);
        }
    }

    public void setLastBrushSize(float lastSize) {
        tempSize = lastSize;
    }

    public void setMutBitmap(Bitmap newBitmap) {
        // The new bitmap matches the view size. A source wider or taller than the view is cropped
        // from the center: 1200 wide in a 1000-wide view gives xOffset 100. Negative offsets are
        // clamped to 0, and a smaller source is taken whole.
        canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), newBitmap.getConfig());
        int xOffset = (newBitmap.getWidth() - getWidth()) / 2;
        int yOffset = (newBitmap.getHeight() - getHeight()) / 2;

        drawCanvas = new Canvas(canvasBitmap);
        Paint p = new Paint();
        drawBounds = new Rect(0, 0, getWidth(), getHeight());

        Bitmap scaledBitmap = Bitmap.createBitmap(
            newBitmap,
            xOffset < 0 ? 0 : xOffset,
            yOffset < 0 ? 0 : yOffset,
            Math.min(getWidth(), newBitmap.getWidth()),
            Math.min(getHeight(), newBitmap.getHeight())
        );
        // Drawing into drawBounds stretches the cropped region to the whole view: a 500 by 400
        // source in a 1000 by 800 view has offsets -250 and -200 clamped to 0, is taken at 500 by
        // 400 and drawn at twice its size.
        drawCanvas.drawBitmap(scaledBitmap, null, drawBounds, p);
    }
}
