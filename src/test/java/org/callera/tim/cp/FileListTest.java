/*
 * Checks the upload and delete actions of a list row's options menu, and the success rule of
 * FileUploader, against an HttpServer on a free local port. Before each test, startServer writes a
 * one-row CSV and points the host preference at the server; choose launches MainActivity and
 * clicks a menu item. The handler records the request and waits on hold before it answers with
 * status and counts down answered. That wait lets a test see whether the UI blocks on the reply.
 */
package org.callera.tim.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getExternalFilesDir(null), "track.csv");
    private HttpServer server;
    /**
     * These are volatile because the server thread reads or writes them while the test thread sets
     * or checks them.
     */
    private volatile int status = 200;
    private volatile String received;
    /**
     * A count of zero lets the handler answer at once, unless a test swaps in a latch with count
     * one.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private final CountDownLatch answered = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        Files.write(file.toPath(), "id,tag,time,speed,lat,lng\nu1,walk,1000,36,52.5,13.25\n".getBytes());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            answered.countDown();
        });
        server.start();
        // commit writes synchronously, so the activity launched later reads this host.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", "127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Opens the first list entry's options on the launched main screen and picks the item. */
    private RecyclerView choose(int itemId) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-thread work so the list lays out its rows before getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_files);
        list.getChildAt(0).findViewById(R.id.textViewOptions).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Items are matched by id, so an item's position in the menu does not matter.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
            }
        }
        // Lets the chosen action's main-thread work finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void uploadPutsTheFileToTheCollector() throws Exception {
        hold = new CountDownLatch(1);
        choose(R.id.action_upload);
        // The menu comes back while the collector still holds its answer.
        assertEquals(1, answered.getCount());
        // Releasing the latch lets the server send its reply.
        hold.countDown();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The body arrives byte for byte as written, and it is sent with PUT.
        assertEquals("PUT id,tag,time,speed,lat,lng\nu1,walk,1000,36,52.5,13.25\n", received);
    }

    @Test
    public void deleteRemovesTheFileAndItsEntry() {
        RecyclerView list = choose(R.id.action_delete);
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void onlyAnswer200CountsAsSuccess() throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        status = 204;
        // 204 is a 2xx status, yet upload returns false; only 200 gives true.
        assertFalse(new FileUploader(url, file).upload());
        status = 200;
        assertTrue(new FileUploader(url, file).upload());
    }
}
