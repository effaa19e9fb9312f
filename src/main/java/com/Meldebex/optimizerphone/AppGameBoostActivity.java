/*
 * Lists the installed apps marked as games. Tapping one kills the other killable background
 * processes and then launches the game. onItemClick reads the package name from the tapped row and
 * takes the candidates from AppUtils.getBackgroundApps. It drops the game's own processes and
 * passes the rest to AppUtils.killApps.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.Meldebex.optimizerphone.adapter.AppRowAdapter;

import java.util.ArrayList;

/**
 * Game booster: lists the installed games; choosing one kills the other background apps and
 * launches it.
 */
public class AppGameBoostActivity extends Activity implements AdapterView.OnItemClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_screen);
        ((TextView) findViewById(R.id.titletext)).setText(R.string.game_booster);
        ArrayList<AppRowAdapter.Row> rows = new ArrayList<AppRowAdapter.Row>();
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
            // The category field exists only from API 26, so it is checked there. FLAG_IS_GAME is
            // checked on every version, and matching either one lists the app.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && app.category == ApplicationInfo.CATEGORY_GAME)
                    || (app.flags & ApplicationInfo.FLAG_IS_GAME) != 0) {
                rows.add(new AppRowAdapter.Row(this, app.packageName, ""));
            }
        }
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.games) + ": " + rows.size());
        ListView list = (ListView) findViewById(R.id.app_check_list);
        list.setAdapter(new AppRowAdapter(this, rows));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String game = ((AppRowAdapter.Row) parent.getItemAtPosition(position)).packageName;
        ArrayList<ActivityManager.RunningAppProcessInfo> others = AppUtils.getBackgroundApps(this);
        // The loop walks backwards so that removing by index never shifts an entry not yet
        // visited. The prefix match also keeps the game's named sub-processes, such as the package
        // name followed by ":sync".
        for (int i = others.size() - 1; i >= 0; i--) {
            if (others.get(i).processName.startsWith(game)) others.remove(i);
        }
        AppUtils.killApps(this, others);
        Intent launch = getPackageManager().getLaunchIntentForPackage(game);
        // getLaunchIntentForPackage returns null for a package with no launcher activity, and then
        // nothing is started.
        if (launch != null) startActivity(launch);
    }
}
