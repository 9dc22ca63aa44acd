package com.beltetec.android.configurator.uart;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Activities and/or Fragments that are to use {@link UARTManager} must implement this interface to receive data send by the manager.
 * The communication callbacks are handled by the super interface. Check {@link BleManagerCallbacks} JavaDocs for more information.
 */
public interface UARTManagerCallbacks extends BleManagerCallbacks {
	/**
	 * Called when a new message has been received.
	 *
	 * @param device The target device.
	 * @param text The new message string.
	 */
	void onMessageReceived(@NonNull final BluetoothDevice device, final String text);

	/**
	 * Called when a message was successfully sent to target device.
	 *
	 * @param device The target device.
	 * @param text The new message string.
	 */
	void onMessageSent(@NonNull final BluetoothDevice device, final String text);
}
