// Stand-in for the DingTalk open-auth SDK (com.android.dingtalk.openauth), which cannot be had
// here: only the members the app calls.
package com.android.dingtalk.openauth;

/**
 * Starts a DingTalk sign-in; the result comes back to the app as an Intent.
 */
public interface IDDAuthApi {
    boolean authLogin();
}
