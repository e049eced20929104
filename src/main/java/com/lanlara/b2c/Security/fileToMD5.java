package com.lanlara.b2c.Security;

import com.lanlara.b2c.Widgets.Signature.Signature_Dialog;

public class fileToMD5
    {
    // MD5 of a file's bytes as upper-case hex, null when it can't be read
    public static String fileToMD5(String filePath)
        {
        return Signature_Dialog.fileToMD5(filePath);
        }
    }
