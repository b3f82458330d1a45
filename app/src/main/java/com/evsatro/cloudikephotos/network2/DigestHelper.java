/*
 * Helper for message digests and for strings tagged with a "sha1:" prefix. getDigest resolves an
 * algorithm by name. It uses MD5 when the name is null or empty and, if asked, also when the name
 * is unknown. getDigest$default supplies the default for that flag. toSha1String builds the tagged
 * format and hasSha1Prefix recognizes it.
 */
package com.evsatro.cloudikephotos.network2;

import android.util.Base64;

import com.evsatro.logging.Logger2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestHelper {
    public static final DigestHelper INSTANCE = new DigestHelper();

    private DigestHelper() {
    }

    /**
     * Bit 2 of mask marks the flag as omitted, forcing fallbackToDefault to false; the marker
     * argument is not used.
     */
    public static MessageDigest getDigest$default(DigestHelper digestHelper, String algorithm, boolean fallbackToDefault, int mask, Object marker) {
        if ((mask & 2) != 0) {
            fallbackToDefault = false;
        }
        return digestHelper.getDigest(algorithm, fallbackToDefault);
    }

    public final MessageDigest getDigest(String algorithm, boolean fallbackToDefault) {
        MessageDigest instance;
        try {
            CharSequence charSequence = algorithm;
            boolean isEmpty = true;
            if (charSequence != null) {
                if (charSequence.length() != 0) {
                    isEmpty = false;
                }
            }
            // Null and empty names both go straight to MD5, so getDigest("", false) never tries a
            // named lookup.
            if (isEmpty) {
                instance = MessageDigest.getInstance("MD5");
            } else {
                instance = MessageDigest.getInstance(algorithm);
            }
        } catch (NoSuchAlgorithmException e) {
            Logger2.getLogger().debug("PhCryptoUtil", "No such algorithm: '" + algorithm, (Throwable) e);
            // Without fallback, the original checked exception propagates unchanged even though
            // the method declares none.
            if (!fallbackToDefault) {
                throw sneakyThrow(e);
            }
            Logger2.getLogger().warn("PhCryptoUtil", "Falling back to 'MD5");
            try {
                // A failure here has no further fallback and is wrapped in a RuntimeException.
                instance = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e2) {
                Logger2.getLogger().error("PhCryptoUtil", "Default algorithm not supported: MD5");
                throw new RuntimeException((Throwable) e2);
            }
        }
        return instance;
    }

    public final boolean hasSha1Prefix(String value) {
        // The match is case-sensitive: "sha1:abc" passes, "SHA1:abc" does not, and null gives
        // false.
        return value != null && kotlin.text.StringsKt.startsWith(value, "sha1:", false);
    }

    public final String toSha1String(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("sha1:");
        // 10 = Base64.URL_SAFE | Base64.NO_WRAP
        stringBuilder.append(Base64.encodeToString(bytes, 10));
        return stringBuilder.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
