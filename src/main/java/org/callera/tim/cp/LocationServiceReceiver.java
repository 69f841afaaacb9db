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
    private final TextView tv00, tv01, tv02, tv03;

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

        this.tv00 = activity.findViewById(R.id.tv_timestamp);
        this.tv01 = activity.findViewById(R.id.tv_speed);
        this.tv02 = activity.findViewById(R.id.tv_latitude);
        this.tv03 = activity.findViewById(R.id.tv_longitude);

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
        final View lbl00 = activity.findViewById(R.id.lbl_timestamp);
        final View lbl01 = activity.findViewById(R.id.lbl_speed);
        final View lbl02 = activity.findViewById(R.id.lbl_latitude);
        final View lbl03 = activity.findViewById(R.id.lbl_longitude);

        lbl00.setEnabled(active);
        lbl01.setEnabled(active);
        lbl02.setEnabled(active);
        lbl03.setEnabled(active);

        tv00.setEnabled(active);
        tv01.setEnabled(active);
        tv02.setEnabled(active);
        tv03.setEnabled(active);

        // Inactive views show the default text; active views without data show the empty text.
        if (!active) {
            tv00.setText(R.string.profile_default);
            tv01.setText(R.string.profile_default);
            tv02.setText(R.string.profile_default);
            tv03.setText(R.string.profile_default);
        } else if (data == null) {
            // active, but no data yet
            tv00.setText(R.string.profile_empty);
            tv01.setText(R.string.profile_empty);
            tv02.setText(R.string.profile_empty);
            tv03.setText(R.string.profile_empty);
        } else {
            // Expects the six-field row from LocationHandler (id, tag, time, speed, lat, lng).
            // Fewer than six fields makes the indexing below throw. The row ends with the file's
            // line separator, which is trimmed so that the longitude shows alone.
            String[] items = data.trim().split(",");

            tv00.setText(items[2]); // timestamp
            tv01.setText(items[3]); // speed
            tv02.setText(items[4]); // latitude
            tv03.setText(items[5]); // longitude
        }
    }

    /**
     * @see #updateViews(boolean, String)
     */
    private void updateViews(boolean active) {
        updateViews(active, null);
    }
}
