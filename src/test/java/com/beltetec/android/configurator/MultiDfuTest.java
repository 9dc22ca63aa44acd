/*
 * Drives MultiDFUActivity through a firmware run over several devices, using stub UART devices and
 * the stub server. Each device in turn is started with UARTService and asked for its version two
 * seconds after connecting. It then switches to DFU mode, is found again by its "UCM3DFU" advert
 * and is updated by DfuService, whose progress and errors the test plays as DFU library
 * broadcasts. A finished image is reported to the server. The helpers keep the screen, its
 * controller and the last DFU address as instance state, so openDfuScreen must run before row,
 * button, switchToDfu or update.
 */
package com.beltetec.android.configurator;

import static com.beltetec.android.configurator.UartScreens.pass;
import static com.beltetec.android.configurator.UartScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beltetec.android.configurator.dfu.DfuService;
import com.beltetec.android.configurator.profile.BleProfileService;
import com.beltetec.android.configurator.uart.UARTService;
import com.beltetec.android.configurator.ui.CommandActivity;
import com.beltetec.android.configurator.ui.DeviceActivity;
import com.beltetec.android.configurator.ui.FirmwareActivity;
import com.beltetec.android.configurator.ui.MultiDFUActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.bledevice.Advertiser;
import stubs.bledevice.UartDevice;

/** The selected devices are put in DFU mode and updated with DfuService one after another. */
public class MultiDfuTest extends ServerTestBase {

    private static final String SECOND = "00:11:22:33:44:66";
    /**
     * The address read as hex: 00:11:22:33:44:66 gives 0x001122334466.
     */
    private static final long SECOND_UID = 0x001122334466L;
    /**
     * Prefix of the DFU library's broadcast action and extra names used below.
     */
    private static final String DFU = "no.nordicsemi.android.dfu.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Where the device that last switched to DFU mode advertises as "UCM3DFU". */
    private final AtomicReference<String> dfuAddress = new AtomicReference<>();
    private ActivityController<MultiDFUActivity> controller;
    private MultiDFUActivity screen;

    private void attach(String address) {
        // The stub device hands over the address it takes in DFU mode, which switchToDfu waits
        // for.
        UartDevice.attach(app, address).onDfuSwitch(dfuAddress::set);
    }

    /**
     * Signs in, selects ADDRESS and the others as DeviceActivity's item_update does, taps image 103
     * and builds the DFU screen it starts, with Android's part for the service it binds to first.
     */
    private void openDfuScreen(String... others) throws InterruptedException {
        signIn();
        FirmwareActivity firmware = openFirmwareList();  // selects ADDRESS
        // The extra addresses join the selection, so the DFU screen lists ADDRESS first and then
        // these.
        DeviceActivity.selectedAddresses.addAll(List.of(others));
        row(firmware, "103").performClick();
        // The screen is only created here, so the service bound during creation can be played
        // before start and resume.
        controller = Robolectric.buildActivity(MultiDFUActivity.class, nextStarted(firmware)).create();
        UartScreens.playStartedService();
        screen = controller.start().postCreate(null).resume().visible().get();
        shadowOf(app).clearStartedServices();  // Robolectric lists onStart's bind intent as started
        CommandActivity.isActive = false;
    }

    /** Address, status and progress of a row of the DFU list. */
    private String row(int position) {
        View row = UartScreens.row(screen.findViewById(R.id.device_list), position);
        // An empty status gives two spaces, as in ADDRESS + "  0 %" before the run.
        return text(row, R.id.param_name) + " " + text(row, R.id.param_value) + " " + text(row, R.id.param_unit);
    }

    private String button() {
        return screen.uploadButton.getText().toString();
    }

    /** The head device from its UART start until it left for DFU mode; returns its DFU address. */
    private String switchToDfu(String address) {
        // Cleared so the wait below sees this device's switch, not an earlier one.
        dfuAddress.set(null);
        // Peeked, so the intent stays in the started list.
        Intent uart = shadowOf(app).peekNextStartedService();
        assertEquals(UARTService.class.getName(), uart.getComponent().getClassName());
        assertEquals(address, uart.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
        UartScreens.playStartedService();
        UartScreens.waitFor(() -> row(0).equals(address + " Connected 0 %"));
        pass(2);  // the version request (05 BB) goes out 2 s after connecting
        UartScreens.waitFor(() -> dfuAddress.get() != null);
        // Once the device has switched, the row reads DFU with progress still at 0 %.
        assertEquals(address + " DFU 0 %", row(0));
        return dfuAddress.get();
    }

    private void progress(String address, int value) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DFU + "broadcast.BROADCAST_PROGRESS")
                .putExtra(DFU + "extra.EXTRA_DEVICE_ADDRESS", address).putExtra(DFU + "extra.EXTRA_DATA", value));
        // Idling the main looper delivers the local broadcast before the caller asserts on the
        // row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The head device through DFU mode, its "UCM3DFU" advert, DfuService's progress and the report. */
    private void update(String address) throws InterruptedException {
        String found = switchToDfu(address);
        // The advert from the DFU address is what makes the screen start DfuService.
        new Advertiser("UCM3DFU", found).advertise(new byte[] {0});
        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(found, dfu.getStringExtra(DFU + "extra.EXTRA_DEVICE_ADDRESS"));
        // DfuService is given the file the firmware screen saved, and it runs in the foreground.
        assertEquals(FirmwareActivity.firmwareFile.getPath(), dfu.getStringExtra(DFU + "extra.EXTRA_FILE_PATH"));
        assertTrue(dfu.getBooleanExtra(DFU + "extra.EXTRA_FOREGROUND_SERVICE", false));

        // Worked sequence: -1 shows Connecting and -2 shows Uploading at 0 %; a positive value
        // sets the percentage; -5 shows Disconnecting and keeps 100 %; -6 completes the device and
        // triggers the server report.
        progress(found, -1);
        assertEquals(address + " Connecting 0 %", row(0));
        progress(found, -2);
        assertEquals(address + " Uploading 0 %", row(0));
        progress(found, 42);
        assertEquals(address + " Uploading 42 %", row(0));
        progress(found, 100);
        progress(found, -5);
        assertEquals(address + " Disconnecting 100 %", row(0));
        // Cleared so that only the toast from this device's report can satisfy the wait.
        ShadowToast.reset();
        progress(found, -6);
        waitFor("the report", () -> ShadowToast.showedToast("Firmware version updated to service"));
    }

    @Test
    public void twoDevicesAreUpdatedInTurnAndReportedToTheServer() throws Exception {
        attach(ADDRESS);
        attach(SECOND);
        openDfuScreen(SECOND);
        assertEquals(ADDRESS + "  0 %", row(0));
        assertEquals(SECOND + "  0 %", row(1));

        screen.uploadButton.performClick();
        assertEquals("CANCEL", button());
        update(ADDRESS);
        // A completed row moves below the rows still waiting, so the device being worked on is
        // always row 0.
        assertEquals(ADDRESS + " Completed 100 %", row(1));
        // Two more seconds pass before the next device's UARTService start is checked.
        pass(2);
        update(SECOND);
        pass(2);

        assertTrue(ShadowToast.showedToast("All devices updated"));
        assertEquals("CLOSE", button());
        assertEquals(ADDRESS + " Completed 100 %", row(0));
        assertEquals(SECOND + " Completed 100 %", row(1));
        // Each device is reported with image 103 under its own uid.
        assertEquals("103", server.reported(UID));
        assertEquals("103", server.reported(SECOND_UID));
    }

    @Test
    public void cancelStopsAfterTheCurrentDevice() throws Exception {
        attach(ADDRESS);
        attach(SECOND);
        openDfuScreen(SECOND);
        screen.uploadButton.performClick();  // UPLOAD
        // The second click only marks the run to stop; the button keeps CANCEL until the current
        // device is done.
        screen.uploadButton.performClick();  // CANCEL: honoured once the current device is done
        assertEquals("CANCEL", button());
        update(ADDRESS);
        pass(2);

        assertEquals("CLOSE", button());
        // No further service starts: SECOND was never begun, keeps its empty status at row 0 and
        // is not reported.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(SECOND + "  0 %", row(0));
        assertEquals(ADDRESS + " Completed 100 %", row(1));
        assertNull(server.reported(SECOND_UID));
    }

    @Test
    public void aDfuErrorFailsTheRowAndEndsTheRun() throws Exception {
        attach(ADDRESS);
        attach(SECOND);
        openDfuScreen(SECOND);
        screen.uploadButton.performClick();
        String found = switchToDfu(ADDRESS);
        new Advertiser("UCM3DFU", found).advertise(new byte[] {0});
        assertEquals(DfuService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        progress(found, 10);
        // An error broadcast for the found address ends this device and the whole run.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DFU + "broadcast.BROADCAST_ERROR")
                .putExtra(DFU + "extra.EXTRA_DEVICE_ADDRESS", found).putExtra(DFU + "extra.EXTRA_DATA", 4098));
        shadowOf(Looper.getMainLooper()).idle();
        pass(2);

        assertEquals(SECOND + "  0 %", row(0));
        // The failed row drops to 0 % even though it had reached 10 %, and it moves below the
        // untouched SECOND.
        assertEquals(ADDRESS + " FAIL 0 %", row(1));
        assertEquals("CLOSE", button());
        assertNull(shadowOf(app).peekNextStartedService());
        // A failed device is not reported.
        assertNull(server.reported(UID));
    }

    @Test
    public void aClosedScreenNoLongerActsOnTimersOrProgress() throws Exception {
        attach(ADDRESS);
        openDfuScreen();
        screen.uploadButton.performClick();
        UartScreens.playStartedService();
        UartScreens.waitFor(() -> row(0).equals(ADDRESS + " Connected 0 %"));
        // The screen is destroyed before the version request is due; neither that timer nor a
        // later progress broadcast may change the row.
        controller.pause().stop().destroy();
        pass(3);  // the version request was due 2 s after connecting
        progress(ADDRESS, 42);
        assertEquals(ADDRESS + " Connected 0 %", row(0));
    }

    @Test
    public void noDfuAdvertWithin10sFailsTheRowAndCloseFinishes() throws Exception {
        attach(ADDRESS);
        attach(SECOND);
        openDfuScreen(SECOND);
        screen.uploadButton.performClick();
        update(ADDRESS);
        pass(2);
        switchToDfu(SECOND);
        // The wait for SECOND's advert times out 10 s after it begins. At 9 s nothing has started,
        // and the "UCM3DFU" advert sent earlier for ADDRESS is not matched again.
        pass(9);  // this scan has its own 10 s, and the first device's match is not taken again
        assertEquals(SECOND + " DFU 0 %", row(0));
        assertNull(shadowOf(app).peekNextStartedService());
        pass(1);

        assertEquals(ADDRESS + " Completed 100 %", row(0));
        // At 10 s SECOND fails, its row moves below the completed one, and the run ends.
        assertEquals(SECOND + " FAIL 0 %", row(1));
        assertEquals("CLOSE", button());
        assertNull(shadowOf(app).peekNextStartedService());
        // With the run over, the button reads CLOSE and finishes the screen.
        screen.uploadButton.performClick();
        assertTrue(screen.isFinishing());
    }
}
