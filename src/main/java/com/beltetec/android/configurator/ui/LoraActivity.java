/*
 * Shows a newest-first list of LoRa receptions for the device picked on the device list, and
 * starts UARTService to connect to that device. Receptions reach the screen through the static
 * addResult, which writes into the list and adapter that onCreate creates, so addResult works only
 * after onCreate. The bound binder is kept so that going back can disconnect the device before the
 * screen finishes.
 */
package com.beltetec.android.configurator.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.android.configurator.LoraAdapter;
import com.beltetec.android.configurator.R;
import com.beltetec.android.configurator.ScanEntry;
import com.beltetec.android.configurator.profile.BleProfileService;
import com.beltetec.android.configurator.profile.BleProfileServiceReadyActivity;
import com.beltetec.android.configurator.uart.UARTService;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Lists the LoRa receptions that the selected device reports over UART.
 */
public class LoraActivity extends BleProfileServiceReadyActivity<UARTService.UartServiceBinder> {

    /**
     * These are static so that addResult can reach the running screen. Each onCreate replaces
     * both, and the adapter always wraps this same entries list.
     */
    private static LoraAdapter adapter;
    private static ArrayList<ScanEntry> entries;

    private UARTService.UartServiceBinder uartService;
    private LinearLayout contentLayout;
    private TextView loadingText;

    /**
     * Adds one reception at the top of the list; direct and repeated ones get their own colour.
     */
    public static void addResult(String rssi, String address, String source, String time) {
        // Only a source exactly equal to "Direct" (case-sensitive) gets green; any other string
        // gets amber, and a null source throws.
        int color = source.equals("Direct") ? Color.rgb(200, 230, 201) : Color.rgb(255, 236, 179);
        entries.add(0, new ScanEntry(rssi, address, source, time, color));
        // Inserting at index 0 and reporting only position 0 keeps the newest reception on top
        // without rebinding the other rows.
        adapter.notifyItemInserted(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("LoRa");
        // DeviceActivity must already have set selectedDevice; its name is read here and its
        // address in the service intent below.
        toolbar.setSubtitle(DeviceActivity.selectedDevice.getName());
        contentLayout = findViewById(R.id.linearLayout4);
        loadingText = findViewById(R.id.text_loading);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        entries = new ArrayList<>();
        adapter = new LoraAdapter(entries);
        RecyclerView recyclerView = findViewById(R.id.param_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The address and name extras tell the service which device to connect to; the connection
        // result comes back through onDeviceConnected.
        final Intent service = new Intent(this, getServiceClass());
        service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, DeviceActivity.selectedDevice.getAddress());
        service.putExtra(BleProfileService.EXTRA_DEVICE_NAME, DeviceActivity.selectedDevice.getName());
        startService(service);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onDeviceConnected(@NonNull android.bluetooth.BluetoothDevice device) {
        showToast(device.getAddress() + " connected!");
        // Swaps the loading text for the list once the link is up.
        loadingText.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // uartService is null while no binder is bound, so back then just finishes.
        if (uartService != null) {
            uartService.disconnect();
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no menu item falls through to the base class.
        return true;
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return UARTService.class;
    }

    @Override
    protected void onServiceBound(UARTService.UartServiceBinder binder) {
        uartService = binder;
    }

    @Override
    protected void onServiceUnbound() {
        // Cleared so that onBackPressed never calls a binder after unbinding.
        uartService = null;
    }
}
