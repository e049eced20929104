package com.lanlara.b2c.Capture.CaptureActivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The view over the camera preview where recognised items (barcodes) are drawn; CaptureActivity2 toggles it. */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

	/** Something drawn on the overlay. */
	public abstract static class Graphic {
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
