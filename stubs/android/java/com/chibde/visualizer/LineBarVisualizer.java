// Stands in for com.chibde.visualizer.LineBarVisualizer of the android-audio-visualizer library, which no registry
// serves: a view that shows the audio of a player's session as vertical bars, fed by android.media.audiofx.Visualizer.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.view.View;

public class LineBarVisualizer extends View {
    private static final int CAPTURE_SIZE = 256;        // a power of two every device accepts
    private static final int CAPTURE_RATE = 10000;      // milliHertz
    private static final int BARS_PER_DENSITY = 32;
    private final Paint mPaint = new Paint();
    private float mDensity = 1f;
    private Visualizer mVisualizer;
    private byte[] mWaveform;

    public LineBarVisualizer(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    // Bars shown: density * 32
    public void setDensity(float density) {
        mDensity = density;
        invalidate();
    }

    // Follows the audio of the player whose session id is given
    public void setPlayer(int audioSessionId) {
        release();
        mVisualizer = new Visualizer(audioSessionId);
        mVisualizer.setCaptureSize(CAPTURE_SIZE);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                mWaveform = waveform.clone();
                postInvalidate();
            }

            @Override public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, CAPTURE_RATE, true, false);
        mVisualizer.setEnabled(true);
    }

    public void release() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        mWaveform = null;
        invalidate();
    }

    // Bar i shows the loudest sample of its slice of the waveform (8-bit unsigned, 128 = silence)
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        byte[] waveform = mWaveform;
        if (waveform == null || waveform.length == 0) return;

        int bars = Math.max(1, Math.min(waveform.length, Math.round(mDensity * BARS_PER_DENSITY)));
        float slot = getWidth() / (float) bars, middle = getHeight() / 2f;
        for (int bar = 0; bar < bars; bar++) {
            int peak = 0;
            for (int i = bar * waveform.length / bars; i < (bar + 1) * waveform.length / bars; i++) {
                peak = Math.max(peak, Math.abs((waveform[i] & 0xFF) - 128));
            }
            float half = middle * peak / 128f;
            canvas.drawRect(bar * slot + slot * 0.15f, middle - half, (bar + 1) * slot - slot * 0.15f, middle + half, mPaint);
        }
    }
}
