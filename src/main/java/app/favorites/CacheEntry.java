/*
 * Holds one cached response and builds its key as the lowercase hex MD5 digest of a string.
 */
package app.favorites;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheEntry {
    public String md5;
    public String url;
    public String json;
    public long createTime;

    private static String toHex(byte []bytes) {
        String str = "";
        int i;
        for (i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: 0x0f
            // gives 271, then "10f", then "0f". A byte of -1 masks to 255 and gives "ff".
            str += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return str.toLowerCase();
    }
    public static String md5(String str) {
        String md5Str = null;
        // Null or empty input yields a null key instead of a digest.
        if (str == null || str.length() <= 0) {
            return null;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            md5Str = toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return md5Str;
    }
}
