/*
 * Shows RAM usage and the killable background processes with each one's memory, and kills them all
 * on the button. apps is filled once in onCreate and reused by onClickBtn, so the kill targets are
 * exactly the rows shown, not a fresh scan. After killing, the click handler stamps the boost time
 * and sets DefaultLists.memoryPending for the home screen. It then opens the result screen and
 * closes this one.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Meldebex.optimizerphone.adapter.AppRowAdapter;
import com.Meldebex.optimizerphone.boost.OKBoostedActivity;

import java.util.ArrayList;

/**
 * Memory boost: lists the running background apps with their memory, and kills them.
 */
public class AppMemListActivity extends Activity
{
    private ArrayList<ActivityManager.RunningAppProcessInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_screen);
        ((TextView) findViewById(R.id.titletext)).setText(R.string.memory_boost);
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.ram_in_use) + ": " + AppUtils.getRamUsagePercent(this) + "%");
        apps = AppUtils.getBackgroundApps(this);
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ArrayList<AppRowAdapter.Row> rows = new ArrayList<AppRowAdapter.Row>();
        for (ActivityManager.RunningAppProcessInfo app : apps) {
            long pss = 0;
            try {
                // getTotalPss is in kilobytes, so it is scaled by 1024 below, e.g. 20480 KB
                // becomes 20971520 bytes, shown as "20 MB". A failed query leaves 0, shown as "0
                // B".
                pss = manager.getProcessMemoryInfo(new int[]{app.pid})[0].getTotalPss();
            } catch (Exception e) {
            }
            rows.add(new AppRowAdapter.Row(this, app.processName, AppUtils.formatSize(pss * 1024)));
        }
        ((ListView) findViewById(R.id.app_check_list)).setAdapter(new AppRowAdapter(this, rows));
        Button boost = (Button) findViewById(R.id.button1);
        boost.setText(R.string.boost);
        boost.setVisibility(View.VISIBLE);
    }

    public void onClickBtn(View view)
    {
        AppUtils.killApps(this, apps);
        // The time is stored as a decimal string of epoch milliseconds, which AppUtils.parseLong
        // can turn back into a number.
        AppUtils.putStringPref(this, "boosted_memory", String.valueOf(System.currentTimeMillis()));
        DefaultLists.memoryPending = true;
        Intent intent = new Intent(this, OKBoostedActivity.class);
        intent.putExtra("ops", 1);
        startActivity(intent);
        // finish drops this screen, so going back from the result screen does not show the list of
        // processes just killed.
        finish();
    }
}
