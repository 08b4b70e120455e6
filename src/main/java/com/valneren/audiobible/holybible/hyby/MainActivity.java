/*
 * Builds the launcher list from the dashboard_sections array of activity class names, adds two
 * fixed rows after them, and starts the screen for a tapped row. onCreate fills the titles in the
 * order sections, store, settings. The adapter's getView and onItemClick both map a position back
 * to a row by comparing it with sections.length, so all three must keep that order.
 */
package com.valneren.audiobible.holybible.hyby;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: one row per section screen, then the store entry and the settings screen.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    /**
     * Activity class names read in onCreate; its length marks where the fixed rows begin.
     */
    private String[] sections;

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sections = getResources().getStringArray(R.array.dashboard_sections);
        List<String> titles = new ArrayList<String>();
        PackageManager pm = getPackageManager();
        for (String section : sections) {
            try {
                // A section's title is the label that the manifest gives its screen.
                titles.add(pm.getActivityInfo(new ComponentName(this, section), 0).loadLabel(pm).toString());
            } catch (PackageManager.NameNotFoundException e) {
                // A section with no manifest entry still gets a row, titled by its class name.
                titles.add(section);
            }
        }
        // These two rows come after every section, so the store row is at index sections.length
        // and settings at sections.length + 1.
        titles.add(getString(R.string.Market150793_activity_title));
        titles.add(getString(R.string.settings_activity_title));

        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.dashboard_row, R.id.dashboard_title, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                int icon = R.drawable.ic_dashboard_audio;
                // With three sections, rows 0 to 2 keep the audio icon, row 3 gets the store icon
                // and row 4 the settings icon.
                if (position == sections.length) {
                    icon = R.drawable.ic_dashboard_store;
                } else if (position > sections.length) {
                    icon = R.drawable.ic_dashboard_settings;
                }
                ((ImageView) row.findViewById(R.id.dashboard_icon)).setImageResource(icon);
                return row;
            }
        });
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Section rows start the activity named by the class name at the same index in sections.
        if (position < sections.length) {
            startActivity(new Intent().setClassName(this, sections[position]));
        } else if (position == sections.length) {
            new Market150793().runIntent(this);
        } else {
            startActivity(new Intent(this, AndromoPreferencesActivity.class));
        }
    }
}
