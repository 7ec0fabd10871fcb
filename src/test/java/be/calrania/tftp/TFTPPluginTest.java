package be.calrania.tftp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import be.obdenor.outdoor.ObdenorOutdoor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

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
    private final List<PluginResult> results = new ArrayList<>();
    private CallbackContext callback;

    @Before
    public void startApp() {
        ObdenorOutdoor activity = Robolectric.buildActivity(ObdenorOutdoor.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        webView = ((SystemWebView) content.getChildAt(0)).getCordovaWebView();
        plugin = (TFTPPlugin) webView.getPluginManager().getPlugin("TFTPPlugin");
        newCallback();
    }

    /** Records what reaches JavaScript: nothing after a result that ends the callback. */
    private void newCallback() {
        results.clear();
        callback = new CallbackContext("TFTPPlugin1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                if (!isFinished()) {
                    results.add(result);
                }
                super.sendPluginResult(result);
            }
        };
    }

    private PluginResult send(String localFileName) throws Exception {
        JSONObject arg = new JSONObject().put("hostname", "localhost")
                .put("localFileName", localFileName).put("externalFileName", "remote.bin");
        assertTrue(plugin.execute(TFTPPlugin.SEND_TFTP_FILE, new JSONArray().put(arg), callback));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return results.get(results.size() - 1);
    }

    @Test
    public void sendsTheFileToTheServer() throws Exception {
        byte[] bytes = new byte[1300];
        new Random(1).nextBytes(bytes);
        File local = folder.newFile();
        Files.write(local.toPath(), bytes);
        File served = folder.newFolder();
        File remote = new File(served, "remote.bin");
        PluginResult last;
        try (TFTPServer server = new TFTPServer(served, served, TFTPServer.ServerMode.PUT_ONLY)) {
            last = send("file://" + local.getPath());
            for (int i = 0; i < 50 && remote.length() < bytes.length; i++) {
                Thread.sleep(100);
            }
        }
        assertArrayEquals(bytes, Files.readAllBytes(remote.toPath()));
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
        assertEquals("{\"type\":1,\"value\":\"FILE SENT\"}", last.getMessage());
        assertTrue(results.size() > 2);
        for (PluginResult result : results.subList(1, results.size())) {
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            assertTrue(result.getKeepCallback());
            assertTrue(result.getMessage().startsWith("{\"type\":" + (result == last ? 1 : 0)));
        }
    }

    @Test
    public void errorsEndTheCallback() throws Exception {
        assertFalse(plugin.execute("cordovaTFTPReceiveFile", new JSONArray(), callback));
        assertEquals("\"Invalid action\"", results.get(0).getMessage());

        newCallback();
        assertFalse(plugin.execute(TFTPPlugin.SEND_TFTP_FILE, new JSONArray().put(new JSONObject()), callback));
        assertEquals("\"No value for hostname\"", results.get(0).getMessage());

        newCallback();
        PluginResult last = send(new File(folder.getRoot(), "missing.bin").getPath());
        assertEquals(PluginResult.Status.ERROR.ordinal(), last.getStatus());
        assertTrue(callback.isFinished());
    }
}
