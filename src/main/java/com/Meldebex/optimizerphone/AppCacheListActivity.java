/*
 * Lists the other installed apps that hold cache, totals their cache and asks the platform to
 * clear it. onCreate sends one asynchronous size query per package. Each answer arrives on a
 * binder thread and is posted to the UI thread, where addCache appends a row, grows totalCache and
 * refreshes the total label. rows, adapter and totalCache are shared by those callbacks and by the
 * clean button, and are changed only on the UI thread. The clean button records the total before
 * its request, then on completion empties the list and reports that recorded figure.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Meldebex.optimizerphone.adapter.AppRowAdapter;

import java.util.ArrayList;

/**
 * Junk files: lists the other installed apps that hold cache, with the total, and asks the platform to
 * free the caches.
 */
public class AppCacheListActivity extends Activity
{
    /**
     * The adapter's backing list grows as size answers arrive, so row order follows callback
     * arrival rather than install order.
     */
    private final ArrayList<AppRowAdapter.Row> rows = new ArrayList<AppRowAdapter.Row>();
    private AppRowAdapter adapter;
    /**
     * Running sum of cache bytes over the listed rows, shown by showTotal and set back to zero
     * once a clean completes.
     */
    private long totalCache;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_screen);
        ((TextView) findViewById(R.id.titletext)).setText(R.string.junk_files);
        adapter = new AppRowAdapter(this, rows);
        ((ListView) findViewById(R.id.app_check_list)).setAdapter(adapter);
        Button clean = (Button) findViewById(R.id.button1);
        clean.setText(R.string.clean);
        clean.setVisibility(View.VISIBLE);
        // The label shows "0 B" at first, because the sizes only arrive through later callbacks.
        showTotal();
        PackageManager pm = getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            // the app's own cache is not counted, as in the junk reminder
            if (info.packageName.equals(getPackageName())) continue;
            // If the reflective call throws for a package, the catch ignores it and that package
            // never reaches the list or the total.
            try {
                // getPackageSizeInfo is a hidden API, so it is called through reflection
                pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                        .invoke(pm, info.packageName, new IPackageStatsObserver.Stub() {
                            @Override
                            public void onGetStatsCompleted(final PackageStats stats, boolean succeeded) {
                                // The observer is called off the UI thread, and posting to it
                                // keeps every change to rows and the adapter on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addCache(stats);
                                    }
                                });
                            }
                        });
            } catch (Exception e) {
            }
        }
    }

    private void addCache(PackageStats stats)
    {
        // Internal and external cache are summed, e.g. 2048 + 1024 = 3072 bytes, listed as "3 KB".
        // A package with no cache adds no row and leaves the total unchanged.
        long cache = stats.cacheSize + stats.externalCacheSize;
        if (cache > 0) {
            totalCache += cache;
            rows.add(new AppRowAdapter.Row(this, stats.packageName, AppUtils.formatSize(cache)));
            adapter.notifyDataSetChanged();
            showTotal();
        }
    }

    private void showTotal()
    {
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.total) + ": " + AppUtils.formatSize(totalCache));
    }

    public void onClickBtn(final View view)
    {
        // Captured before the request because the callback resets totalCache. The message reports
        // this listed sum, not a figure returned by the platform.
        final long freed = totalCache;
        try {
            // freeStorageAndNotify is hidden too: asking for more than the device holds frees
            // every app's cache
            PackageManager pm = getPackageManager();
            pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class)
                    .invoke(pm, Long.MAX_VALUE, new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted(String packageName, boolean succeeded) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Emptying rows and hiding the button leaves nothing on this
                                    // screen to clean a second time.
                                    rows.clear();
                                    adapter.notifyDataSetChanged();
                                    totalCache = 0;
                                    ((TextView) findViewById(R.id.textView1)).setText(AppUtils.formatSize(freed) + " " + getString(R.string.freed));
                                    view.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
        } catch (Exception e) {
        }
    }
}
