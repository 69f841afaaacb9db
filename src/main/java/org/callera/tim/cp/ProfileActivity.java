/*
 * Shows one entry's recording screen, where a floating button starts or stops the LocationService
 * that logs to the file named in the launching intent. The running flag survives recreation
 * through the saved instance state and decides the button's look and which service action the next
 * tap sends. The LocationServiceReceiver is registered when recording starts, unregistered on
 * every pause and re-registered on resume only if a pause came first.
 */
package org.callera.tim.cp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ProfileActivity extends AppCompatActivity {

	private static final String PROFILE_RUNNING = "profileRunning";
	private boolean running = false;
	private boolean paused = false;
	private LocationServiceReceiver serviceReceiver;
	private String fileName;
	private FloatingActionButton fab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flag is restored before super.onCreate so it is ready when the receiver and button
		// state are set up below.
		if(savedInstanceState != null && savedInstanceState.containsKey(PROFILE_RUNNING)) {
			running = savedInstanceState.getBoolean(PROFILE_RUNNING);
		}

		super.onCreate(savedInstanceState);

		// Expects the launching intent to carry the file name extra, as NewEntryDialogBuilder
		// supplies it.
		fileName = getIntent().getExtras().getString(NewEntryDialogBuilder.EXTRA_ENTRY_FILENAME);

		setContentView(R.layout.activity_profile);

		// The screen is kept on for as long as this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Toolbar toolbar = findViewById(R.id.toolbar_profile);
		toolbar.setTitle(fileName);
		setSupportActionBar(toolbar);

		serviceReceiver = new LocationServiceReceiver(this, running);

		this.fab = findViewById(R.id.fab_startStop);
		this.fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleButton();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Reset FloatingActionButton if service is still running
		if(running) {
			// Passing false selects the red stop look that belongs to an active recording.
			toggleButtonState(false);
		}
	}

	@Override
	protected void onPause() {
		this.paused = true;
		this.serviceReceiver.unregister();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The paused check means the first resume after creation does not register the receiver a
		// second time.
		if(paused) {
			this.serviceReceiver.register();
			this.paused = false;
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(PROFILE_RUNNING, running);

		super.onSaveInstanceState(outState);
	}

	private void toggleButton() {
		if(!running) {
			// running is still false here, so the button turns red to offer stopping.
			this.toggleButtonState(this.running);
			this.running = true;
			this.serviceReceiver.register();

			// Load user tag from preferences
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// An empty tag is sent when none has been saved in preferences.
			String tag = sp.getString("tag", "");
			Log.println(Log.DEBUG, "ProfileActivity", "Found tag: " + tag);

			// Start the service that actually logs the data
			final Intent intent = new Intent(this, LocationService.class);
			intent.setAction(LocationService.ACTION_START);
			intent.putExtra(LocationService.EXTRA_START_FILENAME, fileName);
			intent.putExtra(LocationService.EXTRA_START_TAG, tag);
			startService(intent);

			Toast.makeText(this, R.string.profile_msg_start, Toast.LENGTH_SHORT).show();
		} else {
			// Stop background service
			this.running = false;
			final Intent intent = new Intent(this, LocationService.class);
			intent.setAction(LocationService.ACTION_STOP);
			startService(intent);

			// running is now false, so !running is true and the button returns to the green play
			// look.
			this.toggleButtonState(!this.running);

			Toast.makeText(this, R.string.profile_msg_stop, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The argument is the state to leave, not the one to enter: false gives the red cancel icon
	 * shown while recording, and true gives the green play icon shown while idle.
	 */
	private void toggleButtonState(boolean running) {
		if(!running) {
			this.fab.setBackgroundTintList( ColorStateList.valueOf(
					getResources().getColor(android.R.color.holo_red_dark, null)) );
			this.fab.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		} else {
			this.fab.setBackgroundTintList( ColorStateList.valueOf(
					getResources().getColor(android.R.color.holo_green_light, null)));
			this.fab.setImageResource(android.R.drawable.ic_media_play);
		}
	}

}
