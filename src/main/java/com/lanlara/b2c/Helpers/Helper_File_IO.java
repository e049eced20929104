package com.lanlara.b2c.Helpers;

import java.io.File;

public class Helper_File_IO
{
    public static void deleteFile(String filePath)
    {
        if (filePath != null)
        {
            File file = new File(filePath);
            if (file.exists())
                file.delete();
        }
    }
}
