/*
 * An Android screen that connects to one Bluetooth LE device over a UART service, asks it for its
 * status and lists the name, value and info parameters it reports. onCreate builds the views and
 * the static item list, stores itself as the static instance, and starts the service for the first
 * address in DeviceActivity.selectedAddresses. After the first connection, a request packet built
 * by buildPacket with a CRC-16 trailer is sent five seconds later through log, which forwards to
 * the bound binder. Reply lines passed to the static handleIncomingLine are queued until an "EOT"
 * line, then added to the adapter together. After a lost connection the link is checked again ten
 * seconds later, and the screen closes if the link is still down.
 */
package com.beltetec.android.configurator.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import com.beltetec.android.configurator.R;
import com.beltetec.android.configurator.ParamAlertDialog;
import com.beltetec.android.configurator.ParamItem2;
import com.beltetec.android.configurator.ParameterInfoAdapter;
import com.beltetec.android.configurator.profile.BleProfileService;
import com.beltetec.android.configurator.profile.BleProfileServiceReadyActivity;
import com.beltetec.android.configurator.uart.LogListener;
import com.beltetec.android.configurator.uart.UARTService;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

public class StatusActivity extends BleProfileServiceReadyActivity<UARTService.UartServiceBinder> implements LogListener {
    /**
     * Set in onServiceBound and cleared in onServiceUnbound; while null, log sends nothing.
     */
    private UARTService.UartServiceBinder uartService;
    private int selectedIndex;
    private LinearLayout contentLayout;
    private TextView loadingText;
    /**
     * Lets the static handleIncomingLine reach this screen's views; set in onCreate.
     */
    private static StatusActivity instance = null;
    /**
     * Shared with the static addParameter; onCreate replaces both this and items, so only the
     * newest screen's list is filled.
     */
    private static ParameterInfoAdapter paramAdapter;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static ArrayList<ParamItem2> items;
    private BluetoothDevice bluetoothDevice;
    /**
     * Parsed lines waiting for "EOT"; onCreate creates it before the service starts, so early
     * replies have somewhere to go.
     */
    public static ArrayList<ParamEntry> pendingEntries;
    /**
     * True from onCreate until the first onDeviceConnected, so later reconnect callbacks do not
     * queue another status request.
     */
    private boolean connecting;
    /**
     * Runs every delayed task; removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private Handler handler = new Handler();

    /**
     * Each byte becomes two uppercase digits, high nibble first: 0x9E gives v = 158, 158 >>> 4 = 9
     * and 158 & 0x0F = 14, so "9E".
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension, so (byte) 0x9E gives 158 rather than -98 and both
            // table indexes stay within 0..15.
            int v = bytes[j] & 0xFF;
            chars[j * 2] = HEX_DIGITS[v >>> 4];
            chars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    @SuppressLint("MissingPermission")
    private void startUartService() {
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceActivity.selectedAddresses.get(0));
        final Intent service = new Intent(this, getServiceClass());
        // The service learns which device to connect to only from these extras.
        service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, bluetoothDevice.getAddress());
        service.putExtra(BleProfileService.EXTRA_DEVICE_NAME, bluetoothDevice.getName());
        startService(service);
    }

    private void abortIfNotConnected() {
        if (!isDeviceConnected()) {
            // not connected
            handler.removeCallbacksAndMessages(null);
            if (uartService != null) uartService.disconnect();
            uartService = null;
            showToast("Unable to connect to device");
            finish();
        }
    }

    /**
     * Layout: 0x01, 0x9E, length as two big-endian bytes, type, length - 1 content bytes, then two
     * CRC bytes. length counts the type byte plus content, so content needs at least length - 1
     * bytes. Example: length 1 with null content gives 7 bytes, 14 hex chars.
     */
    public static String buildPacket(int length, byte type, byte[] content) {
        // 2 header bytes + 2 length bytes + 1 type byte + (length - 1) content bytes + 2 CRC bytes
        // = length + 6.
        byte[] packet = new byte[length + 6];

        packet[0] = (byte) 0x01;
        packet[1] = (byte) 0x9e;
        // The high byte comes first; the casts keep only 16 bits, so a length above 65535 is cut.
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        packet[4] = type;
        // With null content, any content bytes stay zero, because a new byte array starts
        // zero-filled.
        if (content != null) {
            System.arraycopy(content, 0, packet, 5, length - 1);
        }
        // The CRC covers the first length + 4 bytes, from the header through the content; for
        // length 1 it reads 5 bytes and is stored at indexes 5 and 6.
        int crc = computeCrc16(packet, length + 4);
        packet[length + 4] = (byte) (crc >> 8);
        packet[length + 5] = (byte) (crc);

        return toHex(packet);
    }
    private void requestStatus() {
        // Type 0x07 with no content; the hex text, not raw bytes, is what goes to the device.
        String packet = buildPacket(1,(byte)0x07, null);
        // log is the LogListener callback, which here sends to the device rather than writing a
        // log.
        log(packet);
    }

    /**
     * Lines are buffered until one containing "EOT" arrives, then shown all at once. Example:
     * "P:rate=10:Hz" gives name "rate", value "10", info "Hz". Lines missing ':' or '=', or
     * with no ':' before the '=', are dropped.
     */
    public static void handleIncomingLine(String incomingMessage) {
        int index1, index2, index3, length;
        // Checked before parsing, so an EOT line is never queued as an entry.
        if(incomingMessage.contains("EOT")) {
            for(int i = 0; i < pendingEntries.size(); i++) {
                addParameter(pendingEntries.get(i).name, pendingEntries.get(i).value, pendingEntries.get(i).info);
            }
            // This changes views and, through addParameter, notifies the adapter, so it must run
            // on the main thread.
            getInstance().loadingText.setVisibility(View.INVISIBLE);
            getInstance().contentLayout.setVisibility(View.VISIBLE);
        } else {
            index1 = incomingMessage.indexOf(":");
            index2 = incomingMessage.indexOf("=");
            // The search starts at the '=', so this finds the first ':' after it; for
            // "P:rate=10:Hz" the indexes are 1, 6 and 9, giving substrings (2,6), (7,9) and
            // (10,12).
            index3 = incomingMessage.indexOf(":", index2);
            length = incomingMessage.length();

            // Text before the first ':' is ignored, and a name cannot contain '=', because only
            // the first '=' counts.
            if(index1 != -1 && index2 != -1 && index3 != -1 && index1 < index2) {
                String name = incomingMessage.substring(index1+1, index2);
                String value = incomingMessage.substring(index2 + 1, index3);
                String info = incomingMessage.substring(index3 + 1, length);

                ParamEntry entry = new ParamEntry();
                entry.name = name; entry.value = value; entry.info = info;
                pendingEntries.add(entry);
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public static void addParameter(String name, String value, String info) {
        items.add(new ParamItem2(name, value, info));
        paramAdapter.notifyDataSetChanged();
    }

    /**
     * Works bit by bit, MSB first, with polynomial 0x1021, start value 0xFFFF and no final XOR,
     * which is CRC-16/CCITT-FALSE: "123456789" gives 0x29B1. It reads only the first length bytes.
     */
    public static int computeCrc16(byte[] buffer, int length) {
        int crc = 0xFFFF;
        int polynomial = 0x1021;
        for (int i = 0; i < length; i++)
            for (int j = 0; j < 8; j++)
            {
                boolean bit = ((buffer[i] >> (7 - j) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // Bits shifted above bit 15 never feed back, since only bit 15 is tested, and the
                // final mask drops them.
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        return crc &= 0xffff;
    }

    public static StatusActivity getInstance() {
        return instance;
    }

    private void showParamDialog(int pos) {
        // Kept in a field so the dialog texts are read from the row that was tapped.
        selectedIndex = pos;
        Dialog dialog = new ParamAlertDialog(getInstance());
        dialog.show();
        TextView textView = dialog.findViewById(R.id.param_alert_text);
        TextView nameView = dialog.findViewById(R.id.text_name);
        nameView.setText(items.get(getInstance().selectedIndex).getName());
        textView.setText(items.get(getInstance().selectedIndex).getText());
    }

    /**
     * Wraps the current static items list, so initItems must run first, as it does in onCreate.
     */
    public void setupParamList() {
        RecyclerView recyclerView = findViewById(R.id.param_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        paramAdapter = new ParameterInfoAdapter(items);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(paramAdapter);
        paramAdapter.setOnItemClickListener(pos -> showParamDialog(pos));
    }

    public void initItems() {
        // Replaces the static list, so rows from any earlier instance of this screen are dropped.
        items = new ArrayList<>();
    }

    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        if(connecting) {
            connecting = false;
            showToast(device.getAddress() + " connected!");
            // Clears any pending abort check from onConnectionLost before queueing the delayed
            // status request.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> requestStatus(), 5000);
        }
    }

    @Override
    public void onConnectionLost(@NonNull BluetoothDevice device) {
        // Each loss queues its own check; if the device has reconnected by then, the check does
        // nothing.
        handler.postDelayed(() -> abortIfNotConnected(), 10000);
    }

    @Override
    public void onBackPressed() {

        // Pending request and abort tasks are cancelled first, so neither runs while the screen is
        // finishing.
        handler.removeCallbacksAndMessages(null);
        if (uartService != null) uartService.disconnect();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param);

        final Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("Status");
        // The subtitle comes from DeviceActivity.selectedDevice, while the connection uses
        // selectedAddresses.
        toolbar.setSubtitle(DeviceActivity.selectedDevice.getName());
        contentLayout = findViewById(R.id.linearLayout4);
        loadingText = findViewById(R.id.text_loading);
        pendingEntries = new ArrayList<>();
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        initItems();
        setupParamList();
        // Set only after the views and list exist, and before connecting becomes true and the
        // service starts, so the first callbacks find both ready.
        instance = this;
        connecting = true;
        startUartService();
    }



    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Here the action for the back button is implemented.
            onBackPressed();
        }
        // Every menu selection is reported as handled, not only the home button.
        return true;
    }

    @Override
    protected int getLogoResId() {
        return 0;
    }

    @Override
    protected int getHelpResId() {
        return 0;
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return UARTService.class;
    }

    @Override
    protected UUID getFilterUUID() {
        return null;
    }

    @Override
    protected void onServiceBound(UARTService.UartServiceBinder binder) {
        uartService = binder;
    }

    @Override
    protected void onProfileReady(Bundle savedInstanceState) {

    }

    @Override
    protected void onServiceUnbound() {
        uartService = null;
    }

    @Override
    protected void onServiceStopped() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a delayed request or abort check from firing after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void log(String message) {
        if(uartService != null) {
            // The message is dropped silently if no binder is bound yet.
            uartService.send(message);
        }
    }

    /**
     * One parsed reply line awaiting "EOT"; its fields stay null until handleIncomingLine fills
     * them.
     */
    public static class ParamEntry {
        public String name = null;
        public String value = null;
        public String info = null;
    }
}
