/*
 * Lists nearby Bluetooth LE devices found by a batched scan and lets the user filter, select and
 * open them. Each batch passes through onBatchScanResults, which keeps advertisements with the
 * expected manufacturer id and a matching name. handleScanResult then either classifies a new
 * device from fixed byte offsets and adds it, or refreshes a known one and prunes the list. The
 * static devices list is shared by the adapter, the filter checkboxes, the search box and the RSSI
 * seek bar, and each of these removes entries directly before notifying the adapter. Scanning
 * starts once the options menu exists, because startScan renames the scan menu item.
 */
package com.beltetec.android.configurator.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.beltetec.android.configurator.Device;
import com.beltetec.android.configurator.DeviceAdapter;
import com.beltetec.android.configurator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * The list, adapter and threshold are static because the static filter handlers and predicates
 * below read them.
 */
public class DeviceActivity extends AppCompatActivity {
    private MenuItem scanMenuItem;
    private static DeviceAdapter deviceAdapter;
    /**
     * Set by openDevice just before the next screen starts; being public and static, it outlives
     * this instance.
     */
    public static Device selectedDevice;
    /**
     * Rebuilt from the checked devices each time the update item is chosen, before
     * FirmwareActivity starts.
     */
    public static ArrayList<String> selectedAddresses;
    private static ArrayList<Device> devices;
    /**
     * True between a successful startScan and stopScan; it stops the same callback being
     * registered twice and makes stopping a no-op when nothing runs.
     */
    private boolean scanning = false;

    /**
     * Separate request codes let onRequestPermissionsResult tell the requests apart, though both
     * are handled alike.
     */
    private static final int locationPermissionRequestCode = 34;
    public static final int bluetoothPermissionRequestCode = 126;

    /**
     * Requested together on Android 12 and later; the Bluetooth entries are newer than the minimum
     * API, hence the lint suppression.
     */
    @SuppressLint("InlinedApi")
    final String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
    };

    private CheckBox mg30CheckBox;
    private CheckBox loraCheckBox;
    private CheckBox etCheckBox;
    private CheckBox dhtCheckBox;
    private CheckBox unknownCheckBox;

    private static SearchView searchView;

    /**
     * Minimum RSSI in dBm a device needs to be listed: -100 until the seek bar moves, then -50
     * minus its progress.
     */
    private static int rssiThreshold = -100;

    private TextView rssiText;

    private MenuItem selectMenuItem;

    /**
     * The position comes from an adapter click and indexes the same list the adapter shows; type
     * LS opens LoraActivity, every other type opens DeviceActivity2.
     */
    private void openDevice(int position) {
        selectedDevice = devices.get(position);

        Intent intent = selectedDevice.getType().equals("LS") ?
                new Intent(DeviceActivity.this, LoraActivity.class) :
                new Intent(DeviceActivity.this, DeviceActivity2.class);
        startActivity(intent);
    }

    /**
     * Needs API 23 for Activity.requestPermissions. Without location permission it asks and
     * returns; the result handler calls back in here once the permission is granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startScan()
    {
        // A second start while running would register the callback again.
        if (scanning)
            return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionRequestCode);
            return;
        }
        // Android 12 and later also need the scan permission, asked for in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.no_required_permission, Toast.LENGTH_SHORT).show();
            return;
        }

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // A report delay of 1000 ms makes the library deliver results in batches about once a
        // second through onBatchScanResults, which is why onScanResult is empty; setLegacy(false)
        // also lets extended advertisements through.
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        // An empty filter list reports every advertisement; all filtering happens in the callback.
        scanner.startScan(new ArrayList<>(), settings, scanCallback);
        scanning = true;
        // The title doubles as the scan state read by onOptionsItemSelected, so it must match the
        // strings compared there.
        scanMenuItem.setTitle("Stop scan");
    }

    /**
     * Does nothing when no scan is running, so onBackPressed and onDestroy can both call it.
     */
    private void stopScan()
    {
        if (scanning) {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            scanning = false;
            scanMenuItem.setTitle("Start scan");
        }
    }

    /**
     * Held in a field so that stopScan passes the same instance that startScan registered.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        @RequiresApi(api = Build.VERSION_CODES.N)
        public void onBatchScanResults(@NonNull List<ScanResult> results) {
            // Each result is checked on its own, so an exception drops only that one
            // advertisement.
            for (ScanResult result : results) {
                try {
                    // Only the first manufacturer id in the record is used; a record without
                    // manufacturer data gives 0, which then fails the id check.
                    int manufacturerId = (result.getScanRecord().getManufacturerSpecificData() != null) ?
                            result.getScanRecord().getManufacturerSpecificData().keyAt(0) : 0;

                    // Keeps only the expected manufacturer id with a name containing SK or LS; a
                    // missing name throws and ends in the catch below.
                    if (manufacturerId != 0x19E
                            || (!result.getDevice().getName().contains("SK") && !result.getDevice().getName().contains("LS")))
                        continue;

                    handleScanResult(result);
                }
                catch (Exception e) {
                    // there must have been an exception while reading a parameter, ignore this advertisement
                }
            }
        }

        // Failure codes are not acted on; the scanning flag and the menu title stay as startScan
        // set them.
        @Override
        public void onScanFailed(int errorCode) {

        }

        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
        }
    };

    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void handleScanResult(ScanResult scanResult) {
        // Starts as NOK; only the OK checks below change it.
        String status = "NOK";
        Device device = findDeviceByAddress(scanResult.getDevice().getAddress());
        int length = scanResult.getScanRecord().getBytes().length;

        // Records shorter than 35 bytes are ignored entirely.
        if (length < 35) return;

        byte[] data = scanResult.getScanRecord().getBytes();
        // Unknown address: pick a type and status, then add the device only if it passes the
        // current filters.
        if(device == null) {
            String advertisedStatus = "N/A";
            // When byte 35 and the fifth-last byte match, the last four bytes decide the status:
            // all zero gives OK, anything else gives NOK. Otherwise it stays N/A.
            if (data[35] == (byte)0x99 && data[length - 5] == (byte)0x0E)
            {
                advertisedStatus = data[length - 4] == 0 && data[length - 3] == 0 &&
                         data[length - 2] == 0 && data[length - 1 ] == 0 ?
                        "OK" : "NOK";
            }

            String type;
            // The name test runs first, so a name containing LS gives type LS whatever byte 35
            // holds, unless an override below applies.
            if(scanResult.getDevice().getName().contains("LS")) {
                type = "LS";
                // For LS, and for MG30 below, byte 56 decides the status: 0 or 4 gives OK, any
                // other value leaves NOK.
                if(data[56] == 0 || data[56] == 4)
                    status = "OK";
            }
            else if(data[35] != 10)
            {
                // Devices later retyped DHT or ET that are not named LS pass through here, because
                // the value that marks them is not 10, so they carry this OK, NOK or N/A status.
                status = advertisedStatus;
                type = "Unknown";
            }
            else
            {
                type = "MG30";
                if(data[56] == 0 || data[56] == 4)
                    status = "OK";
            }

            // These overrides run after the branch above and can retype any device whose byte 35
            // matches. The ET check runs last, so byte 36 equal to 0x2E wins even over a DHT match
            // from byte 42.
            if(data[35] == (byte)0x99 && (data[36] == (byte)0x2D || data[36] == (byte)0x25))
                type = "DHT";
            if(data[35] == (byte)0x99 && length > 42 && data[42] == (byte)0x25)
                type = "DHT";
            if(data[35] == (byte)0x99 && data[36] == (byte)0x2E)
                type = "ET";

            // A new device is listed only if its type box is checked, its RSSI meets the threshold
            // and its address, without colons, contains the search text, ignoring case. For
            // example, AA:BB:CC:11:22:33 becomes aabbcc112233 and matches the query cc11. A
            // skipped device counts as new again on the next batch.
            if (((mg30CheckBox.isChecked() && type.equals("MG30"))
                    || (loraCheckBox.isChecked() && type.equals("LS"))
                    || (etCheckBox.isChecked() && type.equals("ET"))
                    || (dhtCheckBox.isChecked() && type.equals("DHT"))
                    || (unknownCheckBox.isChecked() && type.equals("Unknown")))
                    && scanResult.getRssi() >= rssiThreshold
                    && scanResult.getDevice().getAddress().toLowerCase().replace(":", "")
                        .contains(searchView.getQuery().toString().toLowerCase()))
                addDevice(scanResult.getDevice().getName(), scanResult.getDevice().getAddress(),
                        type, "",
                        scanResult.getRssi(), status, false);
        }
        else // update existing device
        {
            // For a known device only the status and color change; the type set when it was added
            // is kept. A record matching neither case leaves the old status.
            if (data[35] == (byte) 0x99 && data[length - 5] == (byte) 0x0E) {
                if (data[length - 4] == 0 && data[length - 3] == 0 &&
                        data[length - 2] == 0 && data[length - 1] == 0) {
                    device.setMessageColor(Color.GREEN);
                    status = "OK";
                } else
                    device.setMessageColor(Color.RED);
                device.setStatus(status);
            }
            else if (data[35] == 10) { // mg30
                if (data[56] == 0 || data[56] == 4) {
                    device.setMessageColor(Color.GREEN);
                    status = "OK";
                } else
                    device.setMessageColor(Color.RED);
                device.setStatus(status);
            }

            // Refreshed together with the last-seen time, so both the RSSI and the age checks
            // below use current values.
            device.setRssi(scanResult.getRssi()); // update RSSI value

            // update last seen value, used to expire devices
            device.setLastSeen(System.currentTimeMillis() / 1000);

            // Pruning by RSSI and age runs only here, when a listed device reappears; adding new
            // devices never triggers it.
            devices.removeIf(DeviceActivity::isBelowRssiThreshold); // remove devices with low RSSI value
            devices.removeIf(DeviceActivity::isStale); // remove 'stale' devices

            // remove device from list if its type is not in checked list
            if ((device.getType().equals("MG30") && !mg30CheckBox.isChecked())
                    || (device.getType().equals("DHT") && !dhtCheckBox.isChecked())
                    || (device.getType().equals("ET") && !etCheckBox.isChecked())
                    || (device.getType().equals("LS") && !loraCheckBox.isChecked())
                    || (device.getType().equals("Unknown") && !unknownCheckBox.isChecked()))
                devices.remove(device);

            // Re-sorting after each update keeps the strongest signals first; newly added devices
            // stay at the end until the next update.
            sortDevices();
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The color follows the status: OK gives green, NOK red, anything else such as N/A white. The
     * device is appended and only that position is notified, so the list is not re-sorted here.
     */
    @SuppressLint("NotifyDataSetChanged")
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void addDevice(String name, String address, String type, String hwid, int rssi, String status, boolean selected) {
        // Invisible while scanning, visible otherwise, matching the states set when the scan is
        // toggled from the menu.
        int deviceState = scanning ? View.INVISIBLE : View.VISIBLE;
        int messageColor = status.equals("OK") ? Color.GREEN : (status.equals("NOK") ? Color.RED : Color.WHITE);
        long lastSeen = System.currentTimeMillis() / 1000;
        Device device = new Device(name, type, address, rssi, hwid, status, selected, deviceState, messageColor, lastSeen);
        devices.add(device);
        deviceAdapter.notifyItemInserted(devices.size() - 1);
    }

    /**
     * Linear search on the exact address string; returns the first match, or null when the address
     * is not listed.
     */
    private Device findDeviceByAddress(@NonNull String address) {
        for (final Device device : devices) {
            if (device.getAddress().equals(address))
                return device;
        }
        return null;
    }

    /**
     * A null array gives false and an empty array gives true; the loop stops at the first
     * permission not granted.
     */
    private boolean hasPermissions(String[] permissions) {
        if(permissions == null)
            return false;

        boolean hasPermissions = true;
        for (String permission : permissions) {
            if(ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                break;
            }
        }

        return hasPermissions;
    }

    /**
     * The arguments are swapped so the stronger signal sorts first: -40 comes before -70.
     */
    private static int compareByRssi(Device x, Device y) {
        return Integer.compare(y.getRssi(), x.getRssi());
    }

    private static boolean isBelowRssiThreshold(Device x) {
        return x.getRssi() < rssiThreshold;
    }

    /**
     * A device is stale once it was last seen 10 or more seconds ago: seen at 100 and checked at
     * 110 gives 10, so it is removed.
     */
    private static boolean isStale(Device x) {
        return (System.currentTimeMillis() / 1000) - x.getLastSeen() >= 10;
    }

    /**
     * The type predicates compare the exact strings assigned in handleScanResult, so those
     * literals must stay in step.
     */
    private static boolean isMg30(Device x) {
        return x.getType().equals("MG30");
    }

    private static boolean isLs(Device x) {
        return x.getType().equals("LS");
    }

    private static boolean isEt(Device x) {
        return x.getType().equals("ET");
    }

    private static boolean isDht(Device x) {
        return x.getType().equals("DHT");
    }

    private static boolean isUnknown(Device x) {
        return x.getType().equals("Unknown");
    }

    /**
     * Called by the adapter when a row's checkbox changes; the flag is read by the update item and
     * cleared when a scan starts.
     */
    private void setDeviceSelected(Device device, boolean selected) {
        device.setSelected(selected);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void sortDevices() {
        // Sort by dBm
        devices.sort(DeviceActivity::compareByRssi);
    }

    /**
     * Replaces the list the static field points to; onCreate calls it before building the adapter
     * so the adapter is given this new list.
     */
    public void resetDeviceList() {
        devices = new ArrayList<>();
    }

    /**
     * deviceAdapter must already exist, since it is attached here.
     */
    public void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.device_list_id);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(deviceAdapter);
    }

    /**
     * Unchecking removes that type at once. Checking again restores nothing; later scan results
     * refill the list.
     */
    private static void onMg30FilterToggled(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked)
        {
            devices.removeIf(DeviceActivity::isMg30);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private static void onLsFilterToggled(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked)
        {
            devices.removeIf(DeviceActivity::isLs);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private static void onEtFilterToggled(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked)
        {
            devices.removeIf(DeviceActivity::isEt);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private static void onDhtFilterToggled(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked)
        {
            devices.removeIf(DeviceActivity::isDht);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private static void onUnknownFilterToggled(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked)
        {
            devices.removeIf(DeviceActivity::isUnknown);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the scan so the callback does not keep firing after the screen closes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopScan();
        finish();
    }

    @SuppressLint({"NewApi", "NotifyDataSetChanged"})
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);

        // request permissions for Android 12 and modern devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermissions(requiredPermissions))
            ActivityCompat.requestPermissions(this,
                    requiredPermissions, bluetoothPermissionRequestCode);

        searchView = findViewById(R.id.id_device_search);
        // Each text change removes the devices that don't match. Widening or clearing the query
        // brings nothing back; later scans do, because handleScanResult applies the same test.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onQueryTextChange(String newText) {
                devices.removeIf(d -> !d.getAddress().toLowerCase().replace(":", "").contains(newText.toLowerCase()));
                deviceAdapter.notifyDataSetChanged();
                return true;
            }
        });

        // Reset on each creation, since these static fields outlive any earlier instance.
        selectedDevice = null;
        selectedAddresses = new ArrayList<>();

        // use the toolbar as action bar
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        Objects.requireNonNull(actionbar).setDisplayHomeAsUpEnabled(true);

        // Must run before the adapter is built, so the adapter receives the new list.
        resetDeviceList();

        // Create a DeviceAdapter, which acts as a bridge between the data sources and the RecyclerView.
        // connect all recyclerView parts together(OnItemClickListener and SetAdapter)
        deviceAdapter = new DeviceAdapter(devices);
        // A click opens the device at that position; a checkbox change updates that device's
        // selected flag.
        deviceAdapter.setOnItemClickListener(this::openDevice);
        deviceAdapter.setOnItemCheckedChangeListener(this::setDeviceSelected);

        setupRecyclerView();

        rssiText = findViewById(R.id.text_rssi);

        mg30CheckBox = findViewById(R.id.checkBox);
        loraCheckBox = findViewById(R.id.checkBox4);
        etCheckBox = findViewById(R.id.checkBox3);
        dhtCheckBox = findViewById(R.id.checkBox2);
        unknownCheckBox = findViewById(R.id.checkBox5);
        // The initial filter has only LS checked. These calls run before the listeners are set, so
        // no handler removes anything yet.
        loraCheckBox.setChecked(true);
        dhtCheckBox.setChecked(false);
        mg30CheckBox.setChecked(false);
        etCheckBox.setChecked(false);
        unknownCheckBox.setChecked(false);
        mg30CheckBox.setOnCheckedChangeListener(DeviceActivity::onMg30FilterToggled);
        loraCheckBox.setOnCheckedChangeListener(DeviceActivity::onLsFilterToggled);
        etCheckBox.setOnCheckedChangeListener(DeviceActivity::onEtFilterToggled);
        dhtCheckBox.setOnCheckedChangeListener(DeviceActivity::onDhtFilterToggled);
        unknownCheckBox.setOnCheckedChangeListener(DeviceActivity::onUnknownFilterToggled);

        SeekBar rssiSeekBar = findViewById(R.id.seekBar_rssi);
        rssiSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives -50 dBm and progress 30 gives -80. Raising the threshold
                // removes weaker devices at once; lowering it removes nothing.
                rssiThreshold = -50 - progress;
                rssiText.setText(String.valueOf(rssiThreshold));
                devices.removeIf(x -> x.getRssi() < rssiThreshold);
                deviceAdapter.notifyDataSetChanged();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.device_menu, menu);
        selectMenuItem = menu.findItem(R.id.item_select);
        // scanMenuItem must be found before startScan runs below, because startScan sets its
        // title.
        scanMenuItem = menu.findItem(R.id.scan_item);
        // The update item starts hidden, though onOptionsItemSelected still handles it.
        menu.findItem(R.id.item_update).setVisible(false);

        // Scanning begins as soon as the menu exists.
        startScan();

        return true;
    }

    /**
     * Flips every device's selected flag and renames the select item so the next tap does the
     * opposite; the titles are compared as plain strings.
     */
    public boolean onDeviceSelectClicked(MenuItem item)
    {
        if(item.getTitle().equals("Select all")) {
            for (Device device : devices) {
                device.setSelected(true);
                deviceAdapter.notifyItemChanged(devices.indexOf(device));
            }

            selectMenuItem.setTitle("Select none");

        }
        else if(item.getTitle().equals("Select none")) {
            for (Device device : devices) {
                device.setSelected(false);
                deviceAdapter.notifyItemChanged(devices.indexOf(device));
            }
            selectMenuItem.setTitle("Select all");
        }

        return true;
    }

    @SuppressLint({"NonConstantResourceId", "NotifyDataSetChanged"})
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Stopping a scan shows the row controls and enables selection. Starting one clears
            // the selections, hides the controls and disables selection, so devices are picked
            // only while no scan runs.
            case R.id.scan_item:
                // on clicking scan menu item, start scan and change the label of the menu item
                if (item.getTitle().equals("Stop scan")) {
                    stopScan();
                    for (Device d : devices) {
                        d.setState(View.VISIBLE);
                    }
                    deviceAdapter.notifyDataSetChanged();
                    selectMenuItem.setEnabled(true);
                } else {
                    for (Device d : devices) {
                        d.setSelected(false); // reset selection when starting scan again
                        d.setState(View.INVISIBLE);
                    }
                    deviceAdapter.notifyDataSetChanged();
                    startScan();
                    selectMenuItem.setEnabled(false);
                }
                break;
            case R.id.item_update:
                // open firmware selection activity with list of selected devices
                selectedAddresses.clear();
                // Only checked devices are collected, and FirmwareActivity opens only if at least
                // one address was collected.
                for (Device d : devices) {
                    if(d.isSelected())
                        selectedAddresses.add(d.getAddress());
                }

                if(selectedAddresses.size() > 0) {
                    Intent intent = new Intent(DeviceActivity.this, FirmwareActivity.class);
                    startActivity(intent);
                }
                else {
                    if (scanning)
                        Toast.makeText(this, "Please stop scanning and check devices you want to update.", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, "No devices selected", Toast.LENGTH_SHORT).show();
                }
                break;
            // The toolbar up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The Bluetooth request from onCreate asks for location first, so both results are read
        // the same way.
        if (requestCode == locationPermissionRequestCode || requestCode == bluetoothPermissionRequestCode) {
            // Only the first result is read; for the onCreate request that is the location
            // permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                Toast.makeText(this, R.string.no_required_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressLint({"NewApi", "NotifyDataSetChanged"})
    @Override
    public void onRestart() {
        // Does nothing beyond the superclass call.
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Stops the scan before the activity is torn down, so the callback is unregistered.
        stopScan();
        super.onDestroy();
    }
}
