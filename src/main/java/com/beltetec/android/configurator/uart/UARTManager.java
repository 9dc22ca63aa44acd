/*
 * Manages a BLE link to a device with one service holding a writable TX characteristic and a
 * notifying RX characteristic. Service discovery caches both characteristics and picks the write
 * mode. initialize then registers the notification handler, queues an MTU request and enables
 * notifications. Each notification is checked as a framed packet (header, type byte, CRC-16
 * trailer) and dispatched by type to static methods of the UI activities. sendMessage writes text
 * only while discovery has left a TX characteristic in place, and disconnect clears it.
 */
package com.beltetec.android.configurator.uart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.beltetec.android.configurator.profile.ProfileBleManager;
import com.beltetec.android.configurator.ui.CommandActivity;
import com.beltetec.android.configurator.ui.LoraActivity;
import com.beltetec.android.configurator.ui.MultiDFUActivity;
import com.beltetec.android.configurator.ui.ParamActivity;
import com.beltetec.android.configurator.ui.StatusActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.log.LogContract;

public class UARTManager extends ProfileBleManager<UARTManagerCallbacks> {

    private static final byte TYPE_PARAM_STRING = 0x02;
    private static final byte TYPE_PARAM_BYTE = 0x04;
    private static final byte TYPE_COMMAND_OR_DFU = 0x06;
    private static final byte TYPE_STATUS = 0x07;
    private static final byte TYPE_COMMAND = 0x0B;
    private static final byte TYPE_LORA = 0x0C;

    private final static UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	private final static UUID TX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	private final static UUID RX_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Set during service discovery and reset to null on disconnect; a null txCharacteristic makes
     * sendMessage return without writing.
     */
    private BluetoothGattCharacteristic txCharacteristic, rxCharacteristic;
	/**
	 * Becomes false only when the TX characteristic lacks PROPERTY_WRITE; sendMessage then splits
	 * each write. It is reset to true on disconnect.
	 */
	private boolean writeWithResponse = true;
    /**
     * Renders each byte as two uppercase hex digits, high nibble first, e.g. {0x01, 0x9E} gives
     * "019E"; an empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }


	UARTManager(@NonNull final Context context) {
		super(context);
	}

	@NonNull
	@Override
	protected BleManager.BleManagerGattCallback getGattCallback() {
		return new GattCallback();
	}

	/**
	 * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
	 */
	private class GattCallback extends BleManager.BleManagerGattCallback {
        /**
         * Checks one notification as a frame and hands its payload to the UI by type; any failed
         * check logs an application message and drops the frame.
         */
        private void handleNotification(final BluetoothDevice device,
                                        final Data data) {
            // Frame layout: bytes 0-1 are the header 0x01 0x9E, byte 4 the type, the payload
            // starts at byte 5, and the last two bytes are the checksum; seven bytes is a frame
            // with an empty payload.
            byte[] receivedData = data.getValue();
            //header, type and checksum must be present
            if (receivedData == null || receivedData.length < 7) {
                UARTManager.this.log(LogContract.Log.Level.APPLICATION, "Invalid packet length");
                return;
            }
            //checksum
            int checksumCalculated = CommandActivity.crc16(receivedData, receivedData.length - 2);
            //header
            if (!(receivedData[0] == 0x01 && receivedData[1] == (byte) 0x9E)) {
                UARTManager.this.log(LogContract.Log.Level.APPLICATION, "Invalid Start ID");
                return;
            }
            //checksum
            if (!((byte) (checksumCalculated >> 8) == receivedData[receivedData.length - 2] && (byte) (checksumCalculated & 0xFF) == receivedData[receivedData.length - 1])) {
                UARTManager.this.log(LogContract.Log.Level.APPLICATION, "Checksums doesn't match");
                return;
            }

            // Type values without a case fall through the switch and are dropped with no log
            // entry.
            switch (receivedData[4]) {
                case TYPE_PARAM_STRING:
                    // The payload runs from byte 5 up to the checksum, so size minus 7 characters
                    // are kept; with single-byte characters a 12-byte frame yields a 5-character
                    // line.
                    ParamActivity.parseParamResponse(data.getStringValue(5).substring(0, data.size() - 7));
                    break;
                case TYPE_PARAM_BYTE:
                    if (receivedData.length < 8) {
                        UARTManager.this.log(LogContract.Log.Level.APPLICATION, "Invalid packet length");
                        return;
                    }
                    ParamActivity.showResultDialog(receivedData[5]);
                    break;
                case TYPE_COMMAND_OR_DFU:
                    if (receivedData.length < 8) {
                        UARTManager.this.log(LogContract.Log.Level.APPLICATION, "Invalid packet length");
                        return;
                    }
                    // Type 0x06 replies go to the command dialog while CommandActivity.isActive is
                    // set, and to the DFU flow otherwise.
                    if (CommandActivity.isActive) {
                        CommandActivity.showResponseDialog(receivedData[5]);
                    } else {
                        MultiDFUActivity.onDfuModeResult(receivedData[5]);
                    }
                    break;
                case TYPE_COMMAND:
                    CommandActivity.handleResponseLine(data.getStringValue(5).substring(0, data.size() - 7));
                    break;
                case TYPE_STATUS:
                    StatusActivity.handleIncomingLine(data.getStringValue(5).substring(0, data.size() - 7));
                    break;
                case TYPE_LORA:
                    // Byte 5 is the source, bytes 6-11 the address, byte 12 the RSSI, and the
                    // checksum follows, so 15 bytes is the minimum.
                    if (receivedData.length < 15) {
                        UARTManager.this.log(LogContract.Log.Level.APPLICATION, "Invalid packet length");
                        return;
                    }
                    String source = receivedData[5] == (byte)0 ? "Direct":"Repeater";
                    int rssi;
                    // The byte is sign-extended, so 0xB0 arrives as -80 and is kept; a positive
                    // byte has 256 subtracted.
                    rssi = receivedData[12];
                    if (rssi>0){
                        rssi -= 256;
                    }
                    String rssiText = String.valueOf(rssi);
                    Date currentTime = Calendar.getInstance().getTime();
                    String time = new SimpleDateFormat("HH:mm:ss").format(currentTime);
                    String address;
                    byte[] mac = new byte[]{
                            receivedData[6], receivedData[7], receivedData[8],
                            receivedData[9], receivedData[10], receivedData[11]
                    };
                    // A zero first address byte selects a decimal form built from bytes 7-11 as a
                    // 40-bit big-endian number, e.g. 00 00 00 01 02 gives 258. Otherwise all six
                    // bytes are shown as 12 hex digits.
                    if (receivedData[6] == (byte) 0){
                        long[] addressBytes = new long[5];
                        for (int i =0; i<5;i++){
                            addressBytes[i] = receivedData[7+i] & 0x00ff;
                        }
                        address = String.valueOf((addressBytes[0] << 32L) +
                                (addressBytes[1] << 24L) + (addressBytes[2] << 16L) + (addressBytes[3] << 8L) + (0x00ffL & addressBytes[4]));
                    }
                    else{
                        address = toHex(mac);
                    }
                    // Any 12-character result, hex or a 12-digit decimal, is grouped in fours,
                    // e.g. "ABCDEF012345" becomes "ABCD EF01 2345".
                    if (address.length()==12){
                        address = address.substring(0,4) + " " + address.substring(4,8) + " " + address.substring(8,12);
                    }
                    LoraActivity.addResult(rssiText, address, source, time);
                    break;
            }
        }

		// Clears the characteristics and write mode when the device disconnects
		@Override
		protected void onDeviceDisconnected() {
			txCharacteristic = null;
			rxCharacteristic = null;
			writeWithResponse = true;
		}

		// Looks up the UART service and checks that the TX characteristic can be written
		@Override
		public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
			final BluetoothGattService service = gatt.getService(SERVICE_UUID);
			if (service != null) {
				txCharacteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID);
				rxCharacteristic = service.getCharacteristic(RX_CHARACTERISTIC_UUID);
			}

			boolean writeRequest = false;
			boolean writeCommand = false;
			if (txCharacteristic != null) {
				final int txProperties = txCharacteristic.getProperties();
				// Either write property is accepted; only a characteristic with
				// write-without-response alone turns off writeWithResponse.
				writeRequest = (txProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
				writeCommand = (txProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;

				// Set the WRITE REQUEST type when the characteristic supports it.
				// Otherwise outgoing messages are split into smaller writes.
				if (writeRequest)
					txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				else
					writeWithResponse = false;
			}
            // Support needs both characteristics and a TX characteristic that is writable in at
            // least one mode.
            return txCharacteristic != null && rxCharacteristic != null && (writeRequest || writeCommand);
        }

		// Registers the RX handler, requests a larger MTU and enables RX updates
		@Override
		protected void initialize() {
			// The handler is attached before notifications are enabled, so a packet that arrives
			// right after enabling still has a handler.
			UARTManager.this.setNotificationCallback(rxCharacteristic).with((device, data) -> {
                handleNotification(device, data);
            });

            // The default ATT MTU of 23 leaves 20 bytes per notification, and handleNotification
            // treats each notification as one whole frame, so longer replies need the larger MTU.
            // It is queued ahead of enabling notifications.
            UARTManager.this.requestMtu(260).enqueue();
			UARTManager.this.enableNotifications(rxCharacteristic).enqueue();
		}
	}

	private void logSentMessage(@NonNull final BluetoothDevice device, @NonNull final Data data) {
		// Logs the written bytes, decoded as a string from offset 0 and wrapped in quotes.
		log(LogContract.Log.Level.APPLICATION, "\"" + data.getStringValue(0) + "\" sent");
	}

	public void sendMessage(final String message) {
		// Are we connected?
		if (txCharacteristic == null)
			return;

		// txCharacteristic is null before service discovery and after onDeviceDisconnected, so sending then does
		// nothing.
		// An outgoing command
		if (!TextUtils.isEmpty(message)) {
			// getBytes uses the platform default charset, which is UTF-8 on Android;
			// logSentMessage receives the written data once it is sent.
			final WriteRequest request = writeCharacteristic(txCharacteristic, message.getBytes())
					.with(this::logSentMessage);
			// Taken when the TX characteristic lacks write-with-response, as decided in isRequiredServiceSupported.
			if (!writeWithResponse)
				request.split();
            request.enqueue();
		}
	}
}
