/*
 * Runs location recording in the background, driven by start and stop intents. onStartCommand runs
 * on the main thread: it creates one LocationHandler on first use, passes each start or stop to it
 * at once, and then queues the intent for the IntentService worker. On the worker, onHandleIntent
 * blocks while the handler is tracking, waiting on the handler's latch, which each stop releases.
 * Stops act in onStartCommand rather than on the queue, so they can end a wait that would
 * otherwise hold the worker. The string constants are the intent actions, extras and local
 * broadcast keys shared with LocationHandler and LocationServiceReceiver.
 */
package org.callera.tim.cp;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Service for collective tasks; it provides two actions for the main
 * activity to interact with
 */
public class LocationService extends IntentService {
    /**
     * Start intents carry the output file name and the tag under these two extras; the file is
     * placed in the app's external files directory.
     */
    public static final String ACTION_START = "org.callera.tim.cp.action.START";
    public static final String EXTRA_START_FILENAME = "org.callera.tim.cp.extra.FILENAME";
    public static final String EXTRA_START_TAG = "org.callera.tim.cp.extra.TAG";

    public static final String ACTION_STOP = "org.callera.tim.cp.action.STOP";

    /**
     * Local broadcast actions and payload keys: the data payload is one CSV row, and the stopped
     * payload is a boolean true.
     */
    public static final String BROADCAST_DATA = "org.callera.tim.cp.broadcast.DATA";
    public static final String BROADCAST_PAYLOAD_DATA = "org.callera.tim.cp.payload.PAYLOAD";

    public static final String BROADCAST_STOPPED = "org.callera.tim.cp.broadcast.STOPPED";
    public static final String BROADCAST_PAYLOAD_STOPPED = "org.callera.tim.cp.payload.STOPPED";

    private LocationHandler locationHandler;

    public LocationService() {
        super("LocationService");
    }

    //******************************************************************************************
    //
    // Service methods
    //
    //******************************************************************************************

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.println(Log.ERROR, "LocationService", "Received service start with a null intent");
            return super.onStartCommand(null, flags, startId);
        }

        // The handler is kept across commands, so a later stop reaches the same recording that an
        // earlier start began.
        if (locationHandler == null) {
            locationHandler = new LocationHandler(this);
            locationHandler.initialize();
        }

        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            final String filename = intent.getStringExtra(EXTRA_START_FILENAME);
            final String tag = intent.getStringExtra(EXTRA_START_TAG);
            File file = new File(getExternalFilesDir(null), filename);
            locationHandler.startTracking(file, tag);
        } else if (ACTION_STOP.equals(action)) {
            locationHandler.stopTracking();
        }

        // Executes the IntentService.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (locationHandler != null) {
            if (locationHandler.isTracking()) {
                // this should be an extreme usecase, but anyway
                locationHandler.stopTracking();
                Log.println(Log.WARN, "LocationService", "Service was destroyed");
            }
        }

        super.onDestroy();
    }

    //******************************************************************************************
    //
    //  IntentService methods
    //
    //******************************************************************************************
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Loops because a wait can also end by timeout or interrupt; each of those paths calls
            // stopTracking, which clears tracking, so the loop then exits.
            while (locationHandler != null && locationHandler.isTracking()) {
                try {
                    boolean res = locationHandler.getLatch().await(1, TimeUnit.HOURS);
                    if (!res) {
                        locationHandler.stopTracking();
                        Log.println(Log.WARN, "LocationService", "Service timed out after one hour stopping for performance reasons");
                    }
                } catch (InterruptedException exc) {
                    locationHandler.stopTracking();
                    Log.println(Log.ERROR, "LocationService", "Waiting for service was interrupted");
                }
            }

            // we are done
            Log.println(Log.DEBUG, "LocationService", "Service is finished");
        }
    }
}
