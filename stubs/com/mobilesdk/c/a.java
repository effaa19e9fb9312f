package com.mobilesdk.c;

import android.content.Context;

/**
 * Stand-in for an outside SDK's start call (obfuscated as c.a.a), which no registry here serves.
 * It starts nothing.
 */
public class a {
    public static void a(Context context) {
    }
}
