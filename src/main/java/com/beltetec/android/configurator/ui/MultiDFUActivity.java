/*
 * Updates firmware on the selected Bluetooth devices one at a time over Nordic DFU. For each
 * device it starts the UART service, sends a command frame 2 s after connecting, and when
 * onDfuModeResult is called with status 1 it scans for a device advertising the DFU name whose
 * address matches in all but the last character. It then hands that device to DfuService with the
 * firmware zip. The DFU progress listener updates the head row of the list; on completion a
 * SetFirmwareInformationTask reports the image, and its callback moves the row to the tail and
 * schedules the next device. Any failure marks the row FAIL and ends the run, and the upload
 * button's text (UPLOAD, CANCEL, CLOSE) doubles as the run state.
 */
package com.beltetec.android.configurator.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import callbacks.InfoUpdateListener;

import com.beltetec.android.configurator.R;
import com.beltetec.android.configurator.data.DataHandler;
import com.beltetec.android.configurator.dfu.DfuService;
import com.beltetec.android.configurator.DfuDeviceAdapter;
import com.beltetec.android.configurator.DfuDeviceItem;
import com.beltetec.android.configurator.profile.BleProfileService;
import com.beltetec.android.configurator.profile.BleProfileServiceReadyActivity;
import com.beltetec.android.configurator.serverComms.SetFirmwareInformationTask;
import com.beltetec.android.configurator.uart.LogListener;
import com.beltetec.android.configurator.uart.UARTService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONArray;

/**
 * Implements InfoUpdateListener to receive onFirmwareVersionUpdated from the firmware information
 * task, and LogListener so command frames and service messages pass through log and onLogMessage.
 */
public class MultiDFUActivity extends BleProfileServiceReadyActivity<UARTService.UartServiceBinder> implements
    InfoUpdateListener, LogListener {

    /**
     * Static so the static onDfuModeResult can show toasts and start the scan; set in onCreate and
     * also passed to SetFirmwareInformationTask as its listener.
     */
    private static MultiDFUActivity instance;
    /**
     * Device being updated, looked up from the head row's address in startNextDevice; its address
     * is the prefix the DFU scan matches and the address written into FAIL and Completed rows.
     */
    private static BluetoothDevice selectedDevice;
    /**
     * How long a DFU scan may run before stopScan treats the device as not found.
     */
    private static final long SCAN_TIMEOUT_MS = 10000;
    /**
     * Advertised name the scan filter requires, also given to the DFU initiator as the device
     * name.
     */
    private static final String DFU_DEVICE_NAME = "UCM3DFU";
    /**
     * Runs the scan timeout and the 2 s delays; onDestroyCleanup clears every pending callback on
     * it.
     */
    private final Handler handler = new Handler();
    private Uri zipUri;
    /**
     * True from startScan until stopScan; guards stopScan so a late batch result and the timeout
     * cannot both finish the same scan.
     */
    private boolean scanning;
    /**
     * Rows shown in the list; the device being worked on is always read and written at index 0,
     * and finished rows are removed and re-added at the tail.
     */
    private static ArrayList<DfuDeviceItem> dfuDevices;
    private static DfuDeviceAdapter deviceAdapter;
    /**
     * Bootloader-mode device matched by the scan; reset to null at each scan start, so still being
     * null when the scan stops means failure.
     */
    private BluetoothDevice foundDevice;
    private DataHandler dataStore;
    public static UARTService.UartServiceBinder uartService;
    /**
     * Numeric form of selectedDevice's address from addressToLong, sent with the firmware
     * information once DFU completes.
     */
    private static long deviceAddressValue;
    private static String firmwareId;
    /**
     * Set by the CANCEL press and checked only after the current device finishes, so an update in
     * progress runs to its end.
     */
    private boolean cancelRequested;
    /**
     * Kept as one object so removeCallbacks in stopScan matches the same instance posted in
     * startScan.
     */
    private final Runnable scanTimeout = this::onScanTimeout;

    public TextView zipNameView;
    public TextView versionView;
    public Button uploadButton;
    private DfuDeviceItem currentItem;

    /**
     * Drops the colons and parses the rest as base 16, e.g. "00:00:00:00:01:0A" becomes
     * "00000000010A", which is 266; a six-byte address fits in a long, and non-hex text makes
     * parseLong throw NumberFormatException.
     */
    private long addressToLong(String address) {
        String[] parts = address.split(":");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return Long.parseLong(builder.toString(), 16);
    }

    /**
     * The first row whose status is not "Completed" is the head, because completed rows are moved
     * to the tail. Starting UARTService with the address extras leads to onDeviceConnected. When
     * every row is Completed, the run ends with a disconnect and the button becomes CLOSE.
     */
    @SuppressLint("MissingPermission")
    private void startNextDevice() {
        for (DfuDeviceItem device: dfuDevices) {
            if(!device.getStatus().equals("Completed")) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                selectedDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
                deviceAddressValue = addressToLong(selectedDevice.getAddress());
                final Intent service = new Intent(this, getServiceClass());

                service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, selectedDevice.getAddress());
                service.putExtra(BleProfileService.EXTRA_DEVICE_NAME, selectedDevice.getName());

                startService(service);
                return;
            }
        }
        showToast("All devices updated");
        uartService.disconnect();
        uploadButton.setText("CLOSE");
    }

    /**
     * Called with the device's answer to the DFU-mode request; only status 1 advances the run, and
     * any other status leaves the row as it is with no scan started.
     */
    @SuppressLint({"NotifyDataSetChanged"})
    public static void onDfuModeResult(byte status) {
        if(status == 1) {
            Toast.makeText(instance, selectedDevice.getAddress() + " DFU mode set", Toast.LENGTH_SHORT).show();
            dfuDevices.get(0).setStatus("DFU");
            deviceAdapter.notifyDataSetChanged();
            // The DFU target is found again by scanning for the advertised DFU name.
            instance.startScan();
        }
    }

    /**
     * Runs SCAN_TIMEOUT_MS after each scan start, unless a match stopped the scan first (stopScan
     * removes it, so it cannot end a later device's scan).
     */
    private void onScanTimeout() {
        if (scanning) {
            stopScan();
        }
    }

    private void startDfu() {
        // Targets the address found by the scan, which can differ from selectedDevice's in its
        // last character.
        final DfuServiceInitiator starter = new DfuServiceInitiator(foundDevice.getAddress())
            .setDeviceName(DFU_DEVICE_NAME)
            .setKeepBond(false)
            .setForceDfu(false)
            .setPacketsReceiptNotificationsEnabled(false)
            .setPacketsReceiptNotificationsValue(12)
            .setPrepareDataObjectDelay(400L)
            .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // The firmware path is read from FirmwareActivity's file when DFU starts.
        final String path = FirmwareActivity.firmwareFile.getPath();
        starter.setZip(zipUri, path);

        // Progress then arrives through dfuProgressListener, registered in onCreate.
        starter.start(this, DfuService.class);
    }

    private void startScan() {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // The 1000 ms report delay makes the scanner deliver results in batches about once a
        // second to onBatchScanResults; onScanResult is left empty.
        ScanSettings settings = new ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(1000L)
            .setUseHardwareBatchingIfSupported(false)
            .build();
        List<ScanFilter> filters = new ArrayList<>();
        // Only devices advertising the DFU name are reported; the address check happens in the
        // callback.
        filters.add(new ScanFilter.Builder().setDeviceName(DFU_DEVICE_NAME).build());
        foundDevice = null;
        scanner.startScan(filters, settings, scanCallback);
        scanning = true;
        // If no match stops the scan within 10 s, onScanTimeout calls stopScan with foundDevice
        // still null.
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }

    /**
     * Ends a scan and decides the outcome: no match marks the head row FAIL, disconnects and ends
     * the run, while a match goes straight to startDfu. It does nothing when no scan is running.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void stopScan() {
        if (scanning) {
            handler.removeCallbacks(scanTimeout);
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            scanning = false;
            if(foundDevice == null) {
                showToast("Unable to set device DFU mode");
                dfuDevices.remove(0);
                deviceAdapter.notifyItemRemoved(0);
                addDevice(selectedDevice.getAddress(), "FAIL", 0, Color.RED);
                uartService.disconnect();
                uploadButton.setText("CLOSE");
            }
            else {
                startDfu();
            }
        }

    }

    /**
     * The row is marked Completed whether or not the server update succeeded; only the toast
     * differs. Unless cancel was pressed, the next device starts 2 s later.
     */
    @SuppressLint({"NotifyDataSetChanged", "SetTextI18n"})
    @Override
    public void onFirmwareVersionUpdated(final boolean success) {
        showToast(success ? "Firmware version updated to service" : "Unable to update firmware version to service");
        // Remove-then-add moves the finished row to the tail, so the next pending device becomes
        // index 0.
        dfuDevices.remove(0);
        deviceAdapter.notifyItemRemoved(0);
        addDevice(selectedDevice.getAddress(), "Completed", 100, Color.GREEN);
        if(cancelRequested) {
            uartService.disconnect();
            uploadButton.setText("CLOSE");
        }
        else {
            handler.postDelayed(this::startNextDevice, 2000);
        }
    }

    /**
     * Must run after deviceAdapter is assigned in onCreate, since it binds that adapter to the
     * list.
     */
    public void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.device_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(deviceAdapter);
    }

    /**
     * Appends a row at the tail and notifies only that position.
     */
    public void addDevice(final String address, final String state, final int progress, final int color) {
        DfuDeviceItem newDevice = new DfuDeviceItem(address, state, progress, color);
        dfuDevices.add(newDevice);
        deviceAdapter.notifyItemInserted(dfuDevices.size()-1);
    }

    /**
     * Sends the frame through log; with no bound service, log marks the head row FAIL instead.
     */
    public void requestVersion() {
        log(CommandActivity.buildFrame(2, (byte) 0x05, new byte[]{(byte)0xBB}));
    }

    /**
     * Called once the UART link is up; the head row shows Connected and the command frame goes out
     * 2 s later.
     */
    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        showToast(device.getAddress() + " connected!");
        dfuDevices.get(0).setStatus("Connected");
        deviceAdapter.notifyDataSetChanged();
        handler.postDelayed(this::requestVersion, 2000);
    }

    /**
     * Reads the chosen firmware and addresses from the FirmwareActivity and DeviceActivity
     * statics; each address starts as a black row with empty status and 0 progress.
     */
    @SuppressLint({"NewApi", "NotifyDataSetChanged"})
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_dfuactivity);

        zipNameView = findViewById(R.id.dfu_zip);
        versionView = findViewById(R.id.dfu_version);
        uploadButton = findViewById(R.id.button_upload);

        zipNameView.setText(FirmwareActivity.firmwareFile.getName());
        versionView.setText(FirmwareActivity.firmwareName);

        // A fresh list and adapter each time the screen opens, since both are static and would
        // otherwise keep rows from an earlier run.
        dfuDevices = new ArrayList<>();
        deviceAdapter = new DfuDeviceAdapter(dfuDevices);

        setupRecyclerView();

        for (String address : DeviceActivity.selectedAddresses) {
            addDevice(address, "", 0, Color.BLACK);
        }
        deviceAdapter.notifyDataSetChanged();

        instance = this;
        dataStore = DataHandler.getInstance(this);

        // Registered here and unregistered in onDestroyCleanup, so DFU events reach this screen
        // only while it exists.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);

        // Copied once, so onDfuCompleted reports the image chosen when this screen opened.
        firmwareId = FirmwareActivity.firmwareId;
    }

    /**
     * The button text acts as the run state: UPLOAD starts the first device, CANCEL only sets a
     * flag honoured after the current device completes, and any other text finishes the activity.
     */
    @SuppressLint("SetTextI18n")
    public void onUpdateClicked(View view) {
        if(uploadButton.getText().equals("UPLOAD")) {
            startNextDevice();
            uploadButton.setText("CANCEL");
        }
        else if(uploadButton.getText().equals("CANCEL")) {
            cancelRequested = true;
        }
        else {
            finish();
        }
    }

    /**
     * The static uartService is set and cleared by binding; log and the failure paths send through
     * it or disconnect it.
     */
    @Override
    protected void onServiceBound(UARTService.UartServiceBinder binder) {
        uartService = binder;
    }

    @Override
    protected void onInitialize(Bundle bundle) {
    }

    @Override
    protected int getLoggerTitleResId() {
        return 0;
    }

    @Override
    protected int getHelpResId() {
        return 0;
    }

    @Override
    protected UUID getFilterUUID() {
        return null;
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return UARTService.class;
    }

    @Override
    protected void onServiceUnbound() {
        uartService = null;
    }

    /**
     * Any connection or DFU error stops the whole run and marks the head device "FAIL".
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onConnectionError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
        showToast(message + " (" + errorCode + ")");
        dfuDevices.remove(0);
        deviceAdapter.notifyItemRemoved(0);
        addDevice(selectedDevice.getAddress(), "FAIL", 0, Color.RED);
        uartService.disconnect();
        uploadButton.setText("CLOSE");
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        showToast(device.getAddress() + " disconnected!");
    }

    /**
     * Clears pending delayed work (scan timeout, requestVersion, startNextDevice) so none runs
     * after destruction, and stops a scan still running.
     */
    @Override
    protected void onDestroyCleanup() {
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        handler.removeCallbacksAndMessages(null);
        if (scanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        }
    }

    /**
     * Frames go to the UART service; if it is not bound, the head row is marked FAIL and the
     * button becomes CLOSE, without a disconnect.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void log(String data) {
        if (uartService != null){
            uartService.send(data);
        }
        else {
            dfuDevices.remove(0);
            deviceAdapter.notifyItemRemoved(0);
            addDevice(selectedDevice.getAddress(), "FAIL", 0, Color.RED);
            uploadButton.setText("CLOSE");
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onBatchScanResults(final @NonNull List<ScanResult> results) {
            if(results.size() > 0) {
                for (int i = 0; i<results.size(); i++) {
                    // Compares the first 16 characters, i.e. all of a 17-character address except
                    // the last hex digit, so "C0:11:22:33:44:55" matches "C0:11:22:33:44:56". The
                    // first match stops the scan, and stopScan then starts DFU.
                    if(results.get(i).getDevice().getAddress()
                        .substring(0, 16).equals(selectedDevice.getAddress().substring(0, 16))) {
                        foundDevice = results.get(i).getDevice();
                        stopScan();
                        break;
                    }
                    // A non-matching entry clears foundDevice; the break after a match keeps a
                    // found device from being cleared.
                    foundDevice = null;
                }
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onScanResult(final int callbackType, final @NonNull ScanResult result) {
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    /**
     * Every callback updates row 0, the device being updated.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onDeviceConnecting(@NonNull String deviceAddress) {
            dfuDevices.get(0).setProgress(0);
            dfuDevices.get(0).setStatus("Connecting");
            deviceAdapter.notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onDeviceDisconnecting(@NonNull String deviceAddress) {
            dfuDevices.get(0).setProgress(100);
            dfuDevices.get(0).setStatus("Disconnecting");
            deviceAdapter.notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onDfuCompleted(@NonNull String deviceAddress) {
            dfuDevices.get(0).setProgress(100);
            dfuDevices.get(0).setStatus("Completed");
            deviceAdapter.notifyDataSetChanged();

            // Reports the address number and the firmware id copied in onCreate; the result
            // returns through instance to onFirmwareVersionUpdated.
            SetFirmwareInformationTask task = new SetFirmwareInformationTask(dataStore, deviceAddressValue, firmwareId, instance);
            task.execute(new JSONArray[0]);
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onProgressChanged(@NonNull String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            dfuDevices.get(0).setProgress(percent);
            deviceAdapter.notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onDfuProcessStarting(@NonNull String deviceAddress) {
            dfuDevices.get(0).setProgress(0);
            dfuDevices.get(0).setStatus("Uploading");
            deviceAdapter.notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onEnablingDfuMode(@NonNull String deviceAddress) {
            dfuDevices.get(0).setProgress(0);
            dfuDevices.get(0).setStatus("Switching to DFU");
            deviceAdapter.notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onFirmwareValidating(@NonNull String deviceAddress) {
            dfuDevices.get(0).setProgress(0);
            dfuDevices.get(0).setStatus("Validating");
            deviceAdapter.notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onError(@NonNull String deviceAddress, int error, int errorType, String message) {
            // DFU errors take the same failure path as connection errors, reported against
            // selectedDevice rather than the bootloader address.
            onConnectionError(selectedDevice, message, error);
        }
    };

    @SuppressLint({"NotifyDataSetChanged"})
    @Override
    public void onLogMessage(int priority, String message) {
        // Messages from the UART service are shown as toasts.
        showToast(message);
    }
}
