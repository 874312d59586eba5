/*
 * Builds strings of a fixed length, drawing each character uniformly from 62 letters and digits
 * with SecureRandom.
 */
package com.mimenix.driverscheck.Utility;

import java.security.SecureRandom;

/**
 * Random alphanumeric strings of a fixed length (the X-HMAC nonce).
 */
public class RandomStringGenerator {
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * One generator per instance, reused for every nextString call.
     */
    private final SecureRandom random = new SecureRandom();
    private final int length;

    public RandomStringGenerator(final int length) {
        this.length = length;
    }

    public String nextString() {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives an index from 0 to 61, so each character has equal odds.
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
