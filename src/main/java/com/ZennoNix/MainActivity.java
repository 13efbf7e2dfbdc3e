/*
 * Builds its list from the package's own manifest: each declared activity other than this one
 * becomes a row titled by its label resource. Its class name sits at the same index in
 * screenClasses, so a tapped position maps straight to the screen to start.
 */
package com.ZennoNix;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start and the parent of every audio screen (R.array.activity_000_classes): lists the screens
 * the manifest declares, by their titles, and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to the adapter's titles, so entry i here is row i of the list.
     */
    private final List<String> screenClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        ActivityInfo[] activities;
        try {
            activities = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            // This package is always installed while it runs, so a failed lookup is treated as a
            // broken state.
            throw new IllegalStateException(e);
        }
        for (ActivityInfo activity : activities) {
            if (!activity.name.equals(MainActivity.class.getName())) {
                screenClasses.add(activity.name);
                titles.add(getString(activity.labelRes));
            }
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the screen by class name within this package, so any declared activity opens
        // without a compile-time reference.
        startActivity(new Intent().setClassName(this, screenClasses.get(position)));
    }
}
