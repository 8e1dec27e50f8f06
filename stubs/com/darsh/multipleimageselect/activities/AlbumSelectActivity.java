package com.darsh.multipleimageselect.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.darsh.multipleimageselect.c.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Stands in for com.darsh.multipleimageselect's gallery picker: lists the image files in the device's
 * picture folders (Pictures and DCIM, recursively), lets the user tick up to the "limit" extra of them,
 * and returns them on "Done" in the "images" extra as b_2 items whose field c is the path.
 */
public class AlbumSelectActivity extends AppCompatActivity {
    ArrayList<String> paths = new ArrayList<String>();
    ListView listView;
    int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        limit = getIntent().getIntExtra("limit", 10);
        // The library finds images through the MediaStore and shows them grouped in albums; this
        // stub walks only the public Pictures and DCIM folders on disk and shows one flat list of
        // paths, sorted by name, so images stored elsewhere are not offered.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        Collections.sort(paths);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listView.getCheckedItemCount() > limit) {
                listView.setItemChecked(position, false);
                Toast.makeText(this, "Limit is " + limit, Toast.LENGTH_SHORT).show();
            }
        });
        setContentView(listView);
    }

    void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collect(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || name.endsWith(".bmp") || name.endsWith(".gif")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArrayList<b_2> images = new ArrayList<b_2>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                images.add(new b_2(paths.get(i)));
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        finish();
        return true;
    }
}
