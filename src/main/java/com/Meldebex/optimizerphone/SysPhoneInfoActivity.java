/*
 * Gathers device facts once, when the screen is created, and formats them into one string resource
 * shown in the shared simple screen layout. RAM figures come from AppUtils.memoryInfo and storage
 * figures from the data partition, and both pass through AppUtils.formatSize.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.widget.TextView;

/**
 * Phone info: manufacturer, model, Android version, CPU cores, RAM, internal storage and screen.
 */
public class SysPhoneInfoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_screen);
        ((TextView) findViewById(R.id.titletext)).setText(R.string.phone_info);
        ActivityManager.MemoryInfo memory = AppUtils.memoryInfo(this);
        // Storage is measured on the data directory, which holds internal app storage.
        StatFs storage = new StatFs(Environment.getDataDirectory().getPath());
        // blockSize is a long, so each block count times it is computed in long arithmetic. For
        // example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes without int overflow.
        long blockSize = storage.getBlockSize();
        // Width and height are raw pixels as the display metrics report them, so they follow the
        // current orientation.
        DisplayMetrics screen = getResources().getDisplayMetrics();
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.phone_info_text,
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                Runtime.getRuntime().availableProcessors(),
                AppUtils.formatSize(memory.totalMem), AppUtils.formatSize(memory.availMem),
                AppUtils.formatSize(storage.getBlockCount() * blockSize),
                AppUtils.formatSize(storage.getAvailableBlocks() * blockSize),
                screen.widthPixels, screen.heightPixels));
    }
}
