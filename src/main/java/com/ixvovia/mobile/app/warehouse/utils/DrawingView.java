/*
 * Touches build a Path that is shown live over an off-screen bitmap and is painted into that
 * bitmap when the finger lifts. onSizeChanged creates the bitmap and its canvas, so touch handling
 * and clean need the view to have been laid out first. setListener must be called before any
 * touch, because every touch event notifies the listener. getBitmapFromDrawer returns the bitmap
 * that holds the committed strokes.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {
    //drawing path
    private Path drawPath;
    //drawing and canvas paint
    private Paint drawPaint;
    private int paintColor = 0xff660000;
    private Canvas drawCanvas;
    //canvas
    private Bitmap canvasBitmap;
    private Paint canvasPaint;
    private DrawingOperations mListener;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupDrawing();
    }

    /**
     * Erases the bitmap with a CLEAR rectangle and a white fill, then calls setupDrawing, so the
     * next stroke uses the black paint again instead of the clearing one and starts from an empty
     * path.
     */
    public void clean() {
        drawPaint = new Paint();
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        drawCanvas.drawRect(0, 0, this.getWidth(), this.getHeight(), drawPaint);
        drawCanvas.drawColor(Color.WHITE);
        draw(drawCanvas);
        setupDrawing();
        invalidate();
    }

    public void setListener(DrawingOperations mListener) {
        this.mListener = mListener;
    }

    public Bitmap getBitmapFromDrawer() {
        return canvasBitmap;
    }

    /**
     * Public and also called by clean; it replaces the path and both paints, so any stroke in
     * progress is lost. Strokes are black, 5 px wide and anti-aliased.
     */
    public void setupDrawing() {

        //get drawing area setup for interaction
        drawPath = new Path();
        drawPaint = new Paint();

        drawPaint.setColor(Color.BLACK);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(5);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.MITER);
        drawPaint.setStrokeCap(Paint.Cap.BUTT);

        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new bitmap is made on every size change, so earlier strokes are dropped when the view
        // is resized.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
        drawCanvas.drawColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Asks the parent on every draw not to intercept touches, so a scrolling parent does not
        // take the gesture away while the user draws.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        // Committed strokes come from the bitmap; the path drawn over it is the stroke still under
        // the finger.
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        canvas.drawPath(drawPath, drawPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs for every event, including each move, before the action is checked, so the listener
        // fires many times per stroke.
        mListener.drawingStart();
        float touchX = event.getX();
        float touchY = event.getY();
        // DOWN starts a new segment, MOVE extends it with straight lines, and UP commits it to the
        // bitmap and empties the path; any other action returns false without redrawing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();
                break;
            default:
                return false;
        }

        invalidate();
        return true;


    }




    /**
     * Implemented by the host to learn that the user has touched the drawing area.
     */
    public interface DrawingOperations {

        void drawingStart();
    }

}
