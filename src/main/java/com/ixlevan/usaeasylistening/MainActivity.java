/*
 * Shows the station titles from one string array as a list; tapping a row starts the activity
 * named at the same position in a second array, so both arrays must keep the same order and
 * length.
 */
package com.ixlevan.usaeasylistening;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen: lists the station screens by their titles and opens the one tapped.
 */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.station_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The class name resolves within this app's package; a position past the end of the
        // classes array throws.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.station_classes)[position]));
    }
}
