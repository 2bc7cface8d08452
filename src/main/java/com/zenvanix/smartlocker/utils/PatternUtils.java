package com.zenvanix.smartlocker.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class PatternUtils {

    private PatternUtils() {}

    /**
     * SHA-1 of the dot ids in the order they were drawn, as lowercase hex; this is the form the
     * pattern is stored and compared in.
     */
    public static String patternToSha1String(List<PatternLockView.Dot> pattern) {
        // An empty pattern still yields a hash, that of zero bytes.
        byte[] dotIds = new byte[pattern.size()];
        for (int i = 0; i < dotIds.length; i++) {
            // The cast keeps only the low 8 bits of each id.
            dotIds[i] = (byte) pattern.get(i).getId();
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(dotIds)) {
                // Masked to 0–255 so negative bytes print as two digits. The 20 bytes of SHA-1
                // give 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
