/*
 * Loads a whole file into memory and returns its bytes, or null if opening or reading fails.
 */
package com.lanlara.b2c.Capture.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	public static byte[] convertFileToByteArray(File f) {
	  byte[] byteArray = null;
	  try (InputStream inputStream = new FileInputStream(f))
	  {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    byte[] b = new byte[8192];
	    int bytesRead =0;
	    while ((bytesRead = inputStream.read(b)) != -1)
	    {
	      // Only bytesRead bytes are copied, so a short final chunk adds no stale data.
	      bos.write(b, 0, bytesRead);
	    }
	    byteArray = bos.toByteArray();
	  }
	  catch(IOException ex){
	    ex.printStackTrace();
	  }
	  return byteArray;
	}
}
