package com.mimenix.driverscheck.Utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the HMAC key received at login and signs messages with it.
 */
public final class HMacUtil {
    private static final String ALGORITHM = "HmacSHA256";
    private static HMacUtil instance;

    private String key = "";

    private HMacUtil() {
    }

    public static synchronized HMacUtil getInstance() {
        if (instance == null) {
            instance = new HMacUtil();
        }
        return instance;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    /**
     * Never null: "" while no key is set.
     */
    public String getKey() {
        return key != null ? key : "";
    }

    /**
     * Base64 (default flags, so it may end in a line break) of HmacSHA256 over the UTF-8 message
     * with the UTF-8 key. Throws while no key is set.
     */
    public String generateHMac(final String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(getKey().getBytes(StandardCharsets.UTF_8), ALGORITHM));
        return Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }
}
