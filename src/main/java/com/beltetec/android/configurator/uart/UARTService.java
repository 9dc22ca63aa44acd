/*
 * Holds one UARTManager, built when the base service calls initializeManager, and gives activities
 * a single binder that forwards their text to that manager's sendMessage.
 */
package com.beltetec.android.configurator.uart;

import com.beltetec.android.configurator.profile.BleProfileService;
import com.beltetec.android.configurator.profile.ProfileBleManager;

/**
 * Keeps the UART connection of the screens; text handed to its binder is written to the device.
 */
public class UARTService extends BleProfileService {

    private UARTManager manager;
    private final UartServiceBinder binder = new UartServiceBinder();

    public class UartServiceBinder extends LocalBinder {

        /**
         * initializeManager must have run first, because manager stays null until then.
         */
        public void send(final String text) {
            manager.sendMessage(text);
        }

        public void log(final String text) {
            manager.sendMessage(text);
        }
    }

    @Override
    protected ProfileBleManager<?> initializeManager() {
        manager = new UARTManager(this);
        return manager;
    }

    @Override
    protected LocalBinder getBinder() {
        return binder;
    }
}
