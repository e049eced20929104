package com.lanlara.b2c.Capture.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.lanlara.b2c.Capture.secure.Encryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Image {
	/** 
	 * Encrypts jpeg in byte array and saves it to file
	 * @param inByteArray - jpeg in byte array
	 * @param filename - path to file where encrypted jpeg will be saved
	 * @param quality - integer between 0 and 100 with 0 computing the smallest file size and 100 the
	 * largest
	 * @throws IOException
	 */
	public static void saveEncryptedImage(byte[] inByteArray, String filename, int quality)
			throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(inByteArray, 0, inByteArray.length);        
        saveEncryptedBitmap(bitmap, quality, filename);	
	}
	
	/** 
	 * Encrypts jpeg in byte array and saves it to file
	 * @param inByteArray - jpeg in byte array
	 * @param filename - path to file where encrypted jpeg will be saved
	 * @param height - the desired height in pixels
	 * @param width - the desired width in pixels
	 * @param quality - integer between 0 and 100 with 0 computing the smallest file size and 100 the
	 * largest
	 * @throws IOException
	 */
	public static void saveEncryptedImage(byte[] inByteArray, String filename, 
			int height, int width, int quality) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(inByteArray, 0, inByteArray.length);        
        bitmap = getResizedBitmap(bitmap, height, width);
        saveEncryptedBitmap(bitmap, quality, filename);	
	}
	
	private static void saveEncryptedBitmap(Bitmap bitmap, int quality, String filePath)
			throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		byte[] byteArray =	stream.toByteArray();
		Encryption.encryptAndSaveBytes(byteArray, filePath);
	}
	
	/**
	 * Specify a desired height and width to create a resized image
	 * @param bm - full size bitmap
	 * @param newHeight - desired height in pixels
	 * @param newWidth - desired width in pixels
	 * @return - resized bitmap - note that this will retain the aspect ratio of the original image
	 * and scale it so that it covers both the desired width and height
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		
		//If width factor is less than the height factor then fit the bitmap based on the height
		//this is to make sure that the bitmap fills required width and height
		float scaleFactor = scaleWidth;
		if(scaleWidth <  scaleHeight)
		{
			scaleFactor = scaleHeight;
		}

		matrix.postScale(scaleFactor, scaleFactor);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				false);
		return resizedBitmap;
	}
}
