/*
 * Decodes a Base64 string and writes the bytes to a file at localPath plus filename. It creates
 * the directory first and replaces any existing file. It returns the full path, or null when the
 * input is null or decoding or writing throws.
 */
package com.lanlara.b2c.Helpers;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public class Helper_Base64ToFile
{
    public static String convertBase64ToFile(String base64String, String localPath, String filename)
    {
        String filePath = null;
        File  directoryTest;
        directoryTest = new File(localPath);
        if(!directoryTest.isDirectory())
        {
            directoryTest.mkdirs();
        }
        try
        {
            if(base64String != null)
            {
                // The path and name are joined with no separator, so localPath must end with one.
                File file = new File(localPath + filename);
                if(file.exists())
                    file.delete();
                FileOutputStream fos = new FileOutputStream(localPath + filename);
                fos.write(Base64.decode(base64String, Base64.DEFAULT));
                fos.flush();
                fos.close();
                filePath = localPath + filename;
            }
        }
        catch(Exception e)
        {
        }
        return filePath;
    }
}
