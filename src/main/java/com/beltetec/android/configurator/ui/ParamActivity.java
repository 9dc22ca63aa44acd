/*
 * Edits the parameters of one device over the UART service. onCreate starts the service for the
 * first selected address; a 10 s check closes the screen if the link never comes up, and 5 s after
 * connecting the list request packet (type 0x0A) is sent. Each reply line goes to the static
 * parseParamResponse, which collects entries in parsedParams until a line containing "EOT" copies
 * them into the shown list. Tapping a row opens an edit dialog: confirming updates the row at once
 * and sends "index=value" as packet type 0x03, and showResultDialog later shows the device's
 * verdict, restoring the old value on rejection. Packets are hex strings framed with a start byte,
 * sync word, length, type, data and a CRC-16.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import com.beltetec.android.configurator.R;
import com.beltetec.android.configurator.ParamAlertDialog;
import com.beltetec.android.configurator.ParameterAdapter;
import com.beltetec.android.configurator.profile.BleProfileService;
import com.beltetec.android.configurator.profile.BleProfileServiceReadyActivity;
import com.beltetec.android.configurator.ParamItem;
import com.beltetec.android.configurator.uart.LogListener;
import com.beltetec.android.configurator.uart.UARTService;
import com.beltetec.android.configurator.ParamChangeDialog;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

public class ParamActivity extends BleProfileServiceReadyActivity<UARTService.UartServiceBinder> implements
        LogListener {

    private Toolbar toolbar;
    private LinearLayout listContainer;
    private TextView loadingText;

    private BluetoothDevice targetDevice;

    private UARTService.UartServiceBinder uartService;

    /**
     * Carries the connection check and the delayed list request; cleared in onDestroy,
     * onBackPressed, checkConnectionTimeout and on first connection.
     */
    private Handler handler = new Handler();

    //Parameters
    private static ParameterAdapter adapter;
    /**
     * Rows shown in the list, static so the static addParam and showResultDialog reach them; each
     * row's position equals the device's parameter index.
     */
    private static ArrayList<ParamItem> params;
    /**
     * Row and value captured when the edit dialog opens, so showResultDialog can restore the old
     * value if the device rejects the change.
     */
    private int selectedIndex;
    private String selectedValue;

    //Param list parsing
    public static ArrayList<ParamEntry> parsedParams;

    /**
     * Lets the static parsing and dialog methods reach this activity's views and selection.
     */
    private static ParamActivity instance;

    /**
     * True only until the first onDeviceConnected, so a later reconnect does not request the list
     * again.
     */
    private boolean connecting;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * On the first connection only, it cancels the pending connection check and everything else
     * queued, then requests the list 5 s later.
     */
    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        if(connecting) {
            connecting = false;
            showToast(device.getAddress() + " connected!");
            handler.removeCallbacksAndMessages(null);
            toolbar.setSubtitle(device.getAddress());
            handler.postDelayed(this::requestParamList, 5000);
        }
    }

    /**
     * Cancels pending work and drops the link before closing, so no delayed request or timeout
     * runs afterward.
     */
    @Override
    public void onBackPressed() {
        handler.removeCallbacksAndMessages(null);
        if (uartService != null) uartService.disconnect();
        finish();
    }

    /**
     * params must exist before setupRecyclerView wraps it in the adapter, and instance and
     * connecting are set before connectToDevice starts the link.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param);
        toolbar = findViewById(R.id.toolbar_actionbar);
        listContainer = findViewById(R.id.linearLayout4);
        loadingText = findViewById(R.id.text_loading);
        parsedParams = new ArrayList<>();
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        initParamList();
        setupRecyclerView();

        instance = this;

        connecting = true;
        connectToDevice();
    }

    /**
     * Only the Up arrow is handled, acting like Back; true is returned for every item.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        return true;
    }

    @Override
    protected void onServiceBound(UARTService.UartServiceBinder binder) {
        uartService = binder;
    }

    @Override
    protected void onInitialize(Bundle bundle) {}

    @Override
    protected int getLoggerTitleResId() {
        return 0;
    }

    @Override
    protected int getHelpResId() {
        return 0;
    }
    /**
     * Arms a 10 s check each time a connection attempt starts; onDeviceConnected removes it.
     */
    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        handler.postDelayed(this::checkConnectionTimeout, 10000);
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

    @Override
    protected void onDestroyCleanup() {

    }

    /**
     * Sends when the service is bound; otherwise the packet is dropped.
     */
    @Override
    public void log(String data) {
        if (uartService != null){
            uartService.send(data);
        }
    }

    //---------------------------------------Connection functions-------------------------------------------------//
    @SuppressLint("MissingPermission")
    private void connectToDevice() {
        // Uses the first address chosen in DeviceActivity; starting UARTService with the address
        // extras begins the connection reported through onDeviceConnecting and onDeviceConnected.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        targetDevice = bluetoothAdapter.getRemoteDevice(DeviceActivity.selectedAddresses.get(0));
        final Intent service = new Intent(this, getServiceClass());
        service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, targetDevice.getAddress());
        service.putExtra(BleProfileService.EXTRA_DEVICE_NAME, targetDevice.getName());
        startService(service);
    }

    /**
     * If still unconnected when this runs, it stops pending work, drops the service link and
     * closes the screen.
     */
    private void checkConnectionTimeout() {
        if (!isDeviceConnected()) {
            handler.removeCallbacksAndMessages(null);
            if (uartService != null) uartService.disconnect();
            uartService = null;
            showToast("Unable to connect to device");
            finish();
        }
    }


    //-----------------------------------Packet building/parsing functions----------------------------------------//
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex characters per byte, high nibble first; masking with 0xFF turns
     * (byte)0x9E into 158, giving "9E" rather than a negative table index.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * length counts the type byte plus data, so data must hold length - 1 bytes. The total is 6 +
     * length: four header bytes, type and data, then two CRC bytes over everything before them.
     * For example, requestParamList passes length 1 and no data, giving 7 bytes: 01 9E 00 01 0A
     * and the CRC.
     */
    public static String buildPacket(int length, byte command, byte[] data) {
        /*
         * Packets formatted as follows:
         * Start byte: 0x01 (1 byte)
         * Sync word:  0x9E (1 byte)
         * Length:     Length of packet type and data fields (2 bytes)
         * PACKT_TYPE: Packet command (1 byte)
         * Data:       Data sent with packet (optional) (x bytes)
         * CRC:        CRC of start byte to end of data field (2 bytes)
         * Inputs: length (length of packet type and data fields)
         *         command (packet command)
         *         data (data field)
        */
        int offset = 0;
        byte[] txPacket = new byte[6 + length];
        txPacket[offset] = (byte) 0x01; //start byte
        offset++;
        txPacket[offset] = (byte) 0x9E; //sync word
        offset++;
        txPacket[offset] = (byte) (length >> 8); //length (2 bytes)
        offset++;
        txPacket[offset] = (byte) (length & 0x00FF);
        offset++;
        txPacket[offset] = command; //packet type (1 byte)
        offset += 1; //offset set to start of data
        // With null data nothing is copied, so any bytes between the type and the CRC stay zero.
        if (data != null) {
            System.arraycopy(data, 0, txPacket, offset, length - 1); //data
        }
        int crc = crc16(txPacket, 4+length); //CRC of start byte to end of data
        txPacket[4+length] = (byte) (crc >> 8); //CRC (2 bytes)
        txPacket[5+length] = (byte) (crc & 0x00FF);
        return bytesToHex(txPacket);
    }

    /**
     * Lines have the form "index:name=value unit:description"; e.g. "3:Interval=30 mins:Report
     * period" gives index 3, name "Interval", value 30, unit "mins" and description "Report
     * period" followed by "\r\nUnit: Minutes". Any line containing "EOT" ends the list and
     * publishes parsedParams.
     */
    public static void parseParamResponse(String param) {
        if(param.contains("EOT")) {
            for (int i = 0; i < parsedParams.size(); i++) {
                String displayUnit = parsedParams.get(i).unit;
                // Unit "NU" is shown blank.
                if(parsedParams.get(i).unit.equals("NU")) {
                    displayUnit = "";
                }
                addParam(parsedParams.get(i).index, parsedParams.get(i).name, parsedParams.get(i).value.toString(), displayUnit, parsedParams.get(i).description);
            }
            // Swaps the loading text for the finished list.
            instance.loadingText.setVisibility(View.INVISIBLE);
            instance.listContainer.setVisibility(View.VISIBLE);
        }
        else{
            int i1 = param.indexOf(":");
            int i2 = param.indexOf("=");
            int i3 = param.indexOf(" ", i2);
            int i4 = param.indexOf(":", i3);
            int len = param.length();
            // A line missing any delimiter is ignored; a non-numeric index or value makes
            // Integer.parseInt throw NumberFormatException.
            if(i1 != -1 && i2 != -1 && i3 != -1 && i4 != -1) {
                int index = Integer.parseInt(param.substring(0, i1));
                String name = param.substring(i1 + 1, i2);
                int value = Integer.parseInt(param.substring(i2 + 1, i3));
                String unit = param.substring(i3 + 1, i4);
                String description = param.substring(i4 + 1, len);
                // Known units add a readable unit line to the description; other units, and NU,
                // leave it unchanged.
                if(!unit.equals("NU")) {
                    switch (unit) {
                        case "hrs":
                            description = description + "\r\nUnit: Hours";
                            break;
                        case "mins":
                            description = description + "\r\nUnit: Minutes";
                            break;
                        case "secs":
                            description = description + "\r\nUnit: Seconds";
                            break;
                        case "ms":
                            description = description + "\r\nUnit: Milliseconds";
                            break;
                        default:
                    }
                }
                ParamEntry newParam = new ParamEntry();
                newParam.index = index;
                newParam.name = name;
                newParam.value = value;
                newParam.unit = unit;
                newParam.description = description;
                // Inserted at its own index, so each index must be no greater than the number of
                // entries already received (e.g. 0, 1, 2 in order), or add throws
                // IndexOutOfBoundsException.
                parsedParams.add(index, newParam);
            }
        }
    }

    /**
     * Result codes: 0 success, 1 reinit, 2 invalid, 3 read-only, 4 invalid value. For 2, 3 and 4
     * the row goes back to selectedValue, undoing the early update made by updateParamValue; any
     * other code shows the dialog with its layout text.
     */
    public static void showResultDialog(byte result) {
        Dialog dialog = new ParamAlertDialog(ParamActivity.getInstance());
        dialog.show();
        TextView textParamAlert = dialog.findViewById(R.id.param_alert_text);
        TextView textName = dialog.findViewById(R.id.text_name);
        textName.setText(params.get(ParamActivity.getInstance().selectedIndex).getName());
        if(result == 0) { //success
            textParamAlert.setText(R.string.param_alert_success);
        }
        if(result == 1) { //reinit
            textParamAlert.setText(R.string.reinit_text);
        }
        if(result == 2) { //invalid
            textParamAlert.setText(R.string.param_alert_invalid);
            params.get(ParamActivity.getInstance().selectedIndex).setValue(ParamActivity.getInstance().selectedValue);
            adapter.notifyItemChanged(ParamActivity.getInstance().selectedIndex);
        }
        if(result == 3) { //param read only
            textParamAlert.setText(R.string.alert_read_only);
            params.get(ParamActivity.getInstance().selectedIndex).setValue(ParamActivity.getInstance().selectedValue);
            adapter.notifyItemChanged(ParamActivity.getInstance().selectedIndex);
        }
        if(result == 4) { //param invalid value
            textParamAlert.setText(R.string.param_alert_value);
            params.get(ParamActivity.getInstance().selectedIndex).setValue(ParamActivity.getInstance().selectedValue);
            adapter.notifyItemChanged(ParamActivity.getInstance().selectedIndex);
        }
    }

    //------------------------------------------Parameter adapter functions----------------------------------------//
    @SuppressLint("NotifyDataSetChanged")
    public static void addParam(int id, String name, String value, String unit, String description) {
        // Inserts at the parameter's index, so the same ordering rule as in parseParamResponse
        // applies.
        params.add(id, new ParamItem(name, value, unit, description));
        adapter.notifyDataSetChanged();
    }

    /**
     * Must run before setupRecyclerView, which builds the adapter on this list.
     */
    public void initParamList() {
        params = new ArrayList<>();
    }

    public void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.param_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        adapter = new ParameterAdapter(params);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // A row tap opens showEditDialog with the tapped position.
        adapter.setOnItemClickListener(this::showEditDialog);
    }

    /**
     * The row changes before the device answers, and showResultDialog reverts it on rejection.
     * Example: index 4 and value "120" give "4=120", five characters, so length 6 and a 12-byte
     * packet sent as 24 hex characters.
     */
    public void updateParamValue(int index, String value) {
        params.get(index).setValue(value);
        adapter.notifyItemChanged(index);
        String data = index + "=" + value;
        log(buildPacket(data.length()+1, (byte) 0x03, data.getBytes()));
    }

    private void onValueConfirmed(final int index, final EditText editText, final ParamChangeDialog dialog, final View v) {
        updateParamValue(index, editText.getText().toString());
        dialog.dismiss();
    }

    private void showEditDialog(final int paramIndex) {
        // Recorded so a rejected change can be rolled back in showResultDialog.
        selectedIndex = paramIndex;
        selectedValue = params.get(paramIndex).getValue();

        final ParamChangeDialog dialog = new ParamChangeDialog(this);
        dialog.show();

        final TextView paramName = dialog.findViewById(R.id.text_param_name);
        paramName.setText(params.get(paramIndex).getName());

        final EditText editText =  dialog.findViewById(R.id.text_param_value);
        editText.setText(params.get(paramIndex).getValue());

        final TextView description = dialog.findViewById(R.id.text_description);
        description.setText(params.get(paramIndex).getDescription());

        final Button confirmButton = dialog.findViewById(R.id.button_valueChange);
        confirmButton.setOnClickListener(v -> {
            onValueConfirmed(paramIndex, editText, dialog, v);
        });
    }

    //---------------------------------------------Getters/other----------------------------------------------//
    public static ParamActivity getInstance() {
        return instance;
    }

    public void requestParamList() {
        // Packet type 0x0A with length 1, the type byte alone, and no data.
        log(buildPacket(1, (byte) 0x0A, null));
    }
    //-----------------------------------------------CRC function----------------------------------------------//
    public static int crc16(byte[] data, int len) {
        // Bitwise CRC-16 with polynomial 0x1021 and start value 0xFFFF, each byte taken most
        // significant bit first, with no final XOR (the CRC-16/CCITT-FALSE parameters).
        int x, byteValue, bitValue, feedback;
        int crc = 0xffff;

        for (x = 0; x < len; x++)
        {
            // Sign extension of a negative byte does not matter, because only bits 0 to 7 are read
            // below.
            byteValue = data[x];

            for (bitValue = 0; bitValue < 8; bitValue++)
            {
                feedback = (((byteValue >> (7 - bitValue)) & 1) == 1) ? 1 : 0;
                // The feedback is the data bit XOR the CRC's bit 15, the bit about to shift out.
                feedback ^= (((crc >> 15) & 1) == 1) ? 1 : 0;
                crc <<= 1;
                if (feedback != 0)
                {crc ^= 0x1021;}
            }
        }
        // The shifts let crc grow past 16 bits; the mask keeps the low 16, which the upper bits
        // never affect.
        return crc & 0xffff;
    }

    /**
     * Holds one parsed line; the boxed fields stay null until parseParamResponse fills them.
     */
    public static class ParamEntry {
        public Integer index = null;
        public String name = null;
        public Integer value = null;
        public String unit = null;
        public String description = null;
    }
}
