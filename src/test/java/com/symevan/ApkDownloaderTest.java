/*
 * Tests ApkDownloader against a local HTTP server serving a 5000-byte APK. A good download must
 * land in the app's files directory rather than external storage, fill the horizontal progress
 * dialog to the file's size and start an ACTION_VIEW install intent for that file. A missing path
 * or a stopped server must start no activity. In both cases the dialog must end up dismissed.
 */
package com.symevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.symevan.utils.VersionUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app showing a ProgressDialog while ApkDownloader fetches the update from a static file server. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    private final byte[] apk = new byte[5000];
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void serveUpdate() throws Exception {
        // Casting i to byte gives a repeating run of every byte value, so a shifted or truncated
        // copy fails the byte comparison.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // Port 0 lets the system pick a free port, which each test reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            OutputStream out = exchange.getResponseBody();
            out.write(apk);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ProgressDialog download(String address) throws InterruptedException {
        // ApkDownloader takes its base address from this system property, so the property is set
        // before the downloader starts.
        System.setProperty(VersionUtils.UPDATE_URL_PROPERTY, address);
        ProgressDialog dialog = new ProgressDialog(app);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        ApkDownloader downloader = new ApkDownloader(dialog, app);
        downloader.start();
        // Waits up to ten seconds for the download thread, then runs the main looper so that work
        // posted to it, such as the dismissal, takes effect before the checks.
        downloader.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        return dialog;
    }

    @Test
    public void downloadsTheApkAndStartsItsInstall() throws Exception {
        ProgressDialog dialog = download("http://127.0.0.1:" + server.getAddress().getPort() + "/files/");
        assertFalse(new File(Environment.getExternalStorageDirectory(), VersionUtils.getApkFileName()).exists());
        File file = new File(app.getFilesDir(), VersionUtils.getApkFileName());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Max and progress both equal 5000, so the dialog was sized from the response length and
        // advanced over every byte.
        assertEquals(apk.length, dialog.getMax());
        assertEquals(apk.length, dialog.getProgress());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
    }

    @Test
    public void missingFileOrServerStartsNoInstall() throws Exception {
        download("http://127.0.0.1:" + server.getAddress().getPort() + "/missing/");
        // With the server stopped, the second download fails to connect instead of getting a 404,
        // covering the other failure path.
        server.stop(0);
        download("http://127.0.0.1:" + server.getAddress().getPort() + "/files/");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
