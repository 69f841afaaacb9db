package org.callera.tim.cp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Represents asynchronous file uploads using the HTTP PUT method
 */
public class FileUploader extends AsyncTask<URL, Integer, Boolean> {

    private final URL url;
    private final File file;

    public FileUploader(URL url, File file) {
        super();
        this.url = url;
        this.file = file;
    }

    /**
     * The URL varargs passed to execute are ignored; the URL given to the constructor is used.
     */
    @Override
    protected Boolean doInBackground(URL... params) {
        return upload();
    }

    /**
     * Uploads the file represented by the object as HTTP PUT operation to receiving server
     *
     * @return <code>true</code> when uploading was successful; <code>false</code> in all other cases
     */
    public boolean upload() {
        long total = file.length();
        long sent = 0;

        HttpURLConnection con = null;
        try (FileReader fr = new FileReader(file)) {
            Log.println(Log.ERROR, "FileUploader", String.format("Do upload '%s'", file.getName()));

            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("PUT");
            // Chunked mode streams the body without knowing or buffering its total length.
            con.setChunkedStreamingMode(1024);
            // A PUT body needs this; without it getOutputStream throws.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/csv");
            con.connect();

            Log.println(Log.ERROR, "FileUploader", String.format("Connected '%s'", file.getName()));

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
            BufferedReader br = new BufferedReader(fr);
            String line;
            // Lines are written again with the platform separator, so the body always ends with a
            // newline. Cancelling stops the reading early. The progress is the share of the file
            // sent so far, each line counted with its one-character separator.
            while ((line = br.readLine()) != null && !isCancelled()) {
                writer.write(line);
                writer.newLine();

                sent += line.length() + 1;
                publishProgress((int) ((sent * 100) / total));
                Log.println(Log.ERROR, "FileUploader", line);
            }

            writer.flush();
            br.close(); // close reader early
            // Reading the response code completes the request. Only exactly 200 counts as success,
            // so 201 or 204 are reported as failures.
            if (con.getResponseCode() != 200) {
                Log.println(Log.ERROR, "FileUploader", String.format("Error uploading file '%s', return code was '%s'", file.getName(), con.getResponseCode()));
                return false;
            }

            return true;
        } catch (FileNotFoundException exc) {
            Log.println(Log.ERROR, "FileUploader", String.format("Error uploading file '%s', cannot open file: %s", file.getName(), exc.getMessage()));
        } catch (IOException exc) {
            Log.println(Log.ERROR, "FileUploader", String.format("Error uploading file '%s', IO error for file: %s", file.getName(), exc.getMessage()));
        } finally {
            // Disconnect runs on every path, including failures after the connection was opened.
            if (con != null) {
                con.disconnect();
            }
        }

        return false;
    }

    /**
     * Returns the state of the network connectivity
     *
     * @param ctx Android context that is used for fetching services
     * @return <code>true</code> when there is a network connectivity; <code>false</code> in all other cases
     */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no default network exists.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
