/*
 * Helpers for tests that open UART screens against a UartDevice. startUartScreen sets
 * DeviceActivity's static selection, clears earlier started-service intents, creates the activity,
 * and plays the service part before the rest of the lifecycle; openUartScreen also waits until the
 * device is ready. playStartedService keeps one UARTService per application in running, so later
 * screens in the same test reuse it and only get onStartCommand. waitFor and pass move the main
 * looper's clock, on which the screens' timers and the BLE queue run, and row and text read views
 * after a layout pass.
 */
package com.beltetec.android.configurator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.android.configurator.uart.UARTService;
import com.beltetec.android.configurator.ui.DeviceActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.bledevice.UartDevice;

/**
 * Opens a UART screen on a stand-in device and plays Android's part that Robolectric leaves out:
 * the started UARTService is created (or started again) and its binder handed to bindService.
 */
public final class UartScreens {

    /**
     * The service for the current test's application; each test gets a new Application, so the
     * identity check in playStartedService builds a fresh one.
     */
    private static UARTService running;

    private UartScreens() {
    }

    /**
     * Selects the device as DeviceActivity2's buttons do, opens the screen step by step with the
     * service part between create and start, and waits until the device's UART session is ready.
     */
    public static <T extends Activity> ActivityController<T> openUartScreen(Class<T> screen, UartDevice device) {
        ActivityController<T> controller = startUartScreen(screen, device);
        waitFor(device::isReady);
        return controller;
    }

    /** As openUartScreen, without waiting for the device (which may be out of range). */
    public static <T extends Activity> ActivityController<T> startUartScreen(Class<T> screen, UartDevice device) {
        DeviceActivity.selectedAddresses = new ArrayList<>(List.of(device.address()));
        // Only the address ties this record to the device; the other constructor values are fixed.
        DeviceActivity.selectedDevice = new Device("SK-MG30", "MG30", device.address(), -60, "", "OK", false, 0, 0, 0L);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();  // an earlier screen's bind intents
        ActivityController<T> controller = Robolectric.buildActivity(screen).create();
        playStartedService();
        return controller.start().postCreate(null).resume().visible();
    }

    /**
     * Android's part for the intent the screen last started: creates UARTService and runs its
     * start command (or, if one runs in this test already, runs onStartCommand again), then hands
     * its binder to the next bindService. Call it after each startService of a screen. A screen
     * that binds before it starts the service (MultiDFUActivity) calls it before its start too:
     * with no started intent yet, the service is only created.
     */
    public static UARTService playStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        // Removes the intent the screen started from the queue; it is null when none has been
        // started yet, as for a screen that binds first.
        Intent intent = shadowOf(app).getNextStartedService();
        // A service left over from an earlier test belongs to a different Application, so it is
        // rebuilt instead of reused.
        if (running == null || running.getApplication() != app) {
            ServiceController<UARTService> service = Robolectric.buildService(UARTService.class, intent).create();
            // With no intent only create runs; with one, startCommand(0, 0) delivers it as the
            // start command.
            running = (intent == null ? service : service.startCommand(0, 0)).get();
        } else if (intent != null) {
            // Same service, new intent: only onStartCommand runs again, so state from the earlier
            // screen is kept.
            running.onStartCommand(intent, 0, 0);
        }
        // Registers the binder so the next bindService for UARTService connects to it; onBind gets
        // the same intent, which may be null.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UARTService.class), running.onBind(intent));
        return running;
    }

    /** Runs the main looper in 10 ms steps (the BLE library's queue lives there) until true. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 1000 steps of 10 ms, that is 10 s of looper time rather than wall time; the
        // condition is then checked once more for the assertion.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("condition not met within 10 s", condition.getAsBoolean());
    }

    /** Lets the given time pass on the main looper (e.g. the screens' 5 s request delay). */
    public static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The row view at a list position, after a layout pass of the list. */
    public static View row(RecyclerView list, int position) {
        // The list is laid out 4000 px tall so that more positions get view holders; a position
        // outside the laid-out area has none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        // Looks the id up from the dialog's decor view, so views in the dialog's own layout are
        // found.
        return text(dialog.getWindow().getDecorView(), id);
    }
}
