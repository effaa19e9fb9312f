/*
 * Shows the CPU temperature and the killable background processes, and kills them all on the
 * button. apps is fetched once in onCreate and reused at the click, so the kill list is the one
 * shown. After killing, the click handler sets DefaultLists.cpuPending so the home screen re-reads
 * the temperature. It replaces the list with a done message here.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Meldebex.optimizerphone.adapter.AppRowAdapter;

import java.util.ArrayList;

/**
 * CPU cooler: shows the CPU temperature and the apps running in the background, and kills them.
 */
public class CpuCoolDownActivity extends Activity
{
    private ArrayList<ActivityManager.RunningAppProcessInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_screen);
        ((TextView) findViewById(R.id.titletext)).setText(R.string.cpu_cooler);
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.cpu_temp) + ": " + AppUtils.getCpuTemperature() + " °C");
        apps = AppUtils.getBackgroundApps(this);
        ArrayList<AppRowAdapter.Row> rows = new ArrayList<AppRowAdapter.Row>();
        for (ActivityManager.RunningAppProcessInfo app : apps) {
            rows.add(new AppRowAdapter.Row(this, app.processName, ""));
        }
        ((ListView) findViewById(R.id.app_check_list)).setAdapter(new AppRowAdapter(this, rows));
        Button coolDown = (Button) findViewById(R.id.button1);
        coolDown.setText(R.string.cool_down);
        coolDown.setVisibility(View.VISIBLE);
    }

    public void onClickBtn(View view)
    {
        AppUtils.killApps(this, apps);
        DefaultLists.cpuPending = true;
        ((TextView) findViewById(R.id.textView1)).setText(R.string.cooled_down);
        findViewById(R.id.app_check_list).setVisibility(View.GONE);
        // Hiding the button ends this screen's only action, so another cool-down needs the screen
        // opened again.
        view.setVisibility(View.GONE);
    }
}
