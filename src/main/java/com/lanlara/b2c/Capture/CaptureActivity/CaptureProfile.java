/*
 * Builds the frame size, video bit rate and frame rate for a capture from its quality and mode,
 * and formats them for display. getCaptureProfile is the only way to build one. A still photo gets
 * frame rate 0, and its toString leaves out bit rate and frame rate.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

/** Size, bit rate and frame rate a capture uses, per quality and mode. */
public class CaptureProfile {

	public Capture.CaptureMode mode;
	public Capture.CaptureQuality quality;
	public int width;
	public int height;
	public int videoBitRate;
	public int frameRate;

	private CaptureProfile(Capture.CaptureQuality quality, Capture.CaptureMode mode, int width, int height,
						   int videoBitRate, int frameRate) {
		this.quality = quality;
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.videoBitRate = videoBitRate;
		this.frameRate = frameRate;
	}

	public static CaptureProfile getCaptureProfile(Capture.CaptureQuality quality, Capture.CaptureMode mode) {
		boolean still = mode == Capture.CaptureMode.STILL_PHOTO;
		// Any quality other than LOW and HIGH falls to the 1280x720, 3 Mbit/s default.
		switch (quality) {
			case LOW:
				return new CaptureProfile(quality, mode, 640, 480, 1000000, still ? 0 : 24);
			case HIGH:
				return new CaptureProfile(quality, mode, 1920, 1080, 8000000, still ? 0 : 30);
			default:
				return new CaptureProfile(quality, mode, 1280, 720, 3000000, still ? 0 : 30);
		}
	}

	public String getCaptureQualityAsString() {
		return width + "x" + height;
	}

	@Override
	public String toString() {
		// The bit rate is shown in kbps by integer division, so 3000000 becomes 3000kbps.
		return quality + " " + mode + " " + width + "x" + height
				+ (mode == Capture.CaptureMode.STILL_PHOTO ? "" : " " + (videoBitRate / 1000) + "kbps " + frameRate + "fps");
	}
}
