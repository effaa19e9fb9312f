/*
 * Keeps the activity it was built with and starts ScreenOnService in that activity's context.
 * Calling startFlow again delivers another start to the running service; it doesn't create a
 * second instance.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.content.Intent;

import com.Meldebex.optimizerphone.boostnotif.ScreenOnService;

/**
 * The start-up flow of the home screen.
 */
public class StartupController
{
    private final Activity activity;

    public StartupController(Activity activity)
    {
        this.activity = activity;
    }

    /** Starts the screen-on service, which runs the reminder checks each time the screen comes on. */
    public void startFlow()
    {
        activity.startService(new Intent(activity, ScreenOnService.class));
    }
}
