package org.callera.tim.cp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * This Class listens for service changes and updates the UI by using these changes;
 * the instances of this class is connected to the activity view and thus helps to
 * update the view with current information of the Android collector
 */
public class LocationServiceReceiver extends BroadcastReceiver {

    private final LocalBroadcastManager broadcastManager;
    private final IntentFilter intentFilter = new IntentFilter();
    private final Activity activity;
    private final boolean restart;

    /**
     * The value views are looked up once here, so the activity layout must be set before
     * construction.
     */
    private final TextView tvTimestamp, tvSpeed, tvLatitude, tvLongitude;

    public LocationServiceReceiver(Activity activity) {
        this(activity, false);
    }

    /**
     * With restart true the receiver registers at once and shows the views as inactive. Otherwise
     * the caller must call register, and the views start active with empty placeholders.
     */
    public LocationServiceReceiver(final Activity activity, final boolean restart) {
        this.activity = activity;
        this.restart = restart;
        this.broadcastManager = LocalBroadcastManager.getInstance(activity);

        this.intentFilter.addAction(LocationService.BROADCAST_DATA);
        this.intentFilter.addAction(LocationService.BROADCAST_STOPPED);

        this.tvTimestamp = activity.findViewById(R.id.tv_timestamp);
        this.tvSpeed = activity.findViewById(R.id.tv_speed);
        this.tvLatitude = activity.findViewById(R.id.tv_latitude);
        this.tvLongitude = activity.findViewById(R.id.tv_longitude);

        if (restart) {
            register(); // register for updating the view
        }
    }

    public void register() {
        broadcastManager.registerReceiver(this, intentFilter);
        updateViews(!restart); // when this is not a restart, then activate views; otherwise deactivate
    }

    public void unregister() {
        broadcastManager.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // After a stop the receiver is unregistered, so a new recording needs register to be
        // called again.
        if (LocationService.BROADCAST_STOPPED.equals(action)) {
            boolean stopped = intent.getBooleanExtra(LocationService.BROADCAST_PAYLOAD_STOPPED, false);
            if (stopped) {
                // unregister because further updates should not happen
                unregister();

                updateViews(false);
            }
        } else if (LocationService.BROADCAST_DATA.equals(action)) {
            String data = intent.getStringExtra(LocationService.BROADCAST_PAYLOAD_DATA);
            updateViews(true, data);
        }
    }

    /**
     * Updates the data in the activity view
     *
     * @param active define whether we have that data views are active or not
     * @param data   data string that contains the content for the view; its format is structured comma
     *               separated line
     */
    private void updateViews(boolean active, String data) {
        // Labels are looked up on every call, unlike the value views cached in the constructor.
        final View lblTimestamp = activity.findViewById(R.id.lbl_timestamp);
        final View lblSpeed = activity.findViewById(R.id.lbl_speed);
        final View lblLatitude = activity.findViewById(R.id.lbl_latitude);
        final View lblLongitude = activity.findViewById(R.id.lbl_longitude);

        lblTimestamp.setEnabled(active);
        lblSpeed.setEnabled(active);
        lblLatitude.setEnabled(active);
        lblLongitude.setEnabled(active);

        tvTimestamp.setEnabled(active);
        tvSpeed.setEnabled(active);
        tvLatitude.setEnabled(active);
        tvLongitude.setEnabled(active);

        // Inactive views show the default text; active views without data show the empty text.
        if (!active) {
            tvTimestamp.setText(R.string.profile_default);
            tvSpeed.setText(R.string.profile_default);
            tvLatitude.setText(R.string.profile_default);
            tvLongitude.setText(R.string.profile_default);
        } else if (data == null) {
            // active, but no data yet
            tvTimestamp.setText(R.string.profile_empty);
            tvSpeed.setText(R.string.profile_empty);
            tvLatitude.setText(R.string.profile_empty);
            tvLongitude.setText(R.string.profile_empty);
        } else {
            // Expects the six-field row from LocationHandler (id, tag, time, speed, lat, lng).
            // Fewer than six fields makes the indexing below throw. The row ends with the file's
            // line separator, which is trimmed so that the longitude shows alone.
            String[] items = data.trim().split(",");

            tvTimestamp.setText(items[2]); // timestamp
            tvSpeed.setText(items[3]); // speed
            tvLatitude.setText(items[4]); // latitude
            tvLongitude.setText(items[5]); // longitude
        }
    }

    /**
     * @see #updateViews(boolean, String)
     */
    private void updateViews(boolean active) {
        updateViews(active, null);
    }
}
