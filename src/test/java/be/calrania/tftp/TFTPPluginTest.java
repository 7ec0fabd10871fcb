/*
 * Robolectric tests that drive the Cordova TFTP plugin through the plugin manager of a fully
 * set-up activity. The tests check what reaches JavaScript, and what lands on disk through an
 * in-process Apache Commons Net TFTP server that writes into a temporary folder. Before each test,
 * startApp fetches the plugin. send calls execute with one JSON argument and a recording callback.
 * last lets posted work run, then polls until the transfer ends. served polls the server's folder
 * for the written file.
 */
package be.calrania.tftp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import be.obdenor.outdoor.ObdenorOutdoor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.tftp.TFTPServer;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TFTPPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CordovaWebView webView;
    private TFTPPlugin plugin;
    /**
     * Set by whichever thread records a result and read by the test thread, so it is volatile to
     * make that write visible.
     */
    private volatile Thread lastSender;

    @Before
    public void startApp() {
        ObdenorOutdoor activity = Robolectric.buildActivity(ObdenorOutdoor.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        webView = ((SystemWebView) content.getChildAt(0)).getCordovaWebView();
        plugin = (TFTPPlugin) webView.getPluginManager().getPlugin("TFTPPlugin");
    }

    /** Records what reaches JavaScript: nothing after a result that ends the callback. */
    private CallbackContext newCallback(List<PluginResult> results) {
        return new CallbackContext("TFTPPlugin1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Results after a finishing one are not recorded, but super still gets them so its
                // own handling applies.
                if (!isFinished()) {
                    results.add(result);
                    lastSender = Thread.currentThread();
                }
                super.sendPluginResult(result);
            }
        };
    }

    private List<PluginResult> send(String localFileName, String externalFileName) throws Exception {
        // Results are appended from the transfer thread while the test thread reads them, so a
        // copy-on-write list avoids concurrent modification.
        List<PluginResult> results = new CopyOnWriteArrayList<>();
        JSONObject arg = new JSONObject().put("hostname", "localhost")
                .put("localFileName", localFileName).put("externalFileName", externalFileName);
        assertTrue(plugin.execute(TFTPPlugin.SEND_TFTP_FILE, new JSONArray().put(arg), newCallback(results)));
        return results;
    }

    /** Runs the posted second, then waits for the transfer's last result. */
    private PluginResult last(List<PluginResult> results) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PluginResult last;
        // Stops on a result that ends the callback, on the "FILE SENT" message, or after 200 waits
        // of 50 ms, about 10 seconds.
        for (int i = 0; (last = results.get(results.size() - 1)).getKeepCallback()
                && !last.getMessage().contains("FILE SENT") && i < 200; i++) {
            Thread.sleep(50);
        }
        return last;
    }

    private byte[] served(File root, String name, int length) throws Exception {
        File remote = new File(root, name);
        // Waits up to 50 times 100 ms, about 5 seconds, for the file to reach the expected length,
        // so the assertion does not read a partly written file.
        for (int i = 0; i < 50 && remote.length() < length; i++) {
            Thread.sleep(100);
        }
        return Files.readAllBytes(remote.toPath());
    }

    private String local(byte[] bytes) throws Exception {
        File local = folder.newFile();
        Files.write(local.toPath(), bytes);
        return local.getPath();
    }

    @Test
    public void sendsEachFileToTheServer() throws Exception {
        byte[] bytes = new byte[1300];
        // The fixed seed makes the data repeatable. 1300 bytes spans more than one 512-byte TFTP
        // block, so it is sent as 512 + 512 + 276.
        new Random(1).nextBytes(bytes);
        File root = folder.newFolder();
        try (TFTPServer server = new TFTPServer(root, root, TFTPServer.ServerMode.PUT_ONLY)) {
            List<PluginResult> results = send("file://" + local(bytes), "one.bin");
            List<PluginResult> second = send(local("two".getBytes()), "two.bin");
            PluginResult last = last(results);
            assertEquals("{\"type\":1,\"value\":\"FILE SENT\"}", last.getMessage());
            assertEquals(last.getMessage(), last(second).getMessage());
            // The final result was recorded off the test thread, so the transfer runs elsewhere.
            assertNotSame(Thread.currentThread(), lastSender);
            assertArrayEquals(bytes, served(root, "one.bin", bytes.length));
            assertEquals("two", new String(served(root, "two.bin", 3)));
            // The first result holds the callback open. Every later one is OK and kept, with type
            // 1 only on the final message and 0 on progress messages.
            assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
            for (PluginResult result : results.subList(1, results.size())) {
                assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
                assertTrue(result.getKeepCallback());
                assertTrue(result.getMessage().startsWith("{\"type\":" + (result == last ? 1 : 0)));
            }
        }
    }

    @Test
    public void errorsEndTheCallback() throws Exception {
        List<PluginResult> results = new CopyOnWriteArrayList<>();
        // An unknown action returns false and still sends an error message.
        assertFalse(plugin.execute("cordovaTFTPReceiveFile", new JSONArray(), newCallback(results)));
        assertEquals("\"Invalid action\"", results.get(0).getMessage());

        results.clear();
        // An argument without hostname fails with the JSON lookup's message.
        assertFalse(plugin.execute(TFTPPlugin.SEND_TFTP_FILE, new JSONArray().put(new JSONObject()), newCallback(results)));
        assertEquals("\"No value for hostname\"", results.get(0).getMessage());

        // No server runs here, and the local file does not exist, so the transfer must end with
        // ERROR.
        PluginResult last = last(send(new File(folder.getRoot(), "missing.bin").getPath(), "remote.bin"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), last.getStatus());
    }
}
