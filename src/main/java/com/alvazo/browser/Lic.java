/*
 * Verifies offline license keys bound to one device. deviceCode turns the Android ID into a short
 * grouped hex code, and check() splits a key "NB1-expiry-signature". It verifies an ECDSA SHA-256
 * signature over "NB1|device|expiry" with the embedded public key and returns the expiry string on
 * success. notExpired compares that string with today's date.
 */
package com.alvazo.browser;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

public class Lic {
    static final String PUB = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2w6LpcD+MctQqjfcUrWN3YNKEDSzhqVCePkrKMZnJbgCi7nNu1wTtrd1blKi0bvnrj0+r2aQ+S8XbFpB3RCl5g==";

    public static String deviceCode(String androidId) {
        try {
            // The first six digest bytes give twelve hex digits grouped 4-4-4, e.g. "1A2B3C4D5E6F"
            // becomes "1A2B-3C4D-5E6F".
            byte[] d = MessageDigest.getInstance("SHA-256").digest((androidId + "|alvazo-browser").getBytes("UTF-8"));
            StringBuilder hx = new StringBuilder();
            for (int i = 0; i < 6; i++) hx.append(String.format("%02X", d[i]));
            String s = hx.toString();
            return s.substring(0, 4) + "-" + s.substring(4, 8) + "-" + s.substring(8, 12);
        } catch (Exception e) {
            return "0000-0000-0000";
        }
    }

    /**
     * Converts base64url to standard base64 and pads to a multiple of four, e.g. 86 characters get
     * two '='.
     */
    static byte[] b64u(String s) {
        s = s.replace('-', '+').replace('_', '/');
        while (s.length() % 4 != 0) s += "=";
        return Base64.getDecoder().decode(s);
    }

    /**
     * Turns a raw 64-byte r||s signature into the DER SEQUENCE of two INTEGERs that
     * Signature.verify expects; every length stays below 128, so single-byte lengths suffice.
     */
    static byte[] toDer(byte[] sig) {
        byte[] r = trim(sig, 0, 32), s = trim(sig, 32, 32);
        int len = 2 + r.length + 2 + s.length;
        byte[] der = new byte[2 + len];
        int o = 0;
        der[o++] = 0x30; der[o++] = (byte) len;
        der[o++] = 0x02; der[o++] = (byte) r.length; System.arraycopy(r, 0, der, o, r.length); o += r.length;
        der[o++] = 0x02; der[o++] = (byte) s.length; System.arraycopy(s, 0, der, o, s.length);
        return der;
    }

    /**
     * Strips leading zero bytes, keeping at least one, and adds one zero byte when the high bit is
     * set so the INTEGER stays positive: 32 bytes starting 00 00 8F become 31 bytes starting 00
     * 8F.
     */
    static byte[] trim(byte[] a, int off, int len) {
        int i = off; int end = off + len;
        while (i < end - 1 && a[i] == 0) i++;
        int l = end - i;
        if ((a[i] & 0x80) != 0) l++;
        byte[] out = new byte[l];
        System.arraycopy(a, i, out, l - (end - i), end - i);
        return out;
    }

    public static String check(String dev, String key) {
        try {
            // Limit 3 keeps any '-' inside the base64url signature in the third part.
            String[] p = key.trim().split("-", 3);
            if (p.length != 3 || !p[0].equals("NB1")) return null;
            String exp = p[1];
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUB))));
            sig.update(("NB1|" + dev + "|" + exp).getBytes("UTF-8"));
            // The expiry is never parsed here; it is covered by the signature, so changing it
            // makes verify fail.
            if (sig.verify(toDer(b64u(p[2])))) return exp;
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * String comparison matches date order only because both sides are eight-digit yyyyMMdd
     * strings.
     */
    public static boolean notExpired(String exp) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date());
        return exp.compareTo(today) >= 0;   // ينتهي نهاية يوم الانتهاء
    }
}
