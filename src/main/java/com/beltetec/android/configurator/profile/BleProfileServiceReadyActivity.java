/*
 * Binding lasts from onStart to onStop, and while bound, this screen is the service manager's only
 * callback target. The flag 0 in bindService means binding does not create the service, so the
 * connection completes only once the service has been started elsewhere. onStop clears the
 * callbacks and reports onServiceUnbound itself, because a normal unbind never triggers
 * onServiceDisconnected. Hooks and manager events default to doing nothing; subclasses override
 * the ones they need.
 */
package com.beltetec.android.configurator.profile;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * A screen that works through a profile service. It binds to getServiceClass() while started,
 * hands the binder to onServiceBound, and receives the service manager's connection events (a
 * device still connecting when it binds as onDeviceConnecting); link loss arrives as
 * onConnectionLost and errors as onConnectionError.
 */
public abstract class BleProfileServiceReadyActivity<E extends BleProfileService.LocalBinder> extends AppCompatActivity
        implements BleManagerCallbacks {

    /**
     * Non-null only between onServiceConnected and the next onStop or onServiceDisconnected.
     */
    private E service;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast is unchecked: the bound service's getBinder must return the binder type E
            // this screen declares, or a mismatch fails later, where a subclass uses E's own
            // members.
            service = (E) binder;
            // Callbacks are set before onServiceBound, so events raised while the subclass sets up
            // already reach this screen.
            service.setCallbacks(BleProfileServiceReadyActivity.this);
            onServiceBound(service);
            // A connection the service began before this bind was reported to no one yet.
            final BluetoothDevice device = service.getBluetoothDevice();
            // A device that is already connected gets no replayed onDeviceConnected; that case is
            // left to isDeviceConnected().
            if (device != null && !service.isConnected()) {
                onDeviceConnecting(device);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Android calls this when the service's process dies, not on a normal unbind.
            service = null;
            onServiceUnbound();
        }
    };

    protected abstract Class<? extends BleProfileService> getServiceClass();

    protected abstract void onServiceBound(E binder);

    protected abstract void onServiceUnbound();

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, getServiceClass()), serviceConnection, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check keeps onServiceUnbound from running twice when the service has already
        // gone away.
        if (service != null) {
            service.setCallbacks(null);
            service = null;
            onServiceUnbound();
        }
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroyCleanup runs after the framework's own teardown.
        onDestroyCleanup();
    }

    protected boolean isDeviceConnected() {
        // False while unbound, even if the service still holds a connection.
        return service != null && service.isConnected();
    }

    protected void showToast(final String message) {
        // Posts to the UI thread, so manager callbacks on other threads may call it.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    // Hooks the screens override.

    protected void onInitialize(final Bundle savedInstanceState) {
    }

    protected void onProfileReady(final Bundle savedInstanceState) {
    }

    protected void setUpViews() {
    }

    protected void onServiceStopped() {
    }

    protected void onDestroyCleanup() {
    }

    protected void onLogMessage(final int priority, final String message) {
    }

    protected UUID getFilterUUID() {
        return null;
    }

    protected int getHelpResId() {
        return 0;
    }

    protected int getAboutTextId() {
        return 0;
    }

    protected int getLoggerTitleResId() {
        return 0;
    }

    protected int getLogoResId() {
        return 0;
    }

    public void onConnectionLost(@NonNull final BluetoothDevice device) {
    }

    public void onConnectionError(@NonNull final BluetoothDevice device, @NonNull final String message, final int errorCode) {
    }

    // The manager's events.

    @Override
    public void onDeviceConnecting(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onLinkLossOccurred(@NonNull final BluetoothDevice device) {
        // Link loss is passed on to onConnectionLost, so subclasses override that hook rather than
        // this event.
        onConnectionLost(device);
    }

    @Override
    public void onServicesDiscovered(@NonNull final BluetoothDevice device, final boolean optionalServicesFound) {
    }

    @Override
    public void onDeviceReady(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onBondingRequired(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onBonded(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onBondingFailed(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onError(@NonNull final BluetoothDevice device, @NonNull final String message, final int errorCode) {
        // Errors are passed on to onConnectionError with the same message and code.
        onConnectionError(device, message, errorCode);
    }

    @Override
    public void onDeviceNotSupported(@NonNull final BluetoothDevice device) {
    }
}
