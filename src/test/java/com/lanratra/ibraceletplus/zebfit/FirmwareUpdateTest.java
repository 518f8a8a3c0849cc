/*
 * Drives the whole firmware path under Robolectric: binding a band, connecting through
 * BluetoothLeService, checking the server for a newer version, downloading, sending the band to
 * its bootloader, scanning for the DFU target and starting DfuService. Firmware files live in a
 * temporary folder that FirmwareServer serves on DEFAULT_PORT, one zip per version under CIKN.
 * TestSupport.Band answers the commands the screens send to the service, one per handNextCommand
 * call, and the main looper is idled by hand so posted work and broadcasts are delivered. The
 * static helpers build each stage, so every test can start from the point it needs.
 */
package com.lanratra.ibraceletplus.zebfit;

import static com.lanratra.ibraceletplus.zebfit.TestSupport.BAND;
import static com.lanratra.ibraceletplus.zebfit.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanratra.ibraceletplus.zebfit.ota.DfuService;
import com.lanratra.ibraceletplus.zebfit.theme.premier.PremierMainActivity;
import com.sun.net.httpserver.HttpServer;
import firmwareserver.FirmwareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The firmware check and upgrade on OtaActivity and OtaFirstAidActivity, against FirmwareServer and a band standing in through the shadows. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Version names as the server and the band report them; the check is expected to treat V106 as
     * newer than V105.
     */
    static final String V105 = "ZEB_CIKN_V105";
    static final String V106 = "ZEB_CIKN_V106";
    /**
     * Address the DFU target is found under after the bootloader command, distinct from BAND.
     */
    static final String DFU_ADDRESS = "AA:BB:CC:DD:EE:02";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // External storage must read as mounted because downloads are saved under its
        // zebfit/firmware folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created before the server starts, so every test has the project folder, including those
        // that serve no file.
        new File(folder.getRoot(), "CIKN").mkdirs();
        server = FirmwareServer.start(folder.getRoot(), FirmwareServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees DEFAULT_PORT for the next test's server.
        server.stop(0);
    }

    static void serve(File root, String version) throws Exception {
        // The zip holds only the version text; tests check only that it downloads and exists,
        // never its content.
        Files.write(new File(root, "CIKN/" + version + ".zip").toPath(), version.getBytes());
    }

    /** Binds the band, opens the launcher and lets the band connect through the service. */
    static TestSupport.Band connectedBand(boolean buttonless) {
        // Binding first lets the launcher's onCreate find an address and send the connect command.
        IBraceletplusSQLiteHelper.insertDeviceInfoData(TestSupport.helper(), "ZEBFIT", BAND, "xMan");
        Robolectric.buildActivity(PremierMainActivity.class).setup();
        TestSupport.Band band = new TestSupport.Band(V105, buttonless);
        // Answers the launcher's connect command; idling then delivers the connection and version
        // broadcasts.
        band.handNextCommand();
        shadowOf(Looper.getMainLooper()).idle();
        return band;
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until some alert dialog has been shown, which is what check and checkFirstAid wait
        // for.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses but_sle_firmware and answers the band's read; waits for the server's answer. */
    static OtaActivity check(TestSupport.Band band) throws Exception {
        OtaActivity activity = Robolectric.buildActivity(OtaActivity.class).setup().get();
        activity.findViewById(R.id.but_sle_firmware).performClick();
        // The first command after the click must be readDeviceInfo; the server answers off the
        // main thread, so waitFor polls for the dialog.
        assertEquals("readDeviceInfo", band.handNextCommand().getStringExtra("cmd"));
        waitFor(() -> latestDialogMessage() != null);
        return activity;
    }

    /** Presses a first-aid button that checks the firmware, answers the band's read and returns the dialog's message. */
    static String checkFirstAid(TestSupport.Band band, int button) throws Exception {
        // Reset so the wait below sees only this screen's dialog, not one left by an earlier call.
        ShadowAlertDialog.reset();
        ActivityController<OtaFirstAidActivity> activity = Robolectric.buildActivity(OtaFirstAidActivity.class).setup();
        activity.get().findViewById(button).performClick();
        assertEquals("readDeviceInfo", band.handNextCommand().getStringExtra("cmd"));
        waitFor(() -> latestDialogMessage() != null);
        // Destroyed before returning, so a second call in the same test starts with a single live
        // first-aid screen.
        activity.destroy();
        return latestDialogMessage();
    }

    static File firmwareFile(String version) {
        // Where the screens are expected to save a download: zebfit/firmware/version.zip on
        // external storage.
        return new File(Environment.getExternalStorageDirectory(), "zebfit/firmware/" + version + ".zip");
    }

    static Intent nextDfuStart() {
        Intent intent;
        // Drains the started-service queue, skipping every other start, and returns the first
        // DfuService start or null when none is left.
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            if (DfuService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    static void foundDevice(String address, String name) {
        // Feeds one scan result to every registered LE scan callback as the adapter would, then
        // idles so the resulting broadcast reaches the screens.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void dfuBroadcast(String action, int data) {
        // Sent through LocalBroadcastManager with the DFU library's action prefix and EXTRA_DATA;
        // the tests expect the screens to react to these as progress and errors from DfuService.
        LocalBroadcastManager.getInstance(TestSupport.app()).sendBroadcast(
                new Intent("no.nordicsemi.android.dfu.broadcast." + action).putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String runningData(String key) {
        // Empty string when the key was never written.
        return IBraceletplusSQLiteHelper.getRunningData(TestSupport.helper(), key, "");
    }

    /** From the download's success to the band's bootloader and the start of the scan. */
    static void downloadedAndBandRestarted(TestSupport.Band band, String version) throws Exception {
        // Polls the recorded broadcasts, because the download runs on a background thread and
        // reports only by broadcast.
        waitFor(() -> {
            for (Intent intent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
                if ("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS".equals(intent.getAction())) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(firmwareFile(version).exists());
        // The screen is expected to send startUpgradeFirmware within five seconds of looper time
        // after the download; the next five seconds let it begin scanning for the bootloader.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("startUpgradeFirmware", band.handNextCommand().getStringExtra("cmd"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void launcherConnectsAndOtaShowsTheReportedVersion() {
        connectedBand(true);
        // 2 is the connected state that BluetoothLeService stored through setBleState.
        assertEquals("2", runningData("cur_ble_state"));
        boolean connectedBroadcast = false;
        for (Intent intent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
            connectedBroadcast |= "zebfit.BLESTATECHANGED_BROADCAST".equals(intent.getAction()) && intent.getIntExtra("state", 0) == 2;
        }
        assertTrue(connectedBroadcast);
        OtaActivity activity = Robolectric.buildActivity(OtaActivity.class).setup().get();
        // No command is answered after this screen opens, so the version it shows must come from
        // the launcher's earlier connection.
        assertEquals("Firmware version\n" + V105, ((TextView) activity.findViewById(R.id.tv_fw)).getText().toString());
    }

    @Test
    public void checkOffersTheNewerFirmware() throws Exception {
        serve(folder.getRoot(), V105);
        serve(folder.getRoot(), V106);
        OtaActivity activity = check(connectedBand(true));
        assertEquals("Firmware version\n" + V105, ((TextView) activity.findViewById(R.id.tv_fw)).getText().toString());
        // H1 is the hardware revision the band returns as text, shown without hex decoding.
        assertEquals("Hardware version\nH1", ((TextView) activity.findViewById(R.id.tv_hw)).getText().toString());
        // With V105 and V106 both served, the dialog must offer the newer one.
        assertTrue(latestDialogMessage().contains(V106));
        assertEquals("Upgrade", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void checkSaysTheFirmwareIsTheNewest() throws Exception {
        // Only the band's own version is served, so the dialog must say the firmware is the
        // newest.
        serve(folder.getRoot(), V105);
        check(connectedBand(true));
        assertEquals(TestSupport.app().getString(R.string.cur_firmware_version_is_newest, V105), latestDialogMessage());
    }

    @Test
    public void screensIgnoreBroadcastsOfOtherApps() throws Exception {
        // Installs a second package so that its context can send a broadcast as another app.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        shadowOf(TestSupport.app().getPackageManager()).installPackage(info);
        Context other = TestSupport.app().createPackageContext("com.example.other", 0);
        ActivityController<OtaActivity> ota = Robolectric.buildActivity(OtaActivity.class).setup();
        ActivityController<OtaFirstAidActivity> firstAid = Robolectric.buildActivity(OtaFirstAidActivity.class).setup();
        // Without BROADCAST_PERMISSION this must reach neither screen; a reaction would start a
        // service, so an empty started-service queue is the proof.
        other.sendBroadcast(new Intent("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
        ota.destroy();
        firstAid.destroy();
    }

    @Test
    public void checkTellsWhenTheServerDoesNotAnswer() throws Exception {
        // Stopped before connecting, so the version check's request finds no server at all.
        server.stop(0);
        TestSupport.Band band = connectedBand(true);
        String noUpdate = TestSupport.app().getString(R.string.no_update_firmware);
        check(band);
        assertEquals(noUpdate, latestDialogMessage());
        // The first-aid screen must give the same message for the same failure.
        assertEquals(noUpdate, checkFirstAid(band, R.id.but_sle_firmware));
    }

    @Test
    public void checkNeedsABoundConnectedBand() {
        String notAvailable = TestSupport.app().getString(R.string.app_device_error_not_available);
        // With no band bound, the check must refuse with a message and send no command.
        OtaActivity unbound = Robolectric.buildActivity(OtaActivity.class).setup().get();
        unbound.findViewById(R.id.but_sle_firmware).performClick();
        assertEquals(notAvailable, latestDialogMessage());
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());

        IBraceletplusSQLiteHelper.insertDeviceInfoData(TestSupport.helper(), "ZEBFIT", BAND, "xMan");
        // Bound but in state 1, connecting: still refused, since only state 2 counts as connected.
        IBraceletplusSQLiteHelper.addRunningData(TestSupport.helper(), "cur_ble_state", "1");
        ShadowAlertDialog.reset();
        OtaActivity connecting = Robolectric.buildActivity(OtaActivity.class).setup().get();
        connecting.findViewById(R.id.but_sle_firmware).performClick();
        assertEquals(notAvailable, latestDialogMessage());
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    }

    @Test
    public void upgradeRunsFromDownloadToDfu() throws Exception {
        serve(folder.getRoot(), V106);
        TestSupport.Band band = connectedBand(true);
        OtaActivity activity = check(band);
        // Accepting the offer starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        downloadedAndBandRestarted(band, V106);
        // The bootloader command wrote the single byte 0x01 to the band.
        assertArrayEquals(new byte[]{0x01}, shadowOf(band.gatt).getLatestWrittenBytes());

        // The bootloader is found under DFU_ADDRESS with the name DfuTarg.
        foundDevice(DFU_ADDRESS, "DfuTarg");
        Intent dfu = nextDfuStart();
        assertEquals(DFU_ADDRESS, dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertEquals(firmwareFile(V106).getPath(), dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));
        // otaState 1 marks an upgrade in progress, which otaOffersToResumeAnUnfinishedUpgrade
        // shows a new OtaActivity offering to resume.
        assertEquals("1", runningData("otaState"));

        dfuBroadcast("BROADCAST_PROGRESS", 50);
        // A progress of 50 reaches the progress dialog unchanged.
        assertEquals(50, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        // A progress of -6 is expected to end the upgrade: the band is reconnected at its bound
        // address, otaState returns to 0 and OtaActivity finishes.
        dfuBroadcast("BROADCAST_PROGRESS", -6);
        Intent reconnect = band.handNextCommand();
        assertEquals("connect", reconnect.getStringExtra("cmd"));
        assertEquals(BAND, reconnect.getStringExtra("address"));
        assertEquals("0", runningData("otaState"));
        assertTrue(activity.isFinishing());
    }

    static OtaActivity forced(String version, String url) {
        // Starts OtaActivity as a forced update does, with version, project code and URL in the
        // intent and no check by the user.
        Intent intent = new Intent().putExtra("forceUpdate", true).putExtra("newServerFwVer", version)
                .putExtra("fwProjectCode", "CIKN").putExtra("url", url);
        return Robolectric.buildActivity(OtaActivity.class, intent).setup().get();
    }

    static String fileUrl(String version) {
        // The URL under which FirmwareServer is expected to serve CIKN/version.zip.
        return "http://localhost:" + FirmwareServer.DEFAULT_PORT + "/files/CIKN/" + version + ".zip";
    }

    @Test
    public void forcedUpdateDownloadsAtOnce() throws Exception {
        serve(folder.getRoot(), V106);
        TestSupport.Band band = connectedBand(true);
        // No button is pressed: the forced intent alone must lead to the download and the DFU
        // start.
        forced(V106, fileUrl(V106));
        downloadedAndBandRestarted(band, V106);
        foundDevice(DFU_ADDRESS, "DfuTarg");
        assertEquals(DFU_ADDRESS, nextDfuStart().getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
    }

    @Test
    public void failedDownloadOrEscapingVersionStartsNoDfu() throws Exception {
        connectedBand(true);
        // Nothing is served, so the download fails; the toast shows the error and no file is left
        // behind.
        forced(V106, fileUrl(V106));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(TestSupport.app().getString(R.string.download_new_firmware_version_file_error), ShadowToast.getTextOfLatestToast());
        assertFalse(firmwareFile(V106).exists());

        ShadowDialog.reset();
        // A version containing ../ would place the file outside the firmware folder; OtaActivity
        // must show no dialog, write nothing at zebfit/x.zip and start no DFU.
        forced("../x", fileUrl(V106));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "zebfit/x.zip").exists());
        assertNull(nextDfuStart());
    }

    @Test
    public void bandWithoutBootloaderReportsTheError() throws Exception {
        serve(folder.getRoot(), V106);
        // false gives a band without the buttonless DFU characteristic, so startUpgradeFirmware
        // takes its error path.
        TestSupport.Band band = connectedBand(false);
        forced(V106, fileUrl(V106));
        downloadedAndBandRestarted(band, V106);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith(TestSupport.app().getString(R.string.upgrade_enter_bootloader_error)));
        // Nothing was written to the band.
        assertNull(shadowOf(band.gatt).getLatestWrittenBytes());
    }

    @Test
    public void scanTimeOutsAndDfuErrorsRetryUpToTenTimes() throws Exception {
        serve(folder.getRoot(), V106);
        TestSupport.Band band = connectedBand(true);
        OtaActivity activity = forced(V106, fileUrl(V106));
        downloadedAndBandRestarted(band, V106);

        // Ten more seconds of looper time let the DFU scan time out once; the retry counter
        // becomes 1 and a new scan is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, activity.otaTryTimes);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        for (int i = 2; i <= 10; i++) {
            // Each error broadcast adds one try, reaching ten after the loop.
            dfuBroadcast("BROADCAST_ERROR", 4096);
            assertEquals(i, activity.otaTryTimes);
        }
        // The eleventh failure ends the retries: scanning is off and a target found afterwards
        // starts no DFU.
        dfuBroadcast("BROADCAST_ERROR", 4096);
        assertFalse(activity.bStartOtaScaning);
        foundDevice(DFU_ADDRESS, "DfuTarg");
        assertNull(nextDfuStart());
    }

    static void leaveUpgradeUnfinished(String otaState) throws Exception {
        IBraceletplusSQLiteHelper helper = TestSupport.helper();
        // Writes what an interrupted upgrade leaves behind: its state, target version, project
        // code, device name, band address and the downloaded file.
        IBraceletplusSQLiteHelper.addRunningData(helper, "otaState", otaState);
        IBraceletplusSQLiteHelper.addRunningData(helper, "newServerFwVer", V106);
        IBraceletplusSQLiteHelper.addRunningData(helper, "fwProjectCode", "CIKN");
        IBraceletplusSQLiteHelper.addRunningData(helper, "otaDeviceName", "ZEBFIT");
        IBraceletplusSQLiteHelper.addRunningData(helper, "otaMac", BAND);
        firmwareFile(V106).getParentFile().mkdirs();
        Files.write(firmwareFile(V106).toPath(), V106.getBytes());
    }

    @Test
    public void otaOffersToResumeAnUnfinishedUpgrade() throws Exception {
        leaveUpgradeUnfinished("1");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(TestSupport.helper(), "ZEBFIT", BAND, "xMan");
        Robolectric.buildActivity(OtaActivity.class).setup();
        // otaState 1 makes a new OtaActivity offer to resume at once.
        assertEquals(TestSupport.app().getString(R.string.otaError), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming starts DFU on DFU_ADDRESS without any scan result being fed in, using the file
        // already present.
        assertEquals(DFU_ADDRESS, nextDfuStart().getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));

        // With otaState 0 the same data must prompt nothing.
        leaveUpgradeUnfinished("0");
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(OtaActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstAidResumesAndBindsTheBand() throws Exception {
        leaveUpgradeUnfinished("0");
        ActivityController<OtaFirstAidActivity> idle = Robolectric.buildActivity(OtaFirstAidActivity.class).setup();
        // With otaState 0 the first-aid button must start no DFU.
        idle.get().findViewById(R.id.start_device_first_aid).performClick();
        assertNull(nextDfuStart());
        idle.destroy();

        leaveUpgradeUnfinished("1");
        ActivityController<OtaFirstAidActivity> activity = Robolectric.buildActivity(OtaFirstAidActivity.class).setup();
        activity.get().findViewById(R.id.start_device_first_aid).performClick();
        // Resuming binds otaMac, so the stored bound address becomes BAND.
        assertEquals(BAND, IBraceletplusSQLiteHelper.getBleDeviceInfo(TestSupport.helper()).getBleDeviceAddress());
        Intent dfu = nextDfuStart();
        assertEquals(DFU_ADDRESS, dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertEquals(firmwareFile(V106).getPath(), dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));
        activity.destroy();
    }

    @Test
    public void firstAidChecksTheFirmware() throws Exception {
        serve(folder.getRoot(), V106);
        TestSupport.Band band = connectedBand(true);
        // Both buttons must run the version check when no upgrade is pending and offer V106.
        String offer = TestSupport.app().getString(R.string.ota_first_aid_action_new_firmware_message_fmt, V106);
        for (int button : new int[]{R.id.but_sle_firmware, R.id.start_device_first_aid}) {
            assertEquals(offer, checkFirstAid(band, button));
        }
    }
}
