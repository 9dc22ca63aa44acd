/*
 * Sends every line the BLE library logs through this manager to one local log session of the UART
 * log provider. log opens that session lazily on its first call and then reuses it for as long as
 * the manager lives.
 */
package com.beltetec.android.configurator.profile;

import android.content.Context;

import androidx.annotation.NonNull;

import com.beltetec.android.configurator.uart.UARTLocalLogContentProvider;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.LocalLogSession;
import no.nordicsemi.android.log.Logger;

/**
 * The BleManager of a profile. Each line it logs is written to a session of the local log
 * provider, opened on the first line for the connected device.
 */
public abstract class ProfileBleManager<E extends BleManagerCallbacks> extends BleManager {

    private ILogSession logSession;

    public ProfileBleManager(@NonNull final Context context) {
        super(context);
    }

    @Override
    public void log(final int priority, @NonNull final String message) {
        if (logSession == null) {
            // The session is keyed by the device's address, or by "UART" when no device is set
            // yet. The session is never replaced, so lines about a later device still go under
            // this first key.
            final String key = getBluetoothDevice() != null ? getBluetoothDevice().getAddress() : "UART";
            logSession = LocalLogSession.newSession(getContext(), UARTLocalLogContentProvider.AUTHORITY_URI, key, "UART");
        }
        Logger.log(logSession, priority, message);
    }
}
