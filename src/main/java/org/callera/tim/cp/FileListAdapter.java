package org.callera.tim.cp;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * List adapter for showing already stored files
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileListHolder> {

    private MainActivity context;
    private LayoutInflater layoutInflater;
    private File folder;
    private File[] files;
    private String urlString;
    private SharedPreferences sharedPreferences;

    public class FileListHolder extends RecyclerView.ViewHolder {

        public TextView fileNameView;
        public TextView buttonViewOption;

        public FileListHolder(View v) {
            super(v);
            fileNameView = v.findViewById(R.id.fileEntry_name);
            buttonViewOption = v.findViewById(R.id.textViewOptions);
        }

        public void update(String value) {
            fileNameView.setText(value.replace(".csv", ""));
        }
    }

    /**
     * The upload URL is built once here from the shared preferences, so preference changes only
     * apply to adapters created afterwards.
     */
    public FileListAdapter(MainActivity context, File folder) {
        this.folder = folder;
        this.context = context;

        // Create upload url
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String host = sharedPreferences.getString("host", "devel.collector.example");
        String protocol = sharedPreferences.getString("protocol", "http");
        String path = sharedPreferences.getString("path", "/");
        // Parts are joined with "://" and one slash; a leading slash of the stored path (as in the
        // default "/") is dropped so that it is not doubled.
        urlString = String.format("%s://%s/%s", protocol, host, path.replaceFirst("^/", ""));

        // The file list must be loaded before the adapter is attached, because getItemCount reads
        // it.
        updateData();
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Remove the file with the defined index from the list adapter
     *
     * @param index index that refers to the file to be removed
     */
    public void removeSelected(int index) {
        // The index is an adapter position and must match the array from the last updateData call.
        File file = files[index];
        file.delete();

        // The array is re-read from disk and replaced as a whole, so the full data set is reported
        // as changed rather than one removed item.
        updateData();
        notifyDataSetChanged();
    }

    /**
     * Uploads the data from the selected file at the defined index (in elements array)
     *
     * @param index index (in elements array) of selected file
     */
    public void uploadSelected(int index) {
        URL url = getUrl();
        final File file = files[index];
        Log.println(Log.DEBUG, "FileListAdapter", String.format("Upload '%s' to url '%s'", file.getName(), String.valueOf(url)));

        // Without a valid URL or an active network the upload is skipped with no further message.
        if (url != null && FileUploader.isOnline(context)) {
            FileUploader fileUploader = new FileUploader(url, file);
            final AsyncTask<URL, Integer, Boolean> result = fileUploader.execute();
            // The result is awaited on a thread of its own, so the UI thread that runs the popup
            // menu is not blocked. A timeout stops the waiting but does not cancel the task.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (result.get(10, TimeUnit.SECONDS)) { // wait maximum 10 seconds
                            Log.println(Log.DEBUG, "FileListAdapter", String.format("Uploaded file '%s' successfully", file.getName()));
                        } else {
                            Log.println(Log.DEBUG, "FileListAdapter", String.format("File upload '%s' failed", file.getName()));
                        }
                    } catch (TimeoutException exc) {
                        Log.println(Log.DEBUG, "FileListAdapter", String.format("File upload '%s' failed because of a timeout", file.getName()));
                    } catch (Exception exc) { // ExecutionException, InterruptedException
                        Log.println(Log.DEBUG, "FileListAdapter", String.format("File upload '%s' failed", file.getName()));
                    }
                }
            }).start();
        }
    }

    /**
     * listFiles returns null when the folder is missing or unreadable; getItemCount treats that as
     * an empty list.
     */
    public void updateData() {
        // only CSV files are relevant in this context
        files = folder.listFiles(new CSVFileNameFilter());
    }

    @Override
    public FileListHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = layoutInflater.inflate(R.layout.file_entry, viewGroup, false);
        return new FileListHolder(view);
    }

    @Override
    public void onBindViewHolder(final FileListHolder fileListHolder, int i) {
        fileListHolder.update(files[i].getName().replace(".csv", ""));
        // The listener is set again on every bind, so a recycled holder never acts on its previous
        // file.
        fileListHolder.buttonViewOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, fileListHolder.buttonViewOption);
                popup.inflate(R.menu.menu_entry);
                popup.setOnMenuItemClickListener
                        (new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_upload:
                                        Log.println(Log.DEBUG, "FileListAdapter", "Handle upload");
                                        // The position is read at click time, not at bind time,
                                        // because deletions shift the positions of later entries.
                                        uploadSelected(fileListHolder.getAdapterPosition());
                                        break;
                                    case R.id.action_delete:
                                        Log.println(Log.DEBUG, "FileListAdapter", "Handle delete");
                                        removeSelected(fileListHolder.getAdapterPosition());
                                        break;
                                }
                                return false;
                            }
                        });
                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.length;
    }

    /**
     * Returns null on a malformed URL, so callers must check before opening a connection.
     */
    private URL getUrl() {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException exc) {
            Log.println(Log.ERROR, "FileListAdapter", String.format("Error creating URL: '%s'", urlString));
            Log.println(Log.DEBUG, "FileListAdapter", "Return null url");
        }

        return url;
    }
}
