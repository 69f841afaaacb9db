package org.callera.tim.cp;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * <code>LocationHandler</code> are created to handle location data; the handler gets informed about new
 * locations. Additionally, handler is also informed about stopping the service
 */
public class LocationHandler implements LocationListener {

    public static final int GECKO_LOCATION_PERMISSION = 1;
    private final IntentService service;
    private final LocationManager locationManager;
    private final LocalBroadcastManager broadcastManager;
    private boolean initialized = false;
    /**
     * Volatile because the service's worker thread polls it while the main thread sets it.
     */
    private volatile boolean tracking = false;
    private FileOutputStream fos;
    private File file;
    private volatile long counter;
    private String uuid;
    private String tag;
    /**
     * Starts spent, so a stop without a started recording (no permission) has a latch to release.
     */
    private CountDownLatch latch = new CountDownLatch(0);

    public LocationHandler(IntentService service) {
        super();

        this.counter = 0;
        this.service = service;
        this.locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        this.broadcastManager = LocalBroadcastManager.getInstance(service);
    }

    /**
     * Sets the tag for the location details
     *
     * @param tag string with the tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Initializes the handler. It will be initialized only when permissions
     * {@link android.Manifest.permission#ACCESS_FINE_LOCATION} for location updates have been granted.
     */
    public void initialize() {
        // Only records the permission state; startTracking checks the permission again on its own
        // and does not use this flag.
        if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            initialized = false;
        } else {
            // Permission granted
            initialized = true;
        }
    }

    /**
     * Starting the location tracking using the <code>file</code> as destination for recording data and
     * <code>tag</code> for further location details
     *
     * @param file output file name
     * @param tag  location tag
     */
    public void startTracking(File file, String tag) {
        this.file = file;
        // Each recording gets a new UUID, written as the id column of every row.
        this.uuid = UUID.randomUUID().toString();
        this.tag = tag;

        // Without the permission nothing starts: tracking stays false and no latch is created.
        if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission granted
            tracking = true;
            // Released by internalStopTracking to wake the waiting loop in
            // LocationService.onHandleIntent.
            latch = new CountDownLatch(1); // one handler is working
            try {
                fos = new FileOutputStream(file);
                String newline = System.lineSeparator();
                // The column order must match the rows written in onLocationChanged and the
                // indices read by LocationServiceReceiver.
                String header = "id,tag,time,speed,lat,lng" + newline;
                fos.write(header.getBytes());

                // Zero minimum time and zero distance deliver every GPS fix. Callbacks go to the
                // looper of the calling thread, which is the main thread when called from
                // onStartCommand.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            } catch (IOException exc) {
                // A full stop: it removes updates, closes a stream that opened, broadcasts the stop
                // and releases the latch, so the service does not keep waiting on a recording that
                // never started.
                internalStopTracking(true);

                if (exc instanceof FileNotFoundException) {
                    Log.println(Log.ERROR, "LocationHandler", "Error creating output file with name " + file.getName());
                } else {
                    // it is really a IOException
                    Log.println(Log.ERROR, "LocationHandler", "Error writing header data in file with name " + file.getName());
                }
            }
        }
    }

    public void stopTracking() {
        internalStopTracking(true);
    }

    //******************************************************************************************
    // Properties
    //******************************************************************************************
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isTracking() {
        return tracking;
    }

    //******************************************************************************************
    // LocationListener methods
    //******************************************************************************************
    @Override
    public void onLocationChanged(Location location) {
        if (location == null || !isTracking()) {
            Log.println(Log.DEBUG, "LocationHandler", "Location is null or tracking was de-activated");
        } else {
            // m/s into km/h conversion
            int speed = (int) ((location.getSpeed() * 3600) / 1000);

            if (fos != null) {
                counter++;

                String newline = System.lineSeparator();
                // Fields are joined without quoting, so the columns stay aligned only while the
                // tag contains no comma.
                String data = uuid + "," + tag + "," + location.getTime() + "," + speed + "," +
                        location.getLatitude() + "," + location.getLongitude() + newline;
                try {
                    fos.write(data.getBytes());

                    // The receiver gets exactly the row just written to the file.
                    broadcast(data);

                    // Flushes every tenth row, so up to nine rows may stay buffered until then or
                    // until a full stop.
                    if (counter % 10 == 0) {
                        Log.println(Log.DEBUG, "LocationHandler", "Flushing data into file with name " + file.getName());
                        fos.flush();
                    }
                } catch (IOException exc) {
                    Log.println(Log.ERROR, "LocationHandler", "Error writing/flushing data into file with name " + file.getName());
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Six placeholder fields keep the receiver's split indices 2 to 5 valid.
        broadcast("n/a,n/a,n/a,n/a,n/a,n/a");
    }

    //******************************************************************************************
    // managing methods
    //******************************************************************************************

    public CountDownLatch getLatch() {
        return latch;
    }

    private void internalStopTracking(boolean full) {
        // Updates are removed first, so no further fix writes to the stream while it is being
        // closed.
        locationManager.removeUpdates(this);
        // Cleared before the latch is released, so the woken wait loop sees tracking as false and
        // exits.
        tracking = false;
        // A partial stop (full false) leaves the stream, file and counter as they are.
        if (fos != null && full) {
            try {
                fos.flush();
                fos.close();
                Log.println(Log.DEBUG, "LocationHandler", "Close file with name " + file.getName());
                file = null;
                counter = 0;
            } catch (IOException exc) {
                Log.println(Log.ERROR, "LocationHandler", "Error closing output file with name " + file.getName());
            }
        }

        // The stop broadcast is sent on both full and partial stops, so the UI always deactivates.
        Intent intent = new Intent(LocationService.BROADCAST_STOPPED);
        intent.putExtra(LocationService.BROADCAST_PAYLOAD_STOPPED, true);
        broadcastManager.sendBroadcast(intent);
        latch.countDown();
    }

    /**
     * Sends a local broadcast to receiver
     *
     * @param data data that will be send in broadcast
     */
    private void broadcast(String data) {
        if (data == null) {
            return; // do not send broadcast when there is no data
        }

        Intent intent = new Intent(LocationService.BROADCAST_DATA);
        intent.putExtra(LocationService.BROADCAST_PAYLOAD_DATA, data);
        broadcastManager.sendBroadcast(intent);
    }
}
