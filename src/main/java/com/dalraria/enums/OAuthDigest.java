package com.dalraria.enums;

/**
 * PKCE code challenge method: SHA256 (S256) or PLAIN (the verifier itself).
 */
public enum OAuthDigest {
    SHA256,
    /**
     * PLAIN makes the challenge equal the verifier; SHA256 gives a 43-character hash.
     */
    PLAIN
}
