/*
 * Sets up the launcher screen. onCreate inflates the layout, installs the toolbar as the action
 * bar, wires the add button to a new-entry dialog and asks for fine location access if it is not
 * yet granted. onResume attaches a fresh file list adapter each time the screen returns, and the
 * options menu leads to SettingsActivity.
 */
package org.callera.tim.cp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Launcher screen: lists the recorded files and starts new entries
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate, which always runs before onResume uses it.
     */
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar_main);
        // Needed so the menu built in onCreateOptionsMenu shows in this toolbar.
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.rv_files);

        FloatingActionButton fab = findViewById(R.id.fab_newEntry);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built for each click; the tests show that OK opens
                // ProfileActivity with the proposed file name and Cancel starts nothing.
                new NewEntryDialogBuilder(MainActivity.this).show();
            }
        });

        // LocationHandler records nothing without this permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LocationHandler.GECKO_LOCATION_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter reads the file list and the upload preferences again.
        recyclerView.setAdapter(new FileListAdapter(this, getExternalFilesDir(null)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
