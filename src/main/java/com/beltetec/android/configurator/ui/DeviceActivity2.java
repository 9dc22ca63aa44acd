/*
 * Shows one selected BLE device's details and keeps them current from its advertisements. onCreate
 * takes the device from DeviceActivity.selectedDevice into the static deviceInfo and fills the
 * text views. It then starts a GetDataTask, keyed on the MAC as a number, whose result can replace
 * the software version, and starts a batched BLE scan. scanCallback keeps only results with
 * manufacturer id 414 from this device's address. handleScanResult then uses byte 35 of the raw
 * record to pick status parsing or dynamic-data parsing, which update text views and two
 * RecyclerView lists through adapters over static lists. Each button stops the scan, puts the MAC
 * into DeviceActivity.selectedAddresses and opens another activity; onRestart starts the scan
 * again.
 */
package com.beltetec.android.configurator.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.beltetec.android.configurator.R;
import com.beltetec.android.configurator.Device;
import com.beltetec.android.configurator.DynamicDataAdapter;
import com.beltetec.android.configurator.DynamicDataItem;
import com.beltetec.android.configurator.SelfTestAdapter;
import com.beltetec.android.configurator.StatusItem;
import com.beltetec.android.configurator.data.DataHandler;
import com.beltetec.android.configurator.data.FirmwareInfo;
import com.beltetec.android.configurator.serverComms.GetDataTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import callbacks.FirmwareCheckListener;

/**
 * Implements FirmwareCheckListener so the GetDataTask started in onCreate can report back through
 * onFirmwareCheckResult and onServerError.
 */
public class DeviceActivity2 extends AppCompatActivity implements FirmwareCheckListener {
    /**
     * Request code for the location permission
     */
    private static final int locationPermissionRequestCode = 34;

    /**
     * TextView objects
     */
    private TextView   macAddressText, deviceTypeText, swVersionText,rssiText;
    /**
     * selfTestText is rewritten by updateSelfTestItems on each self-test record; batteryLevelText
     * is written both by dynamic records of type 7 and by status broadcasts.
     */
    private TextView   selfTestText, batteryLevelText, uptimeText;
    /**
     * These and the views below are written only by showStatusFields, from status broadcasts.
     */
    private TextView   devicesText, mccmncText, cellText;
    private TextView   operatorsText, networkStatusText,mqttConnectionText;
    private TextView   networkRssiText;

    /**
     * Device info container class
     */
    public static Device deviceInfo;

    /**
     * Dynamic Data list adapter
     */
    private static DynamicDataAdapter dynamicDataAdapter;

    /**
     * All available sensor data items
     */
    private static ArrayList<DynamicDataItem> dynamicDataItems;


    /**
     * Self Test result list adapter
     */
    private static SelfTestAdapter selfTestAdapter;

    /**
     * All available self test component items
     */
    private static ArrayList<StatusItem> selfTestItems;
    /**
     * Scanning state
     */
    private boolean    scanning;
    /**
     * Obtained in onCreate before GetDataTask starts; its firmware cache is read by
     * applySelectedDevice.
     */
    private DataHandler dataStore;


    /**
     * Search function for dynamic items, returns the first match or null
     */
    private DynamicDataItem findDynamicItem(@NonNull String itemKey){
        // Stays null when no name matches, which tells callers to append a new item instead of
        // updating one.
        DynamicDataItem item = null;

        // Names are compared with equals, so parsers must pass exactly the same label each time
        // for an entry to be updated rather than duplicated.
        for(DynamicDataItem dynamicItem:dynamicDataItems){
            if (dynamicItem.getName().equals(itemKey)) {
                item = dynamicItem;
                break;
            }
        }
        return item;
    }

    /**
     * Search function for self test items, returns the first match or null
     */
    private StatusItem findSelfTestItem(String itemKey){
        // Same first-match-or-null rule as findDynamicItem, matched on the item label.
        StatusItem item = null;

        // Labels are compared with equals; updateSelfTestItems relies on this to find the entry it
        // later updates or removes.
        for(StatusItem selfTestItem:selfTestItems){
            if (selfTestItem.getLabel().equals(itemKey)) {
                item = selfTestItem;
                break;
            }

        }
        return item;
    }

    /**
     * Maps the three lowest bits of data to "Switch 0" to "Switch 2". For example, 0x05 gives bit
     * 0 = 1 (ON), bit 1 = 0 (OFF), bit 2 = 1 (ON); higher bits are ignored.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateSwitches(byte data){
        String switchValue;
        for(int i=0;i<3;i++) {
            // Shift binds tighter than &, so this is (data >> i) & 1. Sign extension of the byte
            // only affects high bits, which are never read here.
            if ((data >> i & 0x01) == 1) {
                switchValue = "ON";
            } else {
                switchValue = "OFF";
            }
            String key = "Switch " + i;
            DynamicDataItem dynamicDataItem = findDynamicItem(key);
            if(dynamicDataItem == null){
                // New switch items get an empty unit; later records update only their value.
                dynamicDataItems.add(new DynamicDataItem(key, switchValue, ""));
            }else{
                dynamicDataItem.setValue(switchValue);
            }
            dynamicDataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set Dynamic Data list adapter
     */
    public void setupDynamicDataList() {
        // onCreate creates dynamicDataAdapter before calling this, so the list is bound to the
        // same adapter that the parsers notify.
        RecyclerView recyclerView = findViewById(R.id.id_dyn_data_list);
        // Tells RecyclerView that content changes don't alter the list's own size.
        recyclerView.setHasFixedSize((true));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(dynamicDataAdapter);

    }

    /**
     * Set Self Test result list adapter
     */
    public void setupSelfTestList() {
        // Binds the self-test list to selfTestAdapter, which updateSelfTestItems notifies after
        // each edit.
        RecyclerView recyclerView = findViewById(R.id.id_selftest_view);
        recyclerView.setHasFixedSize((true));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(selfTestAdapter);

    }

    /**
     * Show the name of the current firmware from the cache as the software version
     */
    private void applySelectedDevice(){
        // Uses the first cache entry whose current flag is set. With no such entry, the version
        // keeps the "Unknown" that onCreate set.
        for(FirmwareInfo fwInfo: dataStore.getFirmwareCache()){
            if(fwInfo.current){
                deviceInfo.setSwVersion(fwInfo.name);
                swVersionText.setText(deviceInfo.getSwVersion());
                break;
            }
        }

    }

    @Override
    public void onFirmwareCheckResult(Boolean ret) {
        // Only a true result updates the version. The update is posted with runOnUiThread so the
        // text view is written on the UI thread whatever thread reports the result.
        if(ret){
            runOnUiThread(this::applySelectedDevice);
        }

    }

    /**
     * Server errors change nothing on screen; the version stays "Unknown" unless a later check
     * succeeds.
     */
    @Override
    public void onServerError(int errCode) {

    }



    @Override
    public void onBackPressed() {
        // The scan is stopped so the callback no longer delivers results into this activity's
        // views.
        super.onBackPressed();
        stopScan();
        finish();

    }

    @Override
    protected void onDestroy() {
        // stopScan checks the scanning flag, so calling it here after onBackPressed already
        // stopped the scan does nothing.
        stopScan();
        super.onDestroy();
    }
    /**
     * Same sequence as the other three button handlers: stop the scan, replace the shared address
     * list with only this device's MAC, then open the target activity. onRestart resumes scanning
     * on return.
     */
    public void onCommandClicked(View view) {
        stopScan();
        DeviceActivity.selectedAddresses.clear();
        DeviceActivity.selectedAddresses.add(macAddressText.getText().toString());
        Intent intent = new Intent(this, CommandActivity.class);
        startActivity(intent);
    }

    /**
     * Drops the colons and parses the rest as one base-16 number. For example, "00:00:00:00:01:0A"
     * becomes "00000000010A", which is 266. Six bytes need 48 bits and fit in a long; a non-hex
     * part throws NumberFormatException.
     */
    private long macToLong(String mac){
        String[] macSplit = mac.split(":");
        StringBuilder hexString = new StringBuilder();
        for (String mac1 : macSplit) {
            hexString.append(mac1);
        }
        return Long.parseLong(hexString.toString(), 16);
    }
    /**
     * Setup layout
     */
    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device2);

        /* Set action bar as toolbar */
        Toolbar myToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();
        // Turns on the Up arrow, whose click reaches onOptionsItemSelected as android.R.id.home.
        Objects.requireNonNull(actionbar).setDisplayHomeAsUpEnabled(true);
        // deviceInfo is static and shared by every instance. The scan callback compares result
        // addresses against it, so it must be set before scanning starts.
        deviceInfo = DeviceActivity.selectedDevice;

        Button   cmdButton = findViewById(R.id.btn_command);
        Button   paramButton = findViewById(R.id.btn_params);
        Button   statusButton = findViewById(R.id.btn_status);
        Button   updateButton = findViewById(R.id.btn_update);
        TextView   deviceNameText = findViewById(R.id.text_device_name);


        // Lists and adapters are recreated on each onCreate; being static, the new ones replace
        // any left by an earlier instance.
        dynamicDataItems = new ArrayList<>();
        dynamicDataAdapter = new DynamicDataAdapter(dynamicDataItems);
        selfTestItems = new ArrayList<>();
        selfTestAdapter = new SelfTestAdapter(selfTestItems);
        // Runs after the adapters exist so the RecyclerViews are bound to them.
        setupDynamicDataList();
        setupSelfTestList();

        macAddressText = findViewById(R.id.text_mac_address);
        deviceTypeText = findViewById(R.id.text_device_type);
        swVersionText = findViewById(R.id.text_sw_version);
        rssiText = findViewById(R.id.text_device_rssi);
        selfTestText = findViewById(R.id.text_device_selftest);
        batteryLevelText = findViewById(R.id.text_battery_level);
        LinearLayout mobileStatusLayout = findViewById(R.id.linear_mobile);
        uptimeText = findViewById(R.id.id_text_uptime);
        devicesText = findViewById(R.id.id_text_devices);
        mccmncText = findViewById(R.id.id_text_mccmnc);
        cellText = findViewById(R.id.id_text_cell);
        operatorsText = findViewById(R.id.id_text_operators);
        networkStatusText = findViewById(R.id.id_text_network_status);
        mqttConnectionText = findViewById(R.id.id_text_mqtt_connection);
        networkRssiText = findViewById(R.id.id_text_network_rssi);


        // Name, address and type come from the device chosen earlier and are not refreshed by scan
        // results.
        deviceNameText.setText(deviceInfo.getName());
        macAddressText.setText(deviceInfo.getAddress());
        deviceTypeText.setText(deviceInfo.getType());

        // "Unknown" is shown until onFirmwareCheckResult finds a current firmware in the cache.
        deviceInfo.setSwVersion("Unknown");
        swVersionText.setText(deviceInfo.getSwVersion());
        // Shows the RSSI stored on deviceInfo until handleScanResult overwrites it with a live
        // value.
        rssiText.setText(String.valueOf(deviceInfo.getRssi()));
        selfTestText.setText(deviceInfo.getSelfTestResult());

        // Only the exact type string "MG30" makes the mobile network section visible; other types
        // keep the layout's own visibility.
        if(deviceInfo.getType().equals("MG30")){
            mobileStatusLayout.setVisibility(View.VISIBLE);
        }
        dataStore = DataHandler.getInstance(this);
        // GetDataTask takes the address as a number, produced by macToLong.
        long macAddress = macToLong(deviceInfo.getAddress());
        // Started after the text views are assigned, because applySelectedDevice, run from
        // onFirmwareCheckResult, writes swVersionText.
        GetDataTask searchTask = new GetDataTask(dataStore, macAddress, this);
        // The task reports through this activity's FirmwareCheckListener methods.
        searchTask.execute((Void) null);


        // When the location permission is missing, this call only requests it and no scan starts.
        // startScan runs again from onRestart.
        startScan();


    }
    /**
     * Inflate menu contents
     * @param menu The options menu
     * @return True always
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates device_menu2 into the options menu.
        getMenuInflater().inflate(R.menu.device_menu2, menu);
        return true;
    }

    /**
     * Handles show home button item click
     * @param item Selected menuitem
     * @return True always
     */
    @SuppressLint("NonConstantResourceId")
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled; any other item returns true without doing anything.
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes through onBackPressed, so it stops the scan the same way the back key
                // does.
                onBackPressed();
                return true;
        }
        return true;
    }




    /**
     * Opens ParamActivity for this single device, with the scan stopped first.
     */
    public void onParamsClicked(View view) {
        stopScan();
        DeviceActivity.selectedAddresses.clear();
        DeviceActivity.selectedAddresses.add(macAddressText.getText().toString());
        Intent intent = new Intent(this, ParamActivity.class);
        startActivity(intent);
    }



    @SuppressLint("NewApi")
    @Override
    public void onRestart() {
        super.onRestart();

        // Resumes the scan that a button handler stopped before leaving; the scanning flag makes
        // this return early if a scan is still running.
        startScan();

    }

    /**
     * Opens StatusActivity for this single device, with the scan stopped first.
     */
    public void onStatusClicked(View view) {
        stopScan();
        DeviceActivity.selectedAddresses.clear();
        DeviceActivity.selectedAddresses.add(macAddressText.getText().toString());
        Intent intent = new Intent(this, StatusActivity.class);
        startActivity(intent);
    }


    /**
     * Opens FirmwareActivity for this single device, with the scan stopped first.
     */
    public void onUpdateClicked(View view) {
        stopScan();
        DeviceActivity.selectedAddresses.clear();
        DeviceActivity.selectedAddresses.add(macAddressText.getText().toString());
        Intent intent = new Intent(this, FirmwareActivity.class);
        startActivity(intent);

    }

    /**
     * Shows the raw number with no unit or scaling.
     */
    private void showBatteryLevel(int batteryLevel){
        batteryLevelText.setText(String.valueOf(batteryLevel));
    }

    private void showRssi(ScanResult result){


        // Shows the signal strength of the result just handled; handleScanResult posts this
        // through runOnUiThread.
        rssiText.setText(String.valueOf(result.getRssi()));
    }

    /**
     * Called on the UI thread from parseStatusData with values already decoded from fixed byte
     * offsets.
     */
    private void showStatusFields(int battV, int uptime, int devices, int mccmnc, int cellId, int operators, String networkStatus, String mqttConnection, int networkRssi){
        batteryLevelText.setText(String.valueOf(battV));
        uptimeText.setText(String.valueOf(uptime));

        // A value of 255 or above leaves the previous text in place. For example, 12 is shown, but
        // 255 keeps whatever was there.
        if(devices<255){
            devicesText.setText(String.valueOf(devices));
        }
        mccmncText.setText(String.valueOf(mccmnc));
        cellText.setText(String.valueOf(cellId));
        operatorsText.setText(String.valueOf(operators));
        networkStatusText.setText(networkStatus);
        mqttConnectionText.setText(mqttConnection);
        networkRssiText.setText(String.valueOf(networkRssi));
    }

    @SuppressLint({"NewApi", "NotifyDataSetChanged"})
    private void parseDynamicData(byte[] addData){
        // Records start at index 36, after the marker byte at 35 that handleScanResult checked.
        // Each record is a type byte followed by a fixed-length payload, and every case moves ix
        // to the next type byte. A read past the end throws; the callback's catch drops the rest,
        // but items already updated stay changed.
        int ix = 36;
        int vLenth = addData.length;
        while (ix<vLenth) {
            int valueType = Byte.toUnsignedInt(addData[ix]);
            String key = "";
            String value = "";
            String unit = "Raw data";
            switch (valueType) {
                case 0:
                    // Java evaluates the left operand first, so the first ++ix reads the high
                    // byte. The high byte is left signed and the low byte is masked, which makes
                    // the 16-bit value signed. For example, 0xFF 0x38 gives -256 + 56 = -200,
                    // shown as -20.0 C.
                    int temp = (addData[++ix] << 8) + (addData[++ix] & 0xff);
                    key = "Temperature 1";
                    value = String.valueOf(temp / 10f);
                    unit = "C";
                    // Moves past the low byte, so a temperature record takes 3 bytes.
                    ix++;
                    break;
                case 2:
                    key = "Humidity 1";
                    // Decoded the same way as temperature, signed and in tenths; a humidity record
                    // takes 3 bytes.
                    int humidity = (addData[++ix] << 8) + (addData[++ix] & 0xff);
                    value = String.valueOf(humidity / 10f);
                    unit = "%";
                    ix++;
                    break;
                case 14:

                    // Four bytes, big-endian. A set top bit makes the int negative, but
                    // handleSelfTest only tests for zero and updateSelfTestItems masks single
                    // bits.
                    int result = (Byte.toUnsignedInt(addData[++ix]) << 24) +
                            (Byte.toUnsignedInt(addData[++ix]) << 16) +
                            (Byte.toUnsignedInt(addData[++ix]) << 8) +
                            (Byte.toUnsignedInt(addData[++ix]));

                    // The self-test record leaves key empty, so it adds no dynamic list item.
                    handleSelfTest(result);
                    ix++;
                    break;
                case 45:
                    int pmCount = 7;
                    int[] ppValues = new int[pmCount];
                    int pmIndex;
                    // pmIndex takes the values 1, 4, ..., 19, and (pmIndex - 1) / 3 turns these
                    // into slots 0 to 6. Each slot reads three bytes as an unsigned big-endian
                    // count, so slot 6 reads offsets 19 to 21.
                    for (pmIndex = 1; pmIndex < 22; pmIndex = pmIndex + 3) {
                        ppValues[((pmIndex - 1) / 3)] = (Byte.toUnsignedInt(addData[ix + pmIndex]) << 16) +
                                (Byte.toUnsignedInt(addData[ix + pmIndex + 1]) << 8) +
                                (Byte.toUnsignedInt(addData[ix + pmIndex + 2]));
                    }
                    updateParticleCounts(ppValues);
                    // Type byte plus 21 payload bytes gives 22.
                    ix = ix + 22;
                    break;
                case 46:
                    // Five unsigned bytes form a 40-bit value, so it is built in a long. The unit
                    // stays "Raw data".
                    long cumCC = (Byte.toUnsignedLong(addData[ix+1]) << 32) +
                            (Byte.toUnsignedLong(addData[ix+2]) << 24) +
                            (Byte.toUnsignedLong(addData[ix+3]) << 16) +
                            (Byte.toUnsignedLong(addData[ix+4]) << 8) +
                            (Byte.toUnsignedLong(addData[ix+5]));
                    key = "Cumulative current consumption";
                    value = Long.toString(cumCC);
                    ix = ix + 6;
                    break;
                case 47:
                    // Three unsigned bytes, big-endian. For example, 0x00 0x01 0x00 is 256, shown
                    // as 2560 seconds.
                    int cumTimePowerOn = (Byte.toUnsignedInt(addData[ix+1]) << 16) +
                            (Byte.toUnsignedInt(addData[ix+2]) << 8) +
                            Byte.toUnsignedInt(addData[ix+3]);
                    key = "Cumulative time power on";
                    unit = "seconds";
                    value = Integer.toString(cumTimePowerOn*10); //value is as 10's of secs -> * 10 to get seconds
                    ix = ix + 4;
                    break;
                case 48:
                    // Two unsigned bytes, big-endian, so the range is 0 to 65535; the record takes
                    // 3 bytes.
                    int lastMeasureCurrentConsumption = (Byte.toUnsignedInt(addData[ix+1]) << 8) +
                            Byte.toUnsignedInt(addData[ix+2]);
                    key = "Last measured current consumption";
                    value = Integer.toString(lastMeasureCurrentConsumption);
                    ix = ix + 3;
                    break;
                case 50:
                    // A single unsigned byte, 0 to 255; the record takes 2 bytes.
                    int maxCurrentConsumption = Byte.toUnsignedInt(addData[ix+1]);
                    key = "Maximum current consumption";
                    value = Integer.toString(maxCurrentConsumption);
                    ix = ix + 2;
                    break;
                case 51:
                    byte switchStates = addData[ix+1];
                    // Switch bits are handled by updateSwitches; key stays empty, so the common
                    // block below adds nothing more.
                    updateSwitches(switchStates);
                    ix = ix + 2;
                    break;
                case 52:
                    int cumTimeStandBy = (Byte.toUnsignedInt(addData[ix+1]) << 16) +
                            (Byte.toUnsignedInt(addData[ix+2]) << 8) +
                            Byte.toUnsignedInt(addData[ix+3]);
                    key = "Cumulative time stand-by";
                    unit = "seconds";
                    value = Integer.toString(cumTimeStandBy*10);//value is as 10's of secs -> * 10 to get seconds
                    ix = ix + 4;
                    break;
                case 37:
                    int pmCount37 = 7;
                    int[] ppValues37 = new int[pmCount37];
                    int pmIndex37;
                    // pmIndex37 takes the values 1, 3, ..., 13, and (pmIndex37 - 1) / 2 turns
                    // these into slots 0 to 6. Each slot reads two bytes, big-endian, covering
                    // offsets 1 to 14.
                    for (pmIndex37 = 1; pmIndex37 < 15; pmIndex37 = pmIndex37 + 2) {
                        ppValues37[((pmIndex37 - 1) / 2)] = (Byte.toUnsignedInt(addData[ix + pmIndex37]) << 8) +
                                (Byte.toUnsignedInt(addData[ix + pmIndex37 + 1]));
                    }
                    updatePmValues(ppValues37);
                    // Type byte plus 14 payload bytes gives 15.
                    ix = ix + 15;
                    break;
                case 53:
                    int voltageValue = 0;
                    int mask;

                    // Each byte is masked with 0xFF before shifting, so its own sign bit doesn't
                    // spread into the higher bits.
                    mask = addData[ix + 1];
                    voltageValue = voltageValue | ((mask & 0xFF) << 16);

                    mask = addData[ix + 2];
                    voltageValue = voltageValue | ((mask & 0xFF) << 8);

                    mask = addData[ix + 3];
                    voltageValue = voltageValue | (mask & 0xFF);

                    // sign-extend the 24-bit value
                    if ((voltageValue) > 8388607) {
                        // For example, 0xFF 0xFF 0xFE assembles to 16777214, which is above
                        // 8388607, so it becomes 16777214 - 16777216 = -2.
                        voltageValue = voltageValue - 16777216;
                    }

                    key = "Raw voltage data";
                    value = Integer.toString(voltageValue);
                    // Clears the default "Raw data" unit for this item.
                    unit = "";
                    ix = ix + 4;
                    break;
                case 7:
                    // Copied to a local so the lambda can capture it and show it on the UI thread;
                    // the record takes 2 bytes.
                    byte batValue = addData[++ix];
                    runOnUiThread(() -> showBatteryLevel(batValue));
                    ix++;
                    break;
                default:
                    // An unknown type ends parsing, because its length can't be known and the
                    // remaining bytes can't be split into records.
                    ix = vLenth;
                    break;

            }

            // Cases 14, 45, 51, 37 and 7 leave key empty because they update their own lists or
            // views. Only the other cases create or update an item here, keyed by label.
            if(!key.equals("")){
                DynamicDataItem dynamicDataItem = findDynamicItem(key);
                if(dynamicDataItem == null){
                    dynamicDataItems.add(new DynamicDataItem(key, value, unit));
                    dynamicDataAdapter.notifyDataSetChanged();
                }else{
                    dynamicDataItem.setValue(value);
                    dynamicDataAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void parseStatusData(byte[] statusData){
        // Each byte becomes 0 to 255, so the fields below are read as unsigned from fixed offsets.
        // A record shorter than 59 bytes throws at index 58, and the callback's catch drops it.
        List<Integer> statusVector = new ArrayList<>();
        for(byte value:statusData) {
            statusVector.add(Byte.toUnsignedInt(value));
        }
        int battV = statusVector.get(58);
        // Two bytes, big-endian; for example, 0x01 0x2C gives 300.
        int deviceUpTime = (statusVector.get(36)<<8)+statusVector.get(37);
        int devicesOnNetwork = statusVector.get(38);
        int networkAndMQTTStatus = statusVector.get(39);
        // Byte 40 minus 256 always gives a value from -256 to -1. For example, 0xB5 (181) shows
        // -75.
        int networkRssi = statusVector.get(40)-256;
        int mcc = (statusVector.get(41)<<8)+statusVector.get(42);
        int mnc = (statusVector.get(43)<<8)+statusVector.get(44);
        int operators = statusVector.get(45);

        // The low three bits hold the network state and the bits above them hold the MQTT state.
        // For example, 0x12 (18) gives 18 & 7 = 2 ("OK") and 18 >> 3 = 2 ("OK").
        int netStatus = networkAndMQTTStatus&7;
        int mqttStatus = networkAndMQTTStatus>>3;
        String networkStatus;
        String mqttConnection;

        // Only codes 1, 2, 3 and 5 have names; any other value is shown as "-". The MQTT switch
        // below uses the same table.
        switch(netStatus) {
            case 1:
                networkStatus = "Connecting";
                break;
            case 2:
                networkStatus = "OK";
                break;
            case 3:
                networkStatus = "FAIL";
                break;
            case 5:
                networkStatus = "Closed";
                break;
            default:
                networkStatus = "-";
                break;
        }

        switch(mqttStatus) {
            case 1:
                mqttConnection = "Connecting";
                break;
            case 2:
                mqttConnection = "OK";
                break;
            case 3:
                mqttConnection = "FAIL";
                break;
            case 5:
                mqttConnection = "Closed";
                break;
            default:
                mqttConnection = "-";
                break;
        }

        // The values are captured by the lambda and written on the UI thread by showStatusFields.
        runOnUiThread(() -> showStatusFields(battV,deviceUpTime,devicesOnNetwork,mcc,mnc,operators,networkStatus,mqttConnection,networkRssi));
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateParticleCounts(int[] ppCount){
        String key;
        String value;
        String unit = "particles/l";
        for(int i=0;i<ppCount.length;i++){
             if(i==0) {
                 key = "PC0.1";
                 value = Integer.toString(ppCount[i]);
             }else{
                 key = "";
                 value = "";
             }
            if(i==1) {
                key = "PC0.3";
                value = Integer.toString(ppCount[i]);
            }
            if(i==2) {
                key = "PC0.5";
                value = Integer.toString(ppCount[i]);
            }
            if(i==3) {
                key = "PC1.0";
                value = Integer.toString(ppCount[i]);
            }
            if(i==4) {
                key = "PC2.5";
                value = Integer.toString(ppCount[i]);
            }
            if(i==5) {
                key = "PC5.0";
                value = Integer.toString(ppCount[i]);
            }
            if(i==6) {
                key = "PC10";
                value = Integer.toString(ppCount[i]);
            }
            // The lookup is by the label chosen above, so each size class stays a single list
            // entry.
            DynamicDataItem dynamicDataItem = findDynamicItem(key);
            if(dynamicDataItem == null) {
                dynamicDataItems.add(new DynamicDataItem(key, value, unit));
            }else{
                dynamicDataItem.setValue(value);
            }
            dynamicDataAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updatePmValues(int[] pmValues) {
        String key;
        String value;
        String unit = "ug/m3";
        for (int i = 0; i < pmValues.length; i++) {
            if (i == 0) {
                key = "PM0.1";
                value = Float.toString(pmValues[i] / 100f);
            } else {
                key = "";
                value = "";
            }
            if (i == 1) {
                key = "PM0.3";
                value = Float.toString(pmValues[i] / 100f);
            }
            if (i == 2) {
                key = "PM0.5";
                value = Float.toString(pmValues[i] / 10f);
            }
            if (i == 3) {
                key = "PM1.0";
                value = Integer.toString(pmValues[i]);
            }
            if (i == 4) {
                key = "PM2.5";
                value = Integer.toString(pmValues[i]);
            }
            if (i == 5) {
                key = "PM5.0";
                value = Integer.toString(pmValues[i]);
            }
            if (i == 6) {
                key = "PM10";
                value = Integer.toString(pmValues[i]);
            }
            // Same add-or-update lookup as updateParticleCounts, keyed by the PM label.
            DynamicDataItem dynamicDataItem = findDynamicItem(key);
            if (dynamicDataItem == null) {
                dynamicDataItems.add(new DynamicDataItem(key, value, unit));
            } else {
                dynamicDataItem.setValue(value);
            }
            dynamicDataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any non-zero result marks the device FAIL and shows the self-test section; zero marks it OK
     * and hides the section. Both paths refresh the component list, which empties when no bit is
     * set.
     */
    private void handleSelfTest(int result){

        if(result != 0) {
            deviceInfo.setSelfTestResult("FAIL");
            findViewById(R.id.linear_selftest).setVisibility(View.VISIBLE);
            updateSelfTestItems(result);
        }else{
            deviceInfo.setSelfTestResult("OK");
            findViewById(R.id.linear_selftest).setVisibility(View.GONE);
            updateSelfTestItems(result);
        }


    }

    @SuppressLint("SetTextI18n")
    private void updateSelfTestItems(int result){

        // Reads the OK/FAIL value that handleSelfTest stored on deviceInfo just before calling
        // this.
        selfTestText.setText(deviceInfo.getSelfTestResult());
        // Also shows the last RSSI stored by handleScanResult.
        rssiText.setText(String.valueOf(deviceInfo.getRssi()));

        // Five bits map to components: 0x4 temperature, 0x80 humidity, 0x4000 LORA, 0x10000
        // particle, 0x20000 modem. A set bit adds or keeps a FAIL entry and a clear bit removes
        // it. For example, 0x10004 lists the temperature and particle sensors. Other bits only
        // make the overall result FAIL.
        if((result & 0x4)==0x4) {
            StatusItem item = findSelfTestItem("Temperature sensor");
            if(item == null){
                selfTestItems.add(new StatusItem("Temperature sensor", "FAIL"));
            }else{
                item.setValue("FAIL");
            }
        }if((result & 0x4)==0){
            StatusItem item = findSelfTestItem("Temperature sensor");
            if(item != null) {
                selfTestItems.remove(item);
            }
        }
        if((result & 0x80)==0x80) {
            StatusItem item = findSelfTestItem("Humidity sensor");
            if(item == null){
                selfTestItems.add(new StatusItem("Humidity sensor", "FAIL"));
            }else{
                item.setValue("FAIL");
            }
        }
        if((result & 0x80)==0) {
            StatusItem item = findSelfTestItem("Humidity sensor");
            if(item != null) {
                selfTestItems.remove(item);
            }
        }
        if((result & 0x4000)==0x4000) {
            StatusItem item = findSelfTestItem("LORA module");
            if(item == null){
                selfTestItems.add(new StatusItem("LORA module", "FAIL"));
            }else{
                item.setValue("FAIL");
            }
        }
        if((result & 0x4000)==0) {
            StatusItem item = findSelfTestItem("LORA module");
            if(item != null) {
                selfTestItems.remove(item);
            }
        }
        if((result & 0x10000)==0x10000) {
            StatusItem item = findSelfTestItem("Particle sensor");
            if(item == null){
                selfTestItems.add(new StatusItem("Particle sensor", "FAIL"));
            }else{
                item.setValue("FAIL");
            }
        }
        if((result & 0x10000)==0) {
            StatusItem item = findSelfTestItem("Particle sensor");
            if(item != null) {
                selfTestItems.remove(item);
            }
        }
        if((result & 0x20000)==0x20000) {
            StatusItem item = findSelfTestItem("Mobile network modem");
            if(item == null){
                selfTestItems.add(new StatusItem("Mobile network modem", "FAIL"));
            }else{
                item.setValue("FAIL");
            }
        }
        if((result & 0x20000)==0) {
            StatusItem item = findSelfTestItem("Mobile network modem");
            if(item != null) {
                selfTestItems.remove(item);
            }
        }

        // One notify after all edits covers both additions and removals.
        selfTestAdapter.notifyDataSetChanged();

    }
    /**
     * Request the fine location permission if missing, otherwise start BLE scanning
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startScan(){

        // A scan still running, e.g. after the Home button, goes on: the callback can't be
        // registered twice.
        if (scanning)
            return;

        // Without the fine location permission the scan isn't started; only the request is made.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    locationPermissionRequestCode);

        }else {
            BluetoothLeScannerCompat bluetoothLeScanner =
                    BluetoothLeScannerCompat.getScanner();

            // Low latency with a 1000 ms report delay delivers results in batches through
            // onBatchScanResults, which is why onScanResult is empty. setLegacy(false) allows
            // extended advertisements as well.
            ScanSettings settings = new ScanSettings.Builder()
                    .setLegacy(false)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000L)
                    .setUseHardwareBatchingIfSupported(false)
                    .build();
            // The empty filter list reports every device; the callback does the filtering by
            // manufacturer id and address.
            bluetoothLeScanner.startScan(new ArrayList<>(), settings, scanCallback);
            // Set only after the start call, so a missing permission leaves the flag false and a
            // later startScan tries again.
            scanning = true;
        }

    }

    /**
     * Stop all scanning
     */

    private void stopScan(){
        // The flag prevents stopping a scan that was never started. stopScan is passed the same
        // scanCallback instance that startScan registered.
        if(scanning) {
            BluetoothLeScannerCompat bluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
            bluetoothLeScanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    /**
     * Handle BLE ad information
     */
    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void handleScanResult(ScanResult result) {
        // Starts as an empty array so a missing scan record leads into the index check below
        // instead of a null dereference.
        byte[] adData = new byte[0];
        if(result.getScanRecord() != null) {
            adData = result.getScanRecord().getBytes();
        }

        // When getScanRecord() is null, adData stays empty and reading index 35 throws; the caller's
        // catch drops that result. A message shorter than 36 bytes is dropped the same way.
        if (adData != null && adData[35] == 0x0A) {
            // This is Status broadcast message
            parseStatusData(adData);
        }

        // Each dynamic broadcast makes both views visible again before its records are parsed.
        if (adData != null && adData[35] == (byte)(0x99)) {
            // This is dynamic data ad message
            // If this is first dynamic data broadcast then show dynamic data layout
            findViewById(R.id.linear_dynamic_data).setVisibility(View.VISIBLE);
            findViewById(R.id.text_measurements).setVisibility(View.VISIBLE);
            parseDynamicData(adData);

        }

        // Update rssi field

        deviceInfo.setRssi(result.getRssi());
        // The RSSI is stored on deviceInfo first, so updateSelfTestItems can also show the latest
        // value.
        runOnUiThread(() -> showRssi(result));
    }

    /**
     * BLE scan result callback
     */
    private final ScanCallback scanCallback = new ScanCallback(){
        @RequiresApi(api = Build.VERSION_CODES.N)
        @SuppressLint("MissingPermission")
        @Override
        public void onBatchScanResults(@NonNull List<ScanResult> results){
            // Each result in the batch is handled on its own, so an exception from one result
            // skips only that one.
            for(ScanResult result:results){
                try{
                    int manufacturerId = 0;
                    // Only the first manufacturer id in the record is checked. A result is handled
                    // only when that id is 414 and its address equals deviceInfo's address; a null
                    // scan record throws here and is caught below.
                    if(result.getScanRecord().getManufacturerSpecificData() != null){
                        manufacturerId = result.getScanRecord().getManufacturerSpecificData().keyAt(0);
                    }
                    //Filter only message from desired device
                    if(manufacturerId == 414 && result.getDevice().getAddress().equals(deviceInfo.getAddress())) {
                        handleScanResult(result);

                    }
                }catch(Exception ignored){

                }
            }
        }

        // With a report delay set, results arrive through onBatchScanResults, so this stays empty.
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result){

        }

        // Scan failures are ignored, and the scanning flag keeps its value.
        @Override
        public void onScanFailed(int errorCode){

        }
    };


}
