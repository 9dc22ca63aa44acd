/*
 * Drives a command screen for one Bluetooth device over a UART service. It starts the service for
 * the first selected address, waits for a connection, then sends a status request frame after a
 * delay. Incoming lines go to the static handleResponseLine, which collects name and description
 * pairs until an "EOT" line and then fills the list the RecyclerView shows. Tapping a row asks for
 * confirmation, sends that row's position as a command byte, and blocks further commands until
 * showResponseDialog reports the result. Much state is static and reached through the instance set
 * in onCreate, so the static entry points work only after onCreate has run.
 */
package com.beltetec.android.configurator.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.android.configurator.CommandDialog;
import com.beltetec.android.configurator.CommandItem;
import com.beltetec.android.configurator.CommandListAdapter;
import com.beltetec.android.configurator.ParamAlertDialog;
import com.beltetec.android.configurator.R;
import com.beltetec.android.configurator.profile.BleProfileService;
import com.beltetec.android.configurator.profile.BleProfileServiceReadyActivity;
import com.beltetec.android.configurator.uart.LogListener;
import com.beltetec.android.configurator.uart.UARTService;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

public class CommandActivity extends BleProfileServiceReadyActivity<UARTService.UartServiceBinder>
		implements LogListener {

	/**
	 * Lookup table indexed by a nibble value from 0 to 15.
	 */
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * True from onCreate until the first onDeviceConnected, so later connect events don't repeat
	 * the toast, the title change or the status request.
	 */
	private boolean connecting;
	private BluetoothDevice device;
	private TextView loadingText;
    private LinearLayout contentLayout;
	private Toolbar toolbar;
	/**
	 * Holds the 10-second connect watchdog and the 5-second status request; clearing it in
	 * onBackPressed, onDestroy and abortIfNotConnected keeps those from running after the screen
	 * is left.
	 */
	private Handler handler = new Handler();

	public static boolean isActive;


	private static CommandListAdapter commandAdapter;
	private static CommandActivity instance;

	private static ArrayList<CommandItem> commands;
    /**
     * Parsed lines are buffered here until "EOT"; onCreate creates the list, so it must run before
     * any response line arrives.
     */
    public static ArrayList<CommandResponse> responses;
    public static int selectedCommand;
    public static String selectedCommandName;
    private static boolean responsesComplete;
    /**
     * Set by sendCommand and cleared by showResponseDialog; while it is set, onCommandSelected
     * shows an error instead of the confirmation dialog.
     */
    private static boolean commandPending;

    private UARTService.UartServiceBinder binder;

	// Bytes as upper-case hex
	private static String toHex(byte[] bytes) {
		// Each byte becomes two characters, high nibble first: 0x9E masks to 158, 158 >>> 4 is 9
		// and 158 & 0x0F is 14, giving "9E".
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; ++i) {
			// Masking with 0xFF turns a negative byte into 0–255, so the shift yields 0–15.
			int b = bytes[i] & 0xFF;
			chars[i * 2] = HEX_DIGITS[b >>> 4];
			chars[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
		}
		return new String(chars);
	}

	@SuppressLint("MissingPermission")
	private void startUartService() {
		// Only the first selected address is used, and the list must not be empty.
		final String stringAddress = DeviceActivity.selectedAddresses.get(0);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(stringAddress);
		Intent intent = new Intent(this, getServiceClass());
		intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, device.getAddress());
		intent.putExtra(BleProfileService.EXTRA_DEVICE_NAME, device.getName());
		startService(intent);
	}

	private void abortIfNotConnected() {
		if (!isDeviceConnected()) {
			// Clears any callback still queued, such as the delayed status request.
			handler.removeCallbacksAndMessages(null);
			if (binder != null) binder.disconnect();
			binder = null;
			showToast("Unable to connect to device");
			finish();
		}
	}

	/**
	 * CRC-16 with polynomial 0x1021 and start value 0xFFFF over buffer[0..length-1], taking each
	 * byte's most significant bit first, with no final XOR.
	 */
	public static int crc16(final byte[] buffer, final int length) {
		int crc = 0xFFFF;

		for (int j = 0; j < length; j++) {
			for (int i = 0; i < 8; i++) {
				// Each step compares the next data bit with bit 15 of the running value; if they
				// differ, the shifted value is XORed with the polynomial.
				boolean bit = ((buffer[j] >> (7 - i) & 1) == 1);
				boolean c15 = ((crc >> 15 & 1) == 1);
				// The shift lets bits above 15 pile up, but only bit 15 is ever read, and the mask
				// at the end keeps the low 16 bits.
				crc <<= 1;

				if (c15 ^ bit) crc ^= 0x1021;
			}
		}
		crc &= 0xffff;
		return crc;
	}

	/**
	 * length counts the command byte plus the payload bytes, so payload must hold at least length
	 * - 1 bytes. The frame is two fixed header bytes, length in big-endian order, the command, the
	 * payload, then a big-endian CRC of everything before it.
	 */
	public static String buildFrame(final int length, final byte cmd, final byte[] payload) {
		// Six bytes beyond length: two for the header, two for length and two for the CRC, since
		// the command byte is already counted in length.
		byte[] frame = new byte[6 + length];

		frame[0] = 0x01;
		frame[1] = (byte) 0x9E;
		frame[2] = (byte) (length >> 8);
		frame[3] = (byte) (length & 0xFF);
		frame[4] = cmd;

		if (payload != null) {
			System.arraycopy(payload, 0, frame, 5, length - 1);
		}

		// The CRC covers header, length, command and payload, which is 4 + length bytes. For the
		// status request length is 2, so the frame is 8 bytes: 01 9E 00 02 05 AA, then the CRC at
		// indices 6 and 7.
		int crc = crc16(frame, 4 + length);

		frame[length + 4] = (byte) (crc >> 8);
		frame[length + 5] = (byte) (crc & 0xFF);

		return toHex(frame);
	}

	@Override
	public void onBackPressed() {
		// Drops the pending watchdog or status request before leaving.
		handler.removeCallbacksAndMessages(null);
		if (binder != null) binder.disconnect();
		finish();
	}

	@Override
	@SuppressLint("MissingPermission")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_param);

		toolbar = findViewById(R.id.toolbar_actionbar);
        contentLayout = findViewById(R.id.linearLayout4);
		loadingText = findViewById(R.id.text_loading);
		responses = new ArrayList<>();

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		Objects.requireNonNull(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// initCommandList must come first, because setupRecyclerView hands the commands list to
		// the adapter and addCommand later adds to that same list.
		initCommandList();
		setupRecyclerView();

		// Set before the service starts, so static callbacks such as handleResponseLine can reach
		// this activity's views.
		instance = this;
		isActive = true;

		connecting = true;
		startUartService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);

		isActive = false;
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	@Override
	public void log(final String message) {
		if (binder != null) binder.log(message);
	}

	@Override
	public void onDeviceConnecting(@NonNull BluetoothDevice device) {
		// Watchdog: if the device is still not connected 10 seconds after connecting begins, the
		// activity disconnects and closes.
		handler.postDelayed(this::abortIfNotConnected, 10000);
	}

	@SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
	@Override
	public void onDeviceConnected(@NonNull BluetoothDevice device) {
		if (connecting) {
			connecting = false;
			showToast(device.getAddress() + " connected!");
			// Removes the watchdog queued by onDeviceConnecting.
			handler.removeCallbacksAndMessages(null);

			toolbar.setTitle(device.getAddress());
			// The status request goes out 5 seconds after the first connection.
			handler.postDelayed(this::sendStatusRequest, 5000);
		}
	}

	@Override
	protected void setUpViews() {
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {

	}

	@Override
	protected void onServiceBound(UARTService.UartServiceBinder binder) {
		this.binder = binder;
	}

	@Override
	protected void onServiceUnbound() {
		binder = null;
	}

	public void initCommandList() {
		commands = new ArrayList<>();
	}

	public static CommandActivity getInstance() {
		return instance;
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
	protected int getHelpResId() {
		return 0;
	}

	@Override
	protected int getAboutTextId() {
		return 0;
	}

	public static class CommandResponse {
        public String name = null;
        public String payload = null;
    }

    /**
     * Each non-EOT line must contain at least two colons: text before the first is ignored, the
     * name lies between the first and second, and the rest is the payload. For example, "X:Reboot
     * device:Restarts the node" yields name "Reboot device" and payload "Restarts the node".
     */
    public static void handleResponseLine(String line) {
        if (line.contains("EOT")) {
            /* If EOT, end of response has been reached */
            for (int i = 0; i < responses.size(); i++) {
                // Buffered lines become list rows in arrival order, so the device's order sets
                // each row's position, which sendCommand later sends as the command byte.
                addCommand(responses.get(i).name, responses.get(i).payload);
            }

            instance.loadingText.setVisibility(View.INVISIBLE);
            instance.contentLayout.setVisibility(View.VISIBLE);
            responsesComplete = true;
            return;
        }

        int nameStart = line.indexOf(":") + 1;
        int nameEnd = line.indexOf(":", nameStart);
        int lineEnd = line.length();

        CommandResponse response = new CommandResponse();

        /* Extract command name into object */
        response.name = line.substring(nameStart, nameEnd);

        /* Extract payload */
        response.payload = line.substring(nameEnd + 1, lineEnd);
        responses.add(response);
    }

    public static void showResponseDialog(byte responseCode) {
        /* Dialog to display response message */
        ParamAlertDialog responseDialog = new ParamAlertDialog(getInstance());

        responseDialog.show();
        // Receiving a response lets the next command be sent.
        commandPending = false;

        TextView responseText = responseDialog.findViewById(R.id.param_alert_text);

        /* Apply appropriate response message */
        responseDialog.setOnDismissListener(dialogInterface -> onResponseDialogDismissed(responseDialog, dialogInterface));

        // Codes 0 to 7 each select a message; any other code leaves the text as the layout defines
        // it.
        if (responseCode == 0x00) {
            responseText.setText(R.string.command_resp_0);
        }
        if (responseCode == 0x01) {
            responseText.setText(R.string.command_resp_1);
        }
        if (responseCode == 0x02) {
            responseText.setText(R.string.command_resp_2);
        }
        if (responseCode == 0x03) {
            responseText.setText(R.string.command_resp_3);
        }
        if (responseCode == 0x04) {
            responseText.setText(R.string.command_resp_4);
        }
        if (responseCode == 0x05) {
            responseText.setText(R.string.command_resp_5);
        }
        if (responseCode == 0x06) {
            responseText.setText(R.string.command_resp_6);
        }
        if (responseCode == 0x07) {
            responseText.setText(R.string.command_resp_7);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public static void addCommand(String name, String description) {
        /* Add command to command list */
        commands.add(new CommandItem(name, description));
        commandAdapter.notifyDataSetChanged();
    }

    /**
     * For these four names, taken from selectedCommandName as set in sendCommand, dismissing ends
     * the session: the link is closed and the device list opens with CLEAR_TOP, which removes
     * activities above it. Any other command only closes the dialog.
     */
    private static void onResponseDialogDismissed(ParamAlertDialog responseDialog, DialogInterface dialogInterface) {
        /* Power down, reboot, factory reset or backup: return to device list */
        if (selectedCommandName.equals("Power down") || selectedCommandName.equals("Reboot device")
                || selectedCommandName.equals("Factory reset") || selectedCommandName.equals("Backup measurements")) {
            /* Dismiss response dialog */
            responseDialog.dismiss();

            /* Create intent back to device list, clear back flow */
            Intent mainIntent = new Intent(getInstance(), DeviceActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            /* End connection with node */
            getInstance().binder.disconnect();

            /* Open device list */
            getInstance().startActivity(mainIntent);
        } else {
            /* Dismiss response dialog */
            responseDialog.dismiss();
        }
    }

    /** Command dialog onCancel event  */
    private static void onCommandCancelled(CommandDialog commandDialog, View view) {
        commandDialog.dismiss();
    }

    /** Command dialog onSelect event */
    private void onCommandConfirmed(int position, CommandDialog commandDialog, View view) {
        /* Send selected command */
        sendCommand((byte) position);

        /* Dismiss command dialog */
        commandDialog.dismiss();
    }

    /**
     * Response handler for RecyclerView onClick event
     */
    private void onCommandSelected(int position) {
        /* Check if command can be sent */
        if (!commandPending) {
            /* Create alert dialog with YES/NO buttons */
            CommandDialog commandDialog = new CommandDialog(this);
            commandDialog.show();

            TextView dialogText = commandDialog.findViewById(R.id.text_cmddesc);
            // The row position indexes commands, and the same position becomes the command byte
            // when the user confirms.
            dialogText.setText(commands.get(position).getDescription());

            Button yesButton = commandDialog.findViewById(R.id.command_ok);
            yesButton.setOnClickListener((v) -> onCommandConfirmed(position, commandDialog, v));

            Button noButton = commandDialog.findViewById(R.id.command_cancel);
            noButton.setOnClickListener((v) -> onCommandCancelled(commandDialog, v));
        }
        else {
            /* Show error, previous command still pending */
            ParamAlertDialog responseDialog = new ParamAlertDialog(getInstance());
            responseDialog.show();

            TextView dialogText = responseDialog.findViewById(R.id.param_alert_text);
            TextView nameText = responseDialog.findViewById(R.id.text_name);

            nameText.setVisibility(View.INVISIBLE);
            dialogText.setText(R.string.text_cant_send);
        }
    }

    public void setupRecyclerView() {
        /* Set up RecyclerView layout */
        RecyclerView commandsListView = findViewById(R.id.param_list);
        commandsListView.setHasFixedSize(true);

        /* Use linear layout manager */
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        commandsListView.setLayoutManager(layoutManager);

        /* Specify new adapter for commands */
        commandAdapter = new CommandListAdapter(commands);
        commandsListView.setAdapter(commandAdapter);

        /* Set up onItemClick function for command selection */
        commandAdapter.setOnItemClickListener(this::onCommandSelected);
    }

    /** Send status request */
    public void sendStatusRequest() {
        /* Send status request command */
        byte[] payload = new byte[1];
        // Payload 0xAA with command 0x05 gives length 2 and the string "019E000205AA" followed by
        // four CRC hex digits.
        payload[0] = (byte)0xAA;
        String cmdString = buildFrame(payload.length + 1, (byte)0x05, payload);
        // log forwards the hex string to the bound service; with no binder, nothing is forwarded.
        log(cmdString);
    }

    public void sendCommand(byte cmdId) {
        /* Send payload with selected command */
        byte[] payload = new byte[1];
        payload[0] = cmdId;
        // Uses the same command 0x05 as the status request, with the row position as the single
        // payload byte, so position 3 gives "019E00020503" plus the CRC.
        String cmdString = buildFrame(payload.length + 1, (byte)0x05, payload);
        log(cmdString);

        /* Store selected command, block further commands */
        selectedCommand = cmdId;
        // Recorded so onResponseDialogDismissed can decide whether to leave the screen once the
        // reply arrives.
        selectedCommandName = commands.get(cmdId).getName();
        commandPending = true;
    }
}
