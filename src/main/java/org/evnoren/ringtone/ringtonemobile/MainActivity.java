/*
 * Shows the ringtone catalog as a plain list and starts DetailActivity for the tapped row, passing
 * that ringtone's ID as an extra. The catalog is built lazily from two parallel string-array
 * resources into the static items list. findItemForID searches that same list, so every screen
 * that resolves an ID gets the same Ringtone instance and its playback status.
 */
package org.evnoren.ringtone.ringtonemobile;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the ringtones by name; a tap opens DetailActivity.
 */
public class MainActivity extends AppCompatActivity {

    // Loaded once from the catalog resources, so an ID gives the same instance each time.
    // Package-private so that each test can start as a fresh process.
    static List<Ringtone> items;

    /**
     * Builds the list on the first call only. It needs MyApplication.onCreate to have run first,
     * because it reads resources through getInstance.
     */
    private static List<Ringtone> getItems() {
        if (items == null) {
            Resources res = MyApplication.getInstance().getResources();
            String[] names = res.getStringArray(R.array.ringtone_names);
            String[] filenames = res.getStringArray(R.array.ringtone_filenames);
            items = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                // The ID is the position as text, so the first entry is "0". The filenames array
                // must have at least as many entries as names, or indexing it throws.
                items.add(new Ringtone(String.valueOf(i), names[i], filenames[i]));
            }
        }
        return items;
    }

    /**
     * A linear search by ID that returns null for an ID not in the catalog.
     */
    public static Ringtone findItemForID(String id) {
        for (Ringtone item : getItems()) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        for (Ringtone item : getItems()) {
            names.add(item.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                // The adapter's rows follow the order of getItems, so the tapped position indexes
                // the same Ringtone.
                intent.putExtra(DetailActivity.ARG_ITEM_ID, getItems().get(position).getId());
                startActivity(intent);
            }
        });
        setContentView(listView);
    }
}
