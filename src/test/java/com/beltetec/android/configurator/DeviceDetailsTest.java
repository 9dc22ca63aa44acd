/*
 * Drives the MG30 details screen end to end with a stub advertiser and the stub server. A status
 * advert opens the screen and fills the header, the status fields and the server's software
 * version. Dynamic-data adverts then fill the data list and the self-test list. The static helpers
 * rows and text read what the screen shows, and other tests reuse them. The test ends by checking
 * that the screen's BLE scan survives a stop and restart and is unregistered on destroy.
 */
package com.beltetec.android.configurator;

import static android.os.Looper.getMainLooper;
import static com.beltetec.android.configurator.DeviceListTest.openDeviceList;
import static com.beltetec.android.configurator.DeviceListTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubs.bledevice.Advertiser.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.android.configurator.ui.DeviceActivity;
import com.beltetec.android.configurator.ui.DeviceActivity2;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.bledevice.Advertiser;

public class DeviceDetailsTest extends ServerTestBase {

    /** Label → value of each row the list shows. */
    static Map<String, String> rows(Activity activity, int listId) {
        // Only laid-out children are read, so a hidden list yields nothing and rows scrolled out
        // of view are missed; the LinkedHashMap keeps list order for the toString comparisons
        // below.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)); // a layout pass
        RecyclerView list = activity.findViewById(listId);
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            rows.put(((TextView) row.getChildAt(0)).getText().toString(),
                    ((TextView) row.getChildAt(1)).getText().toString());
        }
        return rows;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void statusAndDynamicDataAdvertsFillTheDetails() throws Exception {
        Advertiser mg30 = new Advertiser("SK-MG30-0010", "C0:00:00:00:00:10");
        mg30.rssi = -50;
        DeviceActivity list = openDeviceList();
        ((CheckBox) list.findViewById(R.id.checkBox)).setChecked(true);
        // The MG30 filter box is checked first; otherwise this advert would not be listed and tap
        // would find no row.
        mg30.advertise(status(1, 1, 0, 0, -100, 0, 0, 0, 0, 50));
        signIn();
        // The id is the address read as hex: C0:00:00:00:00:10 gives 0xC00000000010.
        server.report(0xC00000000010L, "102");  // the server's current image for this device
        ActivityController<DeviceActivity2> controller = Robolectric.buildActivity(DeviceActivity2.class, tap(list, mg30.address)).setup();
        DeviceActivity2 details = controller.get();
        assertEquals("MG30", text(details, R.id.text_device_type));
        assertEquals(View.VISIBLE, details.findViewById(R.id.linear_mobile).getVisibility());
        // Polled, because the version arrives from the server asynchronously after the screen is
        // built.
        waitFor("the software version", () -> text(details, R.id.text_sw_version).equals("SK firmware 1.1.0"));

        mg30.rssi = -45;
        mg30.advertise(status(3600, 3, 2, 3, -81, 244, 91, 4, 0, 87));
        // The device RSSI (-45) comes from the advert itself, not from the status payload, whose
        // -81 is the network RSSI; uptime 3600 and battery 87 are the status call's first and last
        // arguments.
        assertEquals("87 3600 3 244 91 4 OK FAIL -81 -45", String.join(" ", text(details, R.id.text_battery_level),
                text(details, R.id.id_text_uptime), text(details, R.id.id_text_devices),
                text(details, R.id.id_text_mccmnc), text(details, R.id.id_text_cell),
                text(details, R.id.id_text_operators), text(details, R.id.id_text_network_status),
                text(details, R.id.id_text_mqtt_connection), text(details, R.id.id_text_network_rssi),
                text(details, R.id.text_device_rssi)));

        mg30.advertise(new Dynamic().add(TEMPERATURE, -105).add(VOLTAGE, -2)
                .add(CUMULATIVE_CURRENT, 0x1_0000_0001L).add(PARTICLES, 70000, 2, 3, 4, 5, 6, 7)
                .add(PM, 1234, 0, 0, 0, 0, 0, 0).add(SWITCHES, 5).add(BATTERY, 66).add(SELF_TEST, 0x20004));
        // Worked values: temperature -105 shows as -10.5 (tenths) and PM 1234 as 12.34
        // (hundredths). The 33-bit current 0x100000001 shows untruncated as 4294967297. Switches 5
        // (binary 101) show as ON OFF ON, reading from bit 0 upward.
        Map<String, String> data = rows(details, R.id.id_dyn_data_list);
        assertEquals("-10.5", data.get("Temperature 1"));
        assertEquals("-2", data.get("Raw voltage data"));
        assertEquals("4294967297", data.get("Cumulative current consumption"));
        assertEquals("70000 7 12.34", data.get("PC0.1") + " " + data.get("PC10") + " " + data.get("PM0.1"));
        assertEquals("ON OFF ON", data.get("Switch 0") + " " + data.get("Switch 1") + " " + data.get("Switch 2"));
        // The dynamic BATTERY value 66 replaces the 87 from the status advert.
        assertEquals("66", text(details, R.id.text_battery_level));
        assertEquals("FAIL", text(details, R.id.text_device_selftest));
        // SELF_TEST 0x20004 has two bits set, and the list shows exactly two failing rows in
        // order.
        assertEquals("{Temperature sensor=FAIL, Mobile network modem=FAIL}",
                rows(details, R.id.id_selftest_view).toString());
        // a row bound before the list knows its adapter position still shows its own item
        RecyclerView selfTest = details.findViewById(R.id.id_selftest_view);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = selfTest.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(selfTest, 0);
        // Binding position 1 on a holder that is not attached checks that the adapter uses the
        // position it is given.
        adapter.bindViewHolder(holder, 1);
        assertEquals("Mobile network modem", ((TextView) ((ViewGroup) holder.itemView).getChildAt(0)).getText().toString());

        mg30.advertise(new Dynamic().add(TEMPERATURE, 215).add(SELF_TEST, 0));
        assertEquals("21.5", rows(details, R.id.id_dyn_data_list).get("Temperature 1"));
        assertEquals("OK", text(details, R.id.text_device_selftest));
        // SELF_TEST 0 gives OK and hides the whole self-test section.
        assertEquals(View.GONE, details.findViewById(R.id.linear_selftest).getVisibility());
        // the hidden list is not laid out again: its adapter holds the rows
        assertEquals(0, ((RecyclerView) details.findViewById(R.id.id_selftest_view)).getAdapter().getItemCount());

        // the scan goes on when the user comes back to the screen, and stops when it is destroyed
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Counts are compared with this snapshot rather than with zero, since other scans may
        // already be registered.
        int scans = shadowOf(scanner).getScanCallbacks().size();
        controller.pause().stop().restart().start().resume();
        assertEquals(scans, shadowOf(scanner).getScanCallbacks().size());
        // Destroying the screen must remove exactly the one callback it registered.
        controller.pause().stop().destroy();  // e.g. a rotation
        assertEquals(scans - 1, shadowOf(scanner).getScanCallbacks().size());
    }
}
