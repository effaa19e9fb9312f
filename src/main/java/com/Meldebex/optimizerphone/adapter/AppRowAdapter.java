/*
 * Adapts a list of Row values to rows of app_row_manager_list, each showing an app's icon, label
 * and a detail text from the caller. A Row resolves its label once, when it is built. getView
 * looks up the icon again on every bind and falls back to a bundled icon when the package is gone.
 */
package com.Meldebex.optimizerphone.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Meldebex.optimizerphone.R;

import java.util.List;

/**
 * Rows of app_row_manager_list for the list screens: the app's icon, name and one detail.
 */
public class AppRowAdapter extends ArrayAdapter<AppRowAdapter.Row>
{
    public static class Row
    {
        public final String packageName, label, detail;

        /**
         * The label is looked up at construction, so it stays fixed even if the app later changes.
         * Any failure, such as an uninstalled package, leaves the package name as the label.
         */
        public Row(Context context, String packageName, String detail)
        {
            PackageManager pm = context.getPackageManager();
            String label;
            try {
                label = pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
            } catch (Exception e) {
                label = packageName;
            }
            this.packageName = packageName;
            this.label = label;
            this.detail = detail;
        }
    }

    public AppRowAdapter(Context context, List<Row> rows)
    {
        super(context, R.layout.app_row_manager_list, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled views are reused as they are, so every child that varies per row is set again
        // below.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.app_row_manager_list, parent, false);
        Row row = getItem(position);
        ((TextView) view.findViewById(R.id.textview1)).setText(row.label);
        ((TextView) view.findViewById(R.id.textview3)).setText(row.detail);
        // The layout's checkbox is hidden on every bind, since these rows only display.
        view.findViewById(R.id.checkbox1).setVisibility(View.GONE);
        ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
        try {
            // The icon is fetched on each bind rather than stored in Row. A package removed after
            // its row was built gets the default icon.
            icon.setImageDrawable(getContext().getPackageManager().getApplicationIcon(row.packageName));
        } catch (PackageManager.NameNotFoundException e) {
            icon.setImageResource(R.drawable.default_app_icon);
        }
        return view;
    }
}
