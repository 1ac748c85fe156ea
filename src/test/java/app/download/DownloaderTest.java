/*
 * Robolectric tests that run Downloader against a test camera serving files over HTTP. The first
 * runs the downloader on the test thread and checks the file size. The second runs it as a thread
 * against a local socket that stalls mid-body. Mounted external storage and free space are faked
 * in setUp before each test.
 */
package app.download;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.garvevel.dvr.RemoteActivityTest;
import com.garvevel.model.MediaFile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import app.storage.StoragePaths;
import testsupport.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Downloader fetching one photo into the phone's photo folder, with 2 GB free. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    static final String NAME = "2024_0115_101530_002.JPG";

    @BeforeClass
    public static void camera() throws Exception {
        // Starts the test camera once for the class, before any setUp.
        Camera.start();
    }

    @Before
    public void setUp() throws Exception {
        new RemoteActivityTest().setUp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1,000,000 blocks with 500,000 free and available; with Robolectric's default
        // 4096-byte blocks that is the 2 GB of free space the class describes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
    }

    static Downloader downloader(String host) {
        MediaFile mf = new MediaFile();
        mf.url = "http://" + host + "/CARDV/PHOTO/" + NAME;
        mf.name = mf.localName = NAME;
        // A one-file list for the photo folder; the main-looper Handler receives the downloader's
        // messages.
        return new Downloader(new Handler(Looper.getMainLooper()), new ArrayList<>(Collections.singletonList(mf)));
    }

    @Test
    public void aDownloadReplacesTheLocalCopyItFinds() throws Exception {
        Camera.put("CARDV/PHOTO/" + NAME, new byte[2048]);
        File local = new File(StoragePaths.localPhotoDir, NAME);
        // A 3-byte file under the same name stands in for an older local copy.
        Files.write(local.toPath(), new byte[3]);
        // run() on the test thread does the whole download synchronously, so the size check can
        // follow at once.
        downloader(System.getProperty("test.camera.host")).run();
        // 2048 bytes means the existing file was overwritten, not kept and not written under
        // another name.
        assertEquals(2048, local.length());
    }

    @Test
    public void aTransferThatStopsMidwayEndsAndDropsThePartFile() throws Exception {
        // Port 0 picks a free port and the backlog is 1, since only the downloader connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("test.camera.ip", "127.0.0.1")))) {
            Downloader d = downloader(server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
            d.start();
            try (Socket s = server.accept()) {
                // Promises 100,000 bytes and sends 10, then keeps the socket open without closing
                // it.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n0123456789".getBytes());
                // The join runs while the socket is still open, so the downloader must give up on
                // the stalled read by itself within 20 seconds to pass.
                d.join(20000);
                assertFalse(d.isAlive());
            }
            // Once the downloader has given up, no file under the photo's name may remain.
            assertFalse(new File(StoragePaths.localPhotoDir, NAME).exists());
        }
    }
}
