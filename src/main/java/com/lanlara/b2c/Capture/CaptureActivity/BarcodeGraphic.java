package com.lanlara.b2c.Capture.CaptureActivity;

/** A barcode drawn on the GraphicOverlay. */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
}
