/*
 * Static fields pass state between screens. A screen that changes a figure raises a pending flag,
 * and the home screen acts on it later. The map is the fallback getBackgroundApps uses when no
 * list is stored.
 */
package com.Meldebex.optimizerphone;

import java.util.HashMap;

/**
 * State shared between screens, and the packages that are never killed.
 */
public class DefaultLists
{
    // set by the screens that change a figure; MainActivity refreshes it on its next resume
    public static boolean memoryPending, cpuPending, sensorPending;
    // last ambient temperature reading and the number of readings taken
    public static float sensorValue;
    public static int sensorCounter;
    public static boolean processesKilled, hibernateRequested;
    // system packages that no boost kills, used when no "exception_list" is stored
    public static final HashMap<String, String> defaultExceptions = new HashMap<String, String>() {
        {
            put("system", "system");
            put("android", "system");
            put("com.android.systemui", "system");
            put("com.android.phone", "system");
            put("com.android.settings", "system");
            put("com.android.launcher", "system");
            put("com.android.launcher3", "system");
            put("com.google.android.gms", "system");
            put("com.google.android.inputmethod.latin", "system");
        }
    };
}
