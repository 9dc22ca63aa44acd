/*
 * Exercises the device list. It checks which adverts the list shows and how it filters them by
 * type, company, name and RSSI, and which screen a tapped row opens. It also covers how the scan
 * menu item toggles scanning, and how missing permissions are requested before any scan starts.
 * openDeviceList, row and tap are shared helpers. They grant permissions and build the screen,
 * find a shown row by its address text after a layout pass, and click that row to capture the
 * Intent it starts.
 */
package com.beltetec.android.configurator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.beltetec.android.configurator.UartScreens.text;
import static org.robolectric.Shadows.shadowOf;
import static stubs.bledevice.Advertiser.status;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.android.configurator.ui.DeviceActivity;
import com.beltetec.android.configurator.ui.DeviceActivity2;
import com.beltetec.android.configurator.ui.LoraActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.bledevice.Advertiser;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /** The device list, scanning, with the permissions granted (an Advertiser turns the adapter on first). */
    static DeviceActivity openDeviceList() {
        // Granting before building lets onCreate start scanning at once instead of asking for
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return Robolectric.buildActivity(DeviceActivity.class).setup().get();
    }

    /** The list row showing this address, or null. */
    static View row(Activity activity, String address) {
        // Lets pending adapter updates lay out so getChildAt sees the current rows; a filtered-out
        // or unshown device gives null.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)); // a layout pass
        RecyclerView list = activity.findViewById(R.id.device_list_id);
        for (int i = 0; i < list.getChildCount(); i++)
            if (address.equals(text(list.getChildAt(i), R.id.device_address)))
                return list.getChildAt(i);
        return null;
    }

    static Intent tap(DeviceActivity activity, String address) {
        // Throws if no row shows the address; otherwise returns the Intent the click started, or
        // null if none.
        row(activity, address).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void advertisedSensorsAreListedFilteredAndOpened() {
        Advertiser ls = new Advertiser("LS-0001", "C0:00:00:00:00:01");
        Advertiser mg30 = new Advertiser("SK-MG30-0002", "C0:00:00:00:00:02");
        Advertiser foreign = new Advertiser("SK-MG30-0003", "C0:00:00:00:00:03");
        // A different company identifier in the advert must keep this device out of the list.
        foreign.companyId = 0x0059;
        // The same kind of advert as mg30, but its name lacks the "SK-" prefix, and the device
        // must not be listed.
        Advertiser unnamed = new Advertiser("MG30-0004", "C0:00:00:00:00:04");
        DeviceActivity activity = openDeviceList();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
        // The screen opens already scanning, so the item offers to stop.
        assertEquals("Stop scan", menu.findItem(R.id.scan_item).getTitle().toString());
        ((SeekBar) activity.findViewById(R.id.seekBar_rssi)).setProgress(50); // -100 dBm, whatever an earlier test left

        // With the threshold at -100 dBm, both -55 and -75 pass, so only the type filters decide
        // what is shown until the seek bar moves.
        ls.rssi = -55;
        ls.advertise(status(100, 2, 2, 2, -80, 244, 91, 3, 4, 90));
        mg30.rssi = -75;
        mg30.advertise(status(100, 2, 2, 2, -80, 244, 91, 3, 0, 90));
        // mg30's first advert arrives while its type box is unchecked and is dropped, so a fresh
        // advert is sent after the box is checked.
        assertNull(row(activity, mg30.address)); // only LS is checked at first
        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(true);
        mg30.advertise(status(100, 2, 2, 2, -80, 244, 91, 3, 1, 90));
        foreign.advertise(status(100, 2, 2, 2, -80, 244, 91, 3, 0, 90));
        unnamed.advertise(status(100, 2, 2, 2, -80, 244, 91, 3, 0, 90));

        View lsRow = row(activity, ls.address), mg30Row = row(activity, mg30.address);
        // LS shows OK in green while MG30 shows NOK in red; their status calls differ only in the
        // ninth argument.
        assertEquals("LS OK", text(lsRow, R.id.device_type) + " " + text(lsRow, R.id.device_status));
        assertEquals(Color.GREEN, ((TextView) lsRow.findViewById(R.id.device_status)).getCurrentTextColor());
        assertEquals("MG30 NOK -75", text(mg30Row, R.id.device_type) + " " + text(mg30Row, R.id.device_status)
                + " " + text(mg30Row, R.id.device_rssi));
        assertEquals(Color.RED, ((TextView) mg30Row.findViewById(R.id.device_status)).getCurrentTextColor());
        assertNull(row(activity, foreign.address));
        assertNull(row(activity, unnamed.address));

        // Each type opens its own screen: LS rows lead to LoraActivity and MG30 rows to
        // DeviceActivity2.
        assertEquals(LoraActivity.class.getName(), tap(activity, ls.address).getComponent().getClassName());
        assertEquals(DeviceActivity2.class.getName(), tap(activity, mg30.address).getComponent().getClassName());

        // stopping the scan shows the rows' check boxes, starting it hides them again
        assertEquals(View.INVISIBLE, row(activity, ls.address).findViewById(R.id.device_check).getVisibility());
        // Each call flips the scan state: the title alternates between Stop scan and Start scan,
        // and the rows' check boxes show only while the scan is stopped.
        activity.onOptionsItemSelected(menu.findItem(R.id.scan_item));
        assertEquals("Start scan", menu.findItem(R.id.scan_item).getTitle().toString());
        assertEquals(View.VISIBLE, row(activity, ls.address).findViewById(R.id.device_check).getVisibility());
        activity.onOptionsItemSelected(menu.findItem(R.id.scan_item));
        assertEquals(View.INVISIBLE, row(activity, ls.address).findViewById(R.id.device_check).getVisibility());

        ((SeekBar) activity.findViewById(R.id.seekBar_rssi)).setProgress(20); // -70 dBm
        // At -70 dBm, mg30 (-75) drops out while ls (-55) stays.
        assertNull(row(activity, mg30.address));
        assertEquals("LS-0001", text(row(activity, ls.address), R.id.device_name));
        ((CheckBox) activity.findViewById(R.id.checkBox4)).setChecked(false);
        // Unchecking checkBox4 removes the LS row, so that box is the LS type filter.
        assertNull(row(activity, ls.address));
    }

    @Test
    public void withoutPermissionsTheListAsksForThemScansOnceGrantedAndStopsWhenDestroyed() {
        // Constructing an Advertiser turns the adapter on; the object itself is not used.
        new Advertiser("LS-0001", "C0:00:00:00:00:01"); // the adapter on
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class).setup();
        DeviceActivity activity = controller.get();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Without granted permissions, onCreate asks for location first and registers no scan.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        // A denial shows the no-permission toast and still starts nothing.
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_required_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        // Android 12+: the Bluetooth request from onCreate (location first) answers for both
        String[] requested = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN};
        // Cleared so the next toast check sees a new toast rather than the earlier one.
        ShadowToast.reset();
        // Location is granted in the shadow as well, so only the denied Bluetooth results can
        // block the scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested[0]);
        activity.onRequestPermissionsResult(DeviceActivity.bluetoothPermissionRequestCode, requested,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_required_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
        activity.onRequestPermissionsResult(DeviceActivity.bluetoothPermissionRequestCode, requested,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With every permission granted, exactly one scan callback is registered.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        controller.pause().stop().destroy();  // e.g. a rotation
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }
}
