/*
 * Deletes a file by path, ignoring a null path and any failure.
 */
package com.lanlara.b2c.Helpers;

import java.io.File;

public class Helper_File_IO
{
    public static void deleteFile(String filePath)
    {
        if (filePath != null)
            new File(filePath).delete();
    }
}
