/*
 * Runs the command, parameter, status and LoRa screens under Robolectric against UartDevice, which
 * answers the app's frames from its own command list, parameter table and status lines, so each
 * expected row count and text below follows from that device state. Each test gets a freshly
 * attached device in attachDevice, opens a screen through the UartScreens helpers, advances time
 * with pass and waits for dialogs or list changes with waitFor. Tests that keep their screen in
 * controller have it torn down by closeScreen; the others destroy their own controllers. The last
 * test also reads the app's UART log back through its content provider.
 */
package com.beltetec.android.configurator;

import static com.beltetec.android.configurator.UartScreens.openUartScreen;
import static com.beltetec.android.configurator.UartScreens.pass;
import static com.beltetec.android.configurator.UartScreens.row;
import static com.beltetec.android.configurator.UartScreens.text;
import static com.beltetec.android.configurator.UartScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.android.configurator.uart.UARTLocalLogContentProvider;
import com.beltetec.android.configurator.uart.UARTService;
import com.beltetec.android.configurator.ui.CommandActivity;
import com.beltetec.android.configurator.ui.DeviceActivity;
import com.beltetec.android.configurator.ui.LoraActivity;
import com.beltetec.android.configurator.ui.ParamActivity;
import com.beltetec.android.configurator.ui.StatusActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import no.nordicsemi.android.log.LogContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.bledevice.UartDevice;

@RunWith(RobolectricTestRunner.class)
public class UartScreensTest {

    /**
     * Recreated before every test, so parameter values, boot counts and link state never carry
     * over between tests.
     */
    private UartDevice device;
    /**
     * Set only by tests that leave their screen to closeScreen; tests holding controllers in
     * locals destroy them themselves.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void attachDevice() {
        device = UartDevice.attach(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55");
    }

    @After
    public void closeScreen() {
        // Null when the test never stored a screen here, as in the link-loss and back-press tests.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the screen and lets its first request (5 s after connecting) be answered. */
    private <T extends Activity> T openAndList(Class<T> screen) {
        controller = openUartScreen(screen, device);
        T activity = screen.cast(controller.get());
        // Six seconds cover the request sent five seconds after connecting plus the device's
        // reply, which UartDevice posts on the main looper.
        pass(6);
        // The lists below are read only after the loading text has been hidden.
        waitFor(() -> activity.findViewById(R.id.text_loading).getVisibility() == View.INVISIBLE);
        return activity;
    }

    private Dialog nextDialog(Runnable action) {
        // The dialog that was latest before the action is kept, so the wait ends only when a
        // different dialog has been shown.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void commandsAreListedSentAndAnsweredAndASessionEndingOneReturnsToTheDeviceList() {
        CommandActivity screen = openAndList(CommandActivity.class);
        RecyclerView list = screen.findViewById(R.id.param_list);
        // Six rows, one per entry of UartDevice's COMMANDS table, in the device's order.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Reboot device", text(row(list, 0), R.id.param_name));
        assertEquals("Send status", text(row(list, 1), R.id.param_name));

        // Command 1 carries no restart or power-off flag in the device table, so after it succeeds
        // the screen stays open.
        Dialog confirm = nextDialog(() -> row(list, 1).performClick());
        assertEquals("Sends a status report over LoRa", text(confirm, R.id.text_cmddesc));
        confirm.findViewById(R.id.command_ok).performClick();
        // A second command while the first one's answer is outstanding is refused with
        // text_cant_send.
        Dialog pending = nextDialog(() -> row(list, 0).performClick());
        assertEquals(screen.getString(R.string.text_cant_send), text(pending, R.id.param_alert_text));
        pending.dismiss();
        // No action is needed: the device's answer arrives by itself through the main looper and
        // opens the response dialog.
        Dialog response = nextDialog(() -> { });
        // The last frame written is still the one for command 1, which proves the refused click on
        // row 0 wrote nothing.
        assertEquals(CommandActivity.buildFrame(2, (byte) 0x05, new byte[]{1}), device.writes().get(device.writes().size() - 1));
        assertEquals(screen.getString(R.string.command_resp_0), text(response, R.id.param_alert_text));
        response.dismiss();
        // One more second lets any delayed link drop happen; for command 1 there is none, so no
        // activity is started.
        pass(1);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Row 0 is "Reboot device": the device answers success, drops the link 100 ms later and
        // comes back three seconds after that.
        nextDialog(() -> row(list, 0).performClick()).findViewById(R.id.command_ok).performClick();
        response = nextDialog(() -> { });
        assertEquals(screen.getString(R.string.command_resp_0), text(response, R.id.param_alert_text));
        response.dismiss();
        pass(1);
        // The link dropped by the reboot sends the user back to the device list.
        assertEquals(DeviceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Edits a parameter row in its dialog and returns the result dialog. */
    private Dialog change(RecyclerView list, int position, String value) {
        Dialog edit = nextDialog(() -> row(list, position).performClick());
        ((EditText) edit.findViewById(R.id.text_param_value)).setText(value);
        return nextDialog(() -> edit.findViewById(R.id.button_valueChange).performClick());
    }

    @Test
    public void parametersAreListedAndAWriteIsStoredOrRefusedWithTheOldValueBack() {
        ParamActivity screen = openAndList(ParamActivity.class);
        RecyclerView list = screen.findViewById(R.id.param_list);
        // Four rows, one per UartDevice parameter.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Measurement interval", text(row(list, 0), R.id.param_name));
        assertEquals("60", text(row(list, 0), R.id.param_value));
        assertEquals("secs", text(row(list, 0), R.id.param_unit));
        assertEquals("mins", text(row(list, 1), R.id.param_unit));
        // The device sends the unit "NU" for this row, which the screen must show blank.
        assertEquals("", text(row(list, 2), R.id.param_unit));

        // 120 lies within the device's 10..3600 range for row 0, so the device stores it and
        // answers 0.
        Dialog result = change(list, 0, "120");
        assertEquals(screen.getString(R.string.param_alert_success), text(result, R.id.param_alert_text));
        assertEquals(120, device.paramValue(0));
        assertEquals("120", text(row(list, 0), R.id.param_value));
        result.dismiss();

        // Row 2 is read only on the device, which answers 3; the row keeps showing the device's
        // value.
        result = change(list, 2, "1");
        assertEquals(screen.getString(R.string.alert_read_only), text(result, R.id.param_alert_text));
        assertEquals("20417", text(row(list, 2), R.id.param_value));
        result.dismiss();

        // 5000 is above row 1's maximum of 1440, so the device answers 4 and both screen and
        // device keep 15.
        result = change(list, 1, "5000");
        assertEquals(screen.getString(R.string.param_alert_value), text(result, R.id.param_alert_text));
        assertEquals("15", text(row(list, 1), R.id.param_value));
        assertEquals(15, device.paramValue(1));
    }

    @Test
    public void statusLinesAreListedWithTheirInfoAndALinkLostFor10sClosesTheScreen() {
        StatusActivity screen = openAndList(StatusActivity.class);
        RecyclerView list = screen.findViewById(R.id.param_list);
        // Four rows, one per P: line the device sends before its EOT line.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Battery", text(row(list, 0), R.id.param_name));
        assertEquals("3.61 V", text(row(list, 0), R.id.param_value));

        // Row 3 is the LoRa line; its info dialog shows the text after the line's second colon.
        Dialog info = nextDialog(() -> row(list, 3).performClick());
        assertEquals("LoRa", text(info, R.id.text_name));
        assertEquals("Network state: joined, joining or off", text(info, R.id.param_alert_text));
        info.dismiss();

        device.dropLink();
        // Still open five seconds after the drop but closing by eleven, which pins the close
        // between the two.
        pass(5);
        assertFalse(screen.isFinishing());
        pass(6);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLinkThatStaysDownClosesTheScreenAfter10sAlsoWhenItIsNoLongerBound() {
        ActivityController<StatusActivity> status = openUartScreen(StatusActivity.class, device);
        device.dropLink();  // and it stays out of range
        status.pause().stop();  // the user left the screen: it is unbound when the check runs
        // Eleven seconds exceed the ten-second limit; the screen must close although it is stopped
        // and unbound.
        pass(11);
        assertTrue(status.get().isFinishing());
        status.destroy();

        // The device is still out of range, so UartDevice holds this screen's connection as
        // waiting and never reports it as connected.
        ActivityController<ParamActivity> params = UartScreens.startUartScreen(ParamActivity.class, device);
        // Open at nine seconds, closing at eleven: the ten-second limit also runs for a link that
        // never came up.
        pass(9);
        assertFalse(params.get().isFinishing());
        pass(2);
        assertTrue(params.get().isFinishing());
        params.pause().stop().destroy();

        // The same case for the command screen, stopped at once.
        ActivityController<CommandActivity> commands = UartScreens.startUartScreen(CommandActivity.class, device);
        commands.pause().stop();
        pass(11);
        assertTrue(commands.get().isFinishing());
        commands.destroy();
    }

    @Test
    public void backBeforeTheServiceIsBoundClosesTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric then refuses any binding to UARTService, so no screen ever gets its service;
        // back must still close each one.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UARTService.class));
        for (Class<? extends Activity> screen : List.of(CommandActivity.class, ParamActivity.class, StatusActivity.class)) {
            ActivityController<? extends Activity> opened = UartScreens.startUartScreen(screen, device);
            opened.get().onBackPressed();
            assertTrue(opened.get().isFinishing());
            opened.pause().stop().destroy();
        }
    }

    @Test
    public void loraReceptionsAreListedWithRssiAddressSourceAndTime() {
        controller = openUartScreen(LoraActivity.class, device);
        Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.param_list);
        // A direct reception first, a repeater one second; both come as 0x0C frames from the
        // device.
        device.sendLora(true, new byte[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, -70);
        device.sendLora(false, new byte[]{0, 0, 0x49, (byte) 0x96, 0x02, (byte) 0xD2}, -95);
        // Nothing is requested here: the receptions arrive unasked, and the loading text must be
        // hidden once they are listed.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.text_loading).getVisibility());

        // Row 0 holds the later reception, so the list shows the newest first.
        View repeated = row(list, 0);
        // The repeater address, which starts with two zero bytes, is shown as a decimal number,
        // unlike the direct one below.
        assertEquals("1234567890", text(repeated, R.id.lora_address));
        assertEquals("-95", text(repeated, R.id.lora_rssi));
        assertEquals("Repeater", text(repeated, R.id.lora_source));
        assertTrue(text(repeated, R.id.lora_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        View direct = row(list, 1);
        // A direct address is shown as twelve hex digits in groups of four.
        assertEquals("0A1B 2C3D 4E5F", text(direct, R.id.lora_address));
        assertEquals("-70", text(direct, R.id.lora_rssi));
        assertEquals("Direct", text(direct, R.id.lora_source));
    }

    /** Every line of every session in the UART log provider. */
    private static String uartLog() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        StringBuilder log = new StringBuilder();
        // Session ids are tried from 1 upward; the loop ends at the first session whose log query
        // returns no rows.
        for (int id = 1; ; id++) {
            Uri session = Uri.withAppendedPath(UARTLocalLogContentProvider.AUTHORITY_URI, "session/" + id);
            try (Cursor entry = resolver.query(Uri.withAppendedPath(session, LogContract.Log.CONTENT_DIRECTORY), null, null, null, null)) {
                if (!entry.moveToFirst()) break;
                do {
                    // Only the DATA column of each entry is kept, one line per entry.
                    log.append(entry.getString(entry.getColumnIndexOrThrow(LogContract.Log.DATA))).append('\n');
                } while (entry.moveToNext());
            }
        }
        return log.toString();
    }

    @Test
    public void theUartLogHoldsTheSessionAndMalformedFramesAreDropped() {
        StatusActivity screen = openAndList(StatusActivity.class);
        RecyclerView list = screen.findViewById(R.id.param_list);
        byte[] eot = "EOT".getBytes(StandardCharsets.US_ASCII);
        // A status-type frame whose first byte becomes 0x02 and whose CRC is then recomputed, so
        // only the start byte is wrong.
        byte[] badStart = UartDevice.frame(0x07, eot);
        badStart[0] = 0x02;
        // The CRC covers every byte but the last two and is stored high byte first, as in
        // UartDevice.frame.
        int crc = UartDevice.crc16(badStart, badStart.length - 2);
        badStart[badStart.length - 2] = (byte) (crc >> 8);
        badStart[badStart.length - 1] = (byte) crc;
        byte[] badCrc = UartDevice.frame(0x07, eot);
        // Flipping one bit of the CRC's low byte leaves only the checksum wrong.
        badCrc[badCrc.length - 1] ^= 1;
        device.sendRaw(badStart);
        device.sendRaw(badCrc);
        // This header claims a length of 1, the type byte only, which needs a seven-byte frame,
        // but only six bytes are given.
        device.sendRaw(new byte[]{0x01, (byte) 0x9E, 0x00, 0x01, 0x07, 0x00});
        pass(1);
        // The list still has its four rows: the bad frames were dropped without adding or clearing
        // any.
        assertEquals(4, list.getAdapter().getItemCount());

        String log = uartLog();
        // The status request the screen sent is logged in quotes, followed by "sent".
        assertTrue(log.contains("\"" + StatusActivity.buildPacket(1, (byte) 0x07, null) + "\" sent"));
        // Each rejected frame leaves its own log line: bad start byte, bad checksum, bad length.
        assertTrue(log.contains("Invalid Start ID"));
        assertTrue(log.contains("Checksums doesn't match"));
        assertTrue(log.contains("Invalid packet length"));
    }
}
