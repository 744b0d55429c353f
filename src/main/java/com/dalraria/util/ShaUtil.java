package com.dalraria.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 helper for the PKCE code challenge.
 */
public class ShaUtil {

    /**
     * Base64url (no padding, no wrap) of the SHA-256 of text: the S256 challenge of RFC 7636,
     * always 43 characters. codeLen is the challenge length OAuthUtil asks for; a digest's
     * length is fixed, so it does not change the result.
     */
    public static String getSha256Base64Hash(String text, int codeLen) {
        try {
            // US_ASCII: a verifier uses only ASCII characters; any other character would become
            // '?' and change the hash.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this empty result is not expected in
            // practice.
            return "";
        }
    }
}
