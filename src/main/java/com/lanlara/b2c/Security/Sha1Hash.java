/*
 * Hashes a string with SHA-1 and returns the 20-byte digest as 40 upper-case hex characters. It
 * returns null when SHA-1 or UTF-8 is unavailable.
 */
package com.lanlara.b2c.Security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hash
    {
    // SHA-1 of the UTF-8 bytes, as upper-case hex (as Signature_Dialog.sha1Hash writes it)
    public static String sha1Hash(String toHash)
        {
        try
            {
            byte[] bytes = MessageDigest.getInstance("SHA-1").digest(toHash.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for( byte b : bytes )
                {
                // %02X keeps the leading zero, so byte 0x0A becomes 0A, and a negative byte such
                // as -1 becomes FF.
                sb.append( String.format("%02X", b) );
                }
            return sb.toString();
            }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
            {
            e.printStackTrace();
            }

        return null;
        }
    }
