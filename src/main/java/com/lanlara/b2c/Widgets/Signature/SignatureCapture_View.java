/*
 * Collects finger strokes into one Path that onDraw paints as a round black line scaled by the
 * theme, until clear empties it. generateSignatureBitmap redraws the same path into an off-screen
 * bitmap.
 */
package com.lanlara.b2c.Widgets.Signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.lanlara.b2c.Theme.ThemePack;

public class SignatureCapture_View extends View
    {

    private static final float                  STROKE_WIDTH                                = 5f;

    private final Path                          mPath                                       = new Path();
    private final Paint                         mPaint                                      = new Paint();

    public SignatureCapture_View(Context context, ThemePack themePack)
        {
        super(context);

        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is 5 times the theme scale, so 7.5 pixels at scale 1.5.
        mPaint.setStrokeWidth(STROKE_WIDTH * themePack.mScale);
        }

    @Override
    protected void onDraw(Canvas canvas)
        {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
        }

    @Override
    public boolean onTouchEvent(MotionEvent event)
        {
        float x                                 = event.getX();
        float y                                 = event.getY();

        switch (event.getActionMasked())
            {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                // A zero-length segment makes a single tap draw a dot, because the round cap
                // paints it.
                mPath.lineTo(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Historical points are samples batched into this event; adding them before the
                // current point keeps fast strokes smooth instead of joining only the latest
                // positions.
                for (int i = 0; i < event.getHistorySize(); i++)
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                mPath.lineTo(x, y);
                break;

            default:
                return false;
            }

        invalidate();
        // Returning true, above all for ACTION_DOWN, keeps the rest of the gesture's events coming
        // to this view.
        return true;
        }

    public void clear()
        {
        mPath.reset();
        invalidate();
        }

    // the strokes drawn so far, scaled from the view's size to width x height, in black on white
    public Bitmap generateSignatureBitmap(int width, int height)
        {
        // RGB_565 has no alpha, so the white fill gives an opaque background.
        Bitmap bitmap                           = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas                           = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // Before layout the view size is 0, so the path is then drawn unscaled instead of dividing
        // by zero.
        if (getWidth() > 0 && getHeight() > 0)
            canvas.scale((float) width / getWidth(), (float) height / getHeight());

        canvas.drawPath(mPath, mPaint);
        return bitmap;
        }

    }
