/*
 * Covers MainActivity's launch, its new-entry dialog and the settings path into a recording, each
 * on a freshly set-up activity. The first test leaves location access ungranted so it can see the
 * request; the others grant it first. Dialogs are reached through ShadowDialog.getLatestDialog,
 * and started activities or services through the shadow's next-started queue, where null means
 * nothing was started.
 */
package org.callera.tim.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchListsCsvFilesAndAsksForLocation() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        assertTrue(new File(folder, "track.csv").createNewFile());
        // This is not a .csv file, so the list is expected to leave it out.
        assertTrue(new File(folder, "notes.txt").createNewFile());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rv_files);
        // Only one row is shown, and its name drops the .csv extension.
        assertEquals(1, list.getChildCount());
        TextView name = list.getChildAt(0).findViewById(R.id.fileEntry_name);
        assertEquals("track", name.getText().toString());
        // Permission was never granted here, so onCreate requested it with LocationHandler's code.
        assertEquals(LocationHandler.GECKO_LOCATION_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void newEntryOkOpensProfileAndCancelStartsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.fab_newEntry).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.fab_newEntry).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(R.id.tv_entryName)).getText().toString();
        // The expected name is a four-digit year, month and day, then a T, then hours, minutes and
        // seconds joined by dashes, ending in .csv.
        assertTrue(shown.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\d\\.csv"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
        // The started ProfileActivity gets exactly the name the dialog showed.
        assertEquals(shown, started.getStringExtra(NewEntryDialogBuilder.EXTRA_ENTRY_FILENAME));
    }

    @Test
    public void tagEnteredInSettingsGoesIntoTheNextRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent that the menu click started, so the menu
        // path itself is exercised.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        // Clicking the first list position opens the edit dialog of the preference that the next
        // line reads as tag.
        settings.getListView().performItemClick(null, 0, 0);
        ((EditTextPreference) settings.findPreference("tag")).getEditText().setText("walk");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK stores the typed text as the tag preference.
        shadowOf(Looper.getMainLooper()).idle();

        Intent open = new Intent().putExtra(NewEntryDialogBuilder.EXTRA_ENTRY_FILENAME, "track.csv");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        profile.findViewById(R.id.fab_startStop).performClick();
        // Starting a recording sends the saved tag in the service's start intent.
        assertEquals("walk", shadowOf(profile).getNextStartedService().getStringExtra(LocationService.EXTRA_START_TAG));
    }
}
