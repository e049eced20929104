/*
 * Decodes a Base64 string and writes the bytes to a file, creating the target directory if it is
 * missing and replacing any file already there. It returns the written path, or null when the
 * input is null or any step throws.
 */
package com.lanlara.b2c.SDK.Util;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public class Base64ToFile
{
    public static String convertBase64ToFile(String base64, String targetDirectoryPath, String filename)
    {
        File file = new File(targetDirectoryPath);
        if(file.isDirectory() != true)
        {   
            file.mkdirs();
        }

        String path = null;

        if(base64 != null)
        {
            try
            {
                // The directory is joined to the filename with no separator, so callers must pass
                // a directory path that already ends in one, for example "dir/" plus "a.png".
                file = new File(targetDirectoryPath + filename);

                // if file already exists, delete it
                if(file.exists())
                {
                    file.delete();
                }

                try (FileOutputStream fos = new FileOutputStream(targetDirectoryPath + filename))
                {
                    // write file
                    fos.write(Base64.decode(base64, Base64.DEFAULT));

                    //don't forget to flush
                    fos.flush();
                }
                
                path = targetDirectoryPath + filename;
            }
            catch(Exception e)
            {
                // do nothing
            }
        }

        return path;
    }
}
