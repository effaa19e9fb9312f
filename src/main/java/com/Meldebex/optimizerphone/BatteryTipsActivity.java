/*
 * Reads the battery state once from the sticky ACTION_BATTERY_CHANGED broadcast and shows level,
 * charging state, temperature and health in one formatted string, with a fixed list of tips below.
 * Nothing refreshes while the screen stays open.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Battery tips: the battery's level, charging state, temperature and health, and a list of tips.
 */
public class BatteryTipsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_screen);
        ((TextView) findViewById(R.id.titletext)).setText(R.string.battery_tips);
        // the sticky battery broadcast holds the current state
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Without a sticky intent, an empty Intent makes every extra fall back to its default:
        // level 0, scale 100, unknown status and health.
        if (battery == null) battery = new Intent();
        // The level is scaled to a percent with integer math; for example, level 150 on scale 200
        // gives 75.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A full battery is reported as charging, the same as one taking charge.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        // BATTERY_HEALTH_UNKNOWN (1) to BATTERY_HEALTH_COLD (7)
        String[] healths = getResources().getStringArray(R.array.battery_health);
        // The health constants start at 1, so health 2 reads healths[1], and any value outside
        // 1..length falls to the first entry. EXTRA_TEMPERATURE is in tenths of a degree, so 312
        // is shown as 31.2.
        int health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.battery_info, level,
                getString(charging ? R.string.yes : R.string.no),
                battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f,
                healths[health >= 1 && health <= healths.length ? health - 1 : 0]));
        ((ListView) findViewById(R.id.app_check_list)).setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.battery_tips)));
    }
}
