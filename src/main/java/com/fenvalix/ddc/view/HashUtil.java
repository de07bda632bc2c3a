/*
 * Hashes a string with MD5 and writes the 16-byte digest as 32 lowercase hex characters, returning
 * null if the platform lacks MD5.
 */
package com.fenvalix.ddc.view;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    public static String hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input is hashed according
            // to that charset.
            md.update(s.getBytes());
            byte messageDigest[] = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps the signed byte to 0–255, so -1 becomes 255 and then
                // "ff". Padding turns 10 into "0a" rather than "a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
