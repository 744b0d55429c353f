package com.app.auth;

import com.google.gson.Gson;

/**
 * The app's one way to get a Gson.
 */
public final class GsonProvider {
    /**
     * No instances; use create().
     */
    private GsonProvider() {
    }

    public static Gson create() {
        // A new default Gson on every call.
        return new Gson();
    }
}
