/*
 * Exposes native functions as static methods; their work, and the meaning of their int results,
 * lies in native code.
 */
package com.dalraria.util;

public class NativeUtil {

    public static native void DumpVersion();
    public static native int SetEnvWorkDir(String dir);
    public static native int SetEnvLogTag(String tag);
    public static native int Auth(int cmd, String username, String password,
						          String customerid, String sn, String authurl, int lightwan);
}
