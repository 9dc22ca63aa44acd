/*
 * Owns one ProfileBleManager, made in onCreate and closed in onDestroy, and connects it to
 * whichever device the latest start command names. Activities bind to reach the manager through
 * LocalBinder for connection state, disconnecting and event callbacks; binding alone never starts
 * a connection.
 */
package com.beltetec.android.configurator.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * A started service that keeps the connection of one profile. Each start command names the device
 * to connect to; a bound activity receives the manager's connection events.
 */
public abstract class BleProfileService extends Service {

    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME";

    private ProfileBleManager<?> bleManager;

    public class LocalBinder extends Binder {

        public final void disconnect() {
            bleManager.disconnect().enqueue();
        }

        public final boolean isConnected() {
            return bleManager.isConnected();
        }

        public final BluetoothDevice getBluetoothDevice() {
            return bleManager.getBluetoothDevice();
        }

        /**
         * Package-private, so only classes in this package register callbacks; null removes them,
         * as the activity does when it stops.
         */
        final void setCallbacks(final BleManagerCallbacks callbacks) {
            bleManager.setGattCallbacks(callbacks);
        }
    }

    protected abstract ProfileBleManager<?> initializeManager();

    protected abstract LocalBinder getBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        bleManager = initializeManager();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        // The intent must carry a valid address; getRemoteDevice throws IllegalArgumentException
        // otherwise, including when the extra is missing.
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (bleManager.isConnected()) {
            // The manager runs queued requests in order, so this disconnect completes before the
            // connect below starts.
            bleManager.disconnect().enqueue();
        }
        // With autoConnect, the connect waits for the device to come into range instead of failing
        // on a timeout.
        bleManager.connect(device).useAutoConnect(true).enqueue();
        // If the process is killed, Android restarts the service with this same intent, so the
        // last named device is connected again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return getBinder();
    }

    @Override
    public void onDestroy() {
        bleManager.close();
        super.onDestroy();
    }
}
