/*
 * Drives ProfileActivity and LocationService together. toggle clicks start/stop and hands the
 * resulting intent to one LocationService built on first use; fix feeds a GPS location through the
 * shadow LocationManager and idles the main looper so updates reach the screen. The tests cover
 * the shown values and CSV rows, n/a when the provider turns off, no file without location access,
 * and the stop look after recreation.
 */
package org.callera.tim.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    /**
     * Null until the first toggle, then kept so the stop command reaches the same instance that
     * started.
     */
    private ServiceController<LocationService> service;

    private ActivityController<ProfileActivity> openProfile() {
        // The recording lands in track.csv inside the app's external files folder, where the first
        // test reads it.
        Intent intent = new Intent(app, ProfileActivity.class).putExtra(NewEntryDialogBuilder.EXTRA_ENTRY_FILENAME, "track.csv");
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup();
    }

    /** Clicks the start/stop button and runs the command that it sends to the service. */
    private void toggle(ProfileActivity activity) {
        activity.findViewById(R.id.fab_startStop).performClick();
        Intent command = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(LocationService.class, command).create();
        }
        // The shadow only records startService, so the command is delivered by hand, with flags 0
        // and start id 1.
        service.get().onStartCommand(command, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void fix(long time, float speed, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setSpeed(speed);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Locations simulated here reach listeners registered on the same LocationManager; the
        // idle then runs any resulting main-thread work.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsEachFixAndStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tag", "walk").commit();
        ProfileActivity activity = openProfile().get();

        toggle(activity);
        fix(1000, 10f, 52.5, 13.25);
        fix(2000, 20f, 52.75, 13.5);

        assertEquals("2000", text(activity, R.id.tv_timestamp));
        // Speed is shown in km/h: 20 m/s times 3.6 gives 72, and the first fix's 10 gives 36.
        assertEquals("72", text(activity, R.id.tv_speed));
        assertEquals("52.75", text(activity, R.id.tv_latitude));
        assertEquals("13.5", text(activity, R.id.tv_longitude));

        toggle(activity);
        List<String> lines = Files.readAllLines(new File(app.getExternalFilesDir(null), "track.csv").toPath());
        assertEquals("id,tag,time,speed,lat,lng", lines.get(0));
        // The file holds the header plus one row per fix.
        assertEquals(3, lines.size());
        // Skipping 37 characters drops a 36-character id and its comma; the rest is tag, time,
        // speed in km/h, latitude and longitude.
        assertEquals("walk,1000,36,52.5,13.25", lines.get(1).substring(37));
        assertEquals("walk,2000,72,52.75,13.5", lines.get(2).substring(37));
        // After stop, the fields fall back to the profile_default text.
        String stopped = app.getString(R.string.profile_default);
        assertEquals(stopped, text(activity, R.id.tv_timestamp));
        assertEquals(stopped, text(activity, R.id.tv_longitude));
        FloatingActionButton fab = activity.findViewById(R.id.fab_startStop);
        // A green tint marks the stopped state and a red one the running state, as the last test
        // shows.
        assertEquals(app.getColor(android.R.color.holo_green_light), fab.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void providerOffShowsNotAvailable() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProfileActivity activity = openProfile().get();

        toggle(activity);
        // Turning GPS off during a recording switches the fields to n/a.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("n/a", text(activity, R.id.tv_timestamp));
        assertEquals("n/a", text(activity, R.id.tv_longitude));
        toggle(activity);
    }

    @Test
    public void withoutPermissionNothingIsRecorded() {
        ProfileActivity activity = openProfile().get();

        toggle(activity);
        assertFalse(new File(app.getExternalFilesDir(null), "track.csv").exists());
        toggle(activity);
        // The speed field never left its default text.
        assertEquals(app.getString(R.string.profile_default), text(activity, R.id.tv_speed));
    }

    @Test
    public void recreatedScreenKeepsStopLook() {
        ActivityController<ProfileActivity> controller = openProfile();
        // Only the button is clicked and no service command runs, yet the button takes the red
        // running look.
        controller.get().findViewById(R.id.fab_startStop).performClick();

        // recreate destroys and rebuilds the activity, and the red tint must remain.
        FloatingActionButton fab = controller.recreate().get().findViewById(R.id.fab_startStop);
        assertEquals(app.getColor(android.R.color.holo_red_dark), fab.getBackgroundTintList().getDefaultColor());
    }
}
