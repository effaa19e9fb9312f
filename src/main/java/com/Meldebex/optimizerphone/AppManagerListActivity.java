/*
 * Lists the installed non-system apps with their APK size and version, and hands a tapped app to
 * the system uninstall screen. onCreate attaches the click listener once. onResume builds fresh
 * rows and a fresh adapter each time, so the count label always matches the list. The click
 * handler reads the package name back from the tapped row.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.Meldebex.optimizerphone.adapter.AppRowAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * App manager: lists the installed user apps and uninstalls the chosen one through the system.
 */
public class AppManagerListActivity extends Activity implements AdapterView.OnItemClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_screen);
        ((TextView) findViewById(R.id.titletext)).setText(R.string.app_manager);
        ((ListView) findViewById(R.id.app_check_list)).setOnItemClickListener(this);
    }

    // listed on each resume, so an app uninstalled meanwhile is gone
    @Override
    protected void onResume()
    {
        super.onResume();
        PackageManager pm = getPackageManager();
        ArrayList<AppRowAdapter.Row> rows = new ArrayList<AppRowAdapter.Row>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // Preinstalled packages carry FLAG_SYSTEM and are left out, so the count covers only
            // apps the user can remove.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            // A package removed between listing and getPackageInfo throws NameNotFoundException
            // and is skipped without a row.
            try {
                String version = pm.getPackageInfo(app.packageName, 0).versionName;
                // Only the base APK file's length is counted, not data or cache. For example,
                // 5242880 bytes shows as "5 MB | " followed by the version name.
                long size = app.sourceDir != null ? new File(app.sourceDir).length() : 0;
                rows.add(new AppRowAdapter.Row(this, app.packageName, AppUtils.formatSize(size) + " | " + version));
            } catch (Exception e) {
            }
        }
        ((ListView) findViewById(R.id.app_check_list)).setAdapter(new AppRowAdapter(this, rows));
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.apps) + ": " + rows.size());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AppRowAdapter.Row row = (AppRowAdapter.Row) parent.getItemAtPosition(position);
        // ACTION_DELETE with a "package:" URI opens the platform's uninstall confirmation. The
        // removal itself is done by the system, not by this screen.
        startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + row.packageName)));
    }
}
