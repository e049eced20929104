/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.lanlara.b2c.Capture.upload;

public class VRAFUploadException extends Exception {

	public VRAFUploadException(String message) {
		super(message);
	}

}
