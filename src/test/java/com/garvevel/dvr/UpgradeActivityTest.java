package com.garvevel.dvr;

import android.Manifest;
import android.app.*;
import android.net.*;
import android.os.Looper;

import com.garvevel.cckit.CCKit;
import com.inseal.CarDVR.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import app.storage.StoragePaths;
import testsupport.Camera;

import static com.garvevel.dvr.SettingsScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private Application app;
    private ConnectivityManager connectivity;
    private org.robolectric.android.controller.ActivityController<UpgradeActivity> controller;
    private UpgradeActivity u;
    /**
     * Log length once the screen is open; substring(logStart) limits log checks to lines this test
     * caused.
     */
    private int logStart;

    @Before
    public void setUp() throws Exception {
        agree("1.0.30.225");
        app = RuntimeEnvironment.getApplication();
        Camera.joinWifi(app, "CARDV-STANDIN", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CCKit.getInstance().getDeviceInfo().setCardStatus(1);
        connectivity = app.getSystemService(ConnectivityManager.class);
        // Every Wi-Fi network gets Wi-Fi transport and internet capabilities, so a later check of
        // the bound network's transport can pass.
        for (Network network : connectivity.getAllNetworks()) {
            if (connectivity.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                shadowOf(connectivity).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
            }
        }
        EditDeviceActivity settings = openSettings().get();
        // The OTA row must start UpgradeActivity with request code 1006, or openFrom fails here.
        controller = openFrom(settings, settings.otaButton, 1006, UpgradeActivity.class);
        u = controller.get();
        logStart = Camera.log().length();
    }

    @After
    public void tearDown() throws Exception {
        push("/hold?cmd=");
        push("/release");
    }

    @Test
    public void tapChecksTheCardAndPermissionThenAsksForTheMobileNetwork() throws Exception {
        assertEquals("1.0.30.225", text(u.findViewById(R.id.txt_version)));
        // Card status 0 stops the tap at the card check with a toast; status 1 is restored so the
        // next tap gets past it.
        CCKit.getInstance().getDeviceInfo().setCardStatus(0);
        tap();
        assertEquals(s(R.string.sd_card_removed), ShadowToast.getTextOfLatestToast());
        CCKit.getInstance().getDeviceInfo().setCardStatus(1);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        tap();
        assertEquals(s(R.string.request_telephone_permission), message(confirm()));
        ok(confirm());
        // OK on the permission question must lead to a runtime request naming READ_PHONE_STATE.
        assertTrue(Arrays.asList(shadowOf(u).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tap();
        assertEquals(s(R.string.upgrade_need_network), message(confirm()));
        ok(confirm());
        // OK on the network question registers u.networkCallback, which answer later calls by
        // hand.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(u.networkCallback));
    }

    @Test
    public void noReleaseShowsNoUpdate() throws Exception {
        // An empty release version makes the check report that no update exists.
        push("/release?version=");
        assertEquals(s(R.string.firmware_no_updated), message(answer()));
    }

    @Test
    public void sameVersionShowsAlreadyLatest() throws Exception {
        push("/release?version=1.0.30.225");
        assertEquals(s(R.string.firmware_latest_already), message(answer()));
    }

    @Test
    public void newerVersionAsksToUpgrade() throws Exception {
        AlertDialog prompt = answer();
        assertEquals(String.format(s(R.string.firmware_latest), "1.0.30.230"), String.valueOf(shadowOf(prompt).getTitle()));
        assertEquals(s(R.string.firmware_prompt), message(prompt));
        assertTrue(Camera.log().substring(logStart).contains("ota /ota -> 1.0.30.230"));
    }

    @Test
    public void confirmedUpgradeDownloadsUploadsFlashesAndReturnsHome() throws Exception {
        ok(answer());
        File file = new File(StoragePaths.localBinDir, "DVR_1.0.30.230.bin");
        // Status 6 is what the success path reaches here.
        Camera.until(() -> u.upgradeStatus == 6);
        // 256 * 1024 = 262144 bytes, the same count the upload log line must show.
        assertEquals(256 * 1024, file.length());
        assertTrue(u.downloadingText != null && u.uploadingText != null);
        assertTrue(Camera.log().substring(logStart).contains("upload DVR_1.0.30.230.bin 262144 bytes"));
        // answer bound the process to the cellular network for the download; by the upload it is
        // bound to a Wi-Fi network again.
        assertTrue(connectivity.getNetworkCapabilities(connectivity.getBoundNetworkForProcess()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        assertTrue(Camera.command("cmd=3012").contains("<Version>1.0.30.230</Version>"));
        // Advances the main looper's clock so the timed progress updates reach 100 percent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(String.format(s(R.string.upgrading), 100), message(u.progressDialog));
        assertEquals(s(R.string.upgrade_suc), message(confirm()));
        home(file);
    }

    @Test
    public void refusedFlashShowsUpgradeFail() throws Exception {
        push("/release?version=1.0.31.150&allowVersion=1.0.30.200");
        ok(answer());
        Camera.until(() -> u.upgradeStatus == 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(s(R.string.upgrade_fail), message(confirm()));
        // (?s) lets .* cross newlines; the 3013 line must come after the upload line.
        assertTrue(Camera.log().substring(logStart).matches("(?s).*upload DVR_1.0.31.150.bin 262144 bytes\n.*cmd 3013 -> -1\n.*"));
        home(new File(StoragePaths.localBinDir, "DVR_1.0.31.150.bin"));
    }

    @Test
    public void silentCameraShowsRequestFailAfterTheFlashTimeout() throws Exception {
        // The server takes cmd 3013 but never answers, so only the activity's own timeout can end
        // the wait.
        push("/hold?cmd=3013");
        ok(answer());
        Camera.until(() -> Camera.log().substring(logStart).contains("cmd 3013 held") && u.upgradeStatus == 5);
        // After 100 seconds the progress stops at 99; the failure dialog appears only within the
        // next 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(String.format(s(R.string.upgrading), 99), message(u.progressDialog));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(s(R.string.upgrade_request_fail), message(confirm()));
        home(new File(StoragePaths.localBinDir, "DVR_1.0.30.230.bin"));
    }

    @Test
    public void backResetsTheFlowThenLeaves() throws Exception {
        tap();
        ok(confirm());
        ConnectivityManager.NetworkCallback requested = u.networkCallback;
        // Status 1 means the network request is pending; the first back sets -1 and unregisters
        // the callback without finishing, the second back finishes.
        assertEquals(1, u.upgradeStatus);
        u.onBackPressed();
        assertEquals(-1, u.upgradeStatus);
        assertFalse(u.isFinishing() || shadowOf(connectivity).getNetworkCallbacks().contains(requested));
        u.onBackPressed();
        assertTrue(u.isFinishing());
    }

    @Test
    public void noWifiNameClearsTheWaitAndSaysWhy() throws Exception {
        // An empty Wi-Fi name makes the flow say why and close the wait dialog.
        Camera.joinWifi(app, "", true);
        tap();
        ok(confirm());
        assertEquals(s(R.string.connection_3), message(confirm()));
        assertFalse(u.waitDialog.isShowing());
    }

    @Test
    public void failedDownloadUploadsNothing() throws Exception {
        String dir = StoragePaths.localBinDir;
        // createTempFile makes a regular file, so "bin" under it can never be created as a
        // directory and the download cannot be saved.
        StoragePaths.localBinDir = new File(File.createTempFile("blocked", ""), "bin").getPath();
        try {
            ok(answer());
            Camera.until(() -> s(R.string.upgrade_request_fail).equals(message(confirm())));
        } finally {
            // The path is static and shared by every test, so it is put back even when the wait
            // fails.
            StoragePaths.localBinDir = dir;
        }
        assertFalse(Camera.log().substring(logStart).contains("upload "));
    }

    @Test
    public void unreadableFirmwareIsNotFlashed() throws Exception {
        ok(answer());
        Camera.until(() -> u.upgradeStatus == 4);
        // Deleting the file while status is 4 leaves nothing to read, so cmd 3013 must never be
        // sent.
        new File(StoragePaths.localBinDir, "DVR_1.0.30.230.bin").delete();
        Camera.until(() -> s(R.string.upgrade_fail).equals(message(confirm())));
        assertFalse(Camera.log().substring(logStart).contains("cmd 3013"));
    }

    @Test
    public void leavingWhileTheNetworkIsAwaitedShowsNothingLater() throws Exception {
        tap();
        ok(confirm());
        u.onBackPressed();
        u.onBackPressed();
        controller.pause().stop().destroy();
        Dialog last = ShadowDialog.getLatestDialog();
        // Sixteen seconds of looper time pass after destroy; the latest dialog must stay the one
        // shown before leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    private void tap() {
        u.findViewById(R.id.layout_upgrade).performClick();
    }

    /** Tap, OK, the requested network comes up as a cellular one; returns the dialog of the OTA answer. */
    private AlertDialog answer() throws Exception {
        tap();
        AlertDialog question = confirm();
        ok(question);
        Network cellular = ShadowNetwork.newInstance(200);
        shadowOf(connectivity).setNetworkCapabilities(cellular, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(u.networkCallback));
        // Called by hand as the system would; the activity must bind the process to this network.
        u.networkCallback.onAvailable(cellular);
        assertEquals(cellular, connectivity.getBoundNetworkForProcess());
        // Waits until the newest ConfirmDialog is no longer the network question, that is, until
        // the release check has answered.
        Camera.until(() -> confirm() != question);
        return confirm();
    }

    /** The outcome's dialog leads home, and the firmware file is gone. */
    private void home(File firmware) {
        ok(confirm());
        // The outcome's OK starts MainActivity and finishes this screen; the downloaded file must
        // also be deleted.
        assertEquals(MainActivity.class.getName(), shadowOf(u).getNextStartedActivity().getComponent().getClassName());
        assertTrue(u.isFinishing());
        assertFalse(firmware.exists());
    }

    private static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // The internet capability goes on every network built here, Wi-Fi or cellular alike.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return capabilities;
    }
}
