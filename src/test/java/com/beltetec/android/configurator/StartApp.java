/*
 * Walks a user's path through the app and prints every screen instead of asserting: sign in, the
 * device list with two advertising devices, the details of one, each UART screen, then the
 * firmware list. Robolectric does not start activities, so follow builds the activity for each
 * started intent and runs it to visible, and show idles the main looper briefly before dumping
 * visible texts from the decor view down. The UART screens are run step by step so
 * UartScreens.playStartedService can supply the bound service between create and start.
 */
package com.beltetec.android.configurator;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetec.android.configurator.ui.DeviceActivity;
import com.beltetec.android.configurator.ui.FirmwareActivity;
import com.beltetec.android.configurator.ui.LoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.bledevice.Advertiser;
import stubs.bledevice.UartDevice;

/**
 * The start (an example, not a test; left out of the test run): launches the app from
 * LoginActivity on the stand-ins, does what a user would, follows each activity the app starts
 * as Android would and prints what each screen shows.
 */
public class StartApp extends ServerTestBase {

    @Test
    public void start() throws Exception {
        Advertiser ls = new Advertiser("LS-0001", "C0:00:00:00:00:01");
        Advertiser mg30 = new Advertiser("SK-MG30-0002", "C0:00:00:00:00:02");
        // Reports image "102" for the second device; its uid is its address C0:00:00:00:00:02 read
        // as one hex number, 0xC00000000002.
        server.report(0xC00000000002L, "102");
        // the user grants what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show(login);
        ((EditText) login.findViewById(R.id.email)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();

        DeviceActivity list = (DeviceActivity) follow(login);
        ((CheckBox) list.findViewById(R.id.checkBox)).setChecked(true);
        ls.advertise(Advertiser.status(60, 2, 2, 2, -70, 244, 91, 3, 0, 90));
        mg30.advertise(Advertiser.status(3600, 3, 2, 2, -81, 244, 91, 4, 0, 87));
        show(list);

        Activity details = follow(DeviceListTest.tap(list, mg30.address));
        mg30.advertise(Advertiser.status(3601, 3, 2, 2, -81, 244, 91, 4, 0, 87));
        mg30.advertise(new Advertiser.Dynamic().add(Advertiser.TEMPERATURE, 215).add(Advertiser.SELF_TEST, 0));
        // Done once the version field no longer shows "Unknown", that is, once the advertised data
        // has been processed.
        waitFor("the software version", () -> !DeviceDetailsTest.text(details, R.id.text_sw_version).equals("Unknown"));
        show(details);

        // Each of the details screen's buttons opens a screen over the UART service.
        UartDevice.attach(details, mg30.address);
        for (int button : new int[]{R.id.btn_command, R.id.btn_params, R.id.btn_status}) {
            details.findViewById(button).performClick();
            Intent intent = nextStarted(details);
            // create() only, so the service can be supplied before start; the chain on the next
            // lines then matches the rest of setup().
            ActivityController<Activity> screen = Robolectric.buildActivity(classOf(intent), intent).create();
            UartScreens.playStartedService();  // Android's part: the started service and its binder
            screen.start().postCreate(null).resume().visible();
            // Six seconds of looper time covers the screens' 5 s request delay.
            UartScreens.pass(6);
            show(screen.get());
            // Back, then a full teardown before the next button, so only one UART screen is alive
            // at a time.
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
            shadowOf(details.getApplication()).clearStartedServices();  // its bind is listed too
        }

        details.findViewById(R.id.btn_update).performClick();
        // The started intent is discarded; launchFirmwareActivity builds FirmwareActivity itself
        // so its list request can be held until the menu is drawn.
        nextStarted(details);
        FirmwareActivity firmware = launchFirmwareActivity();
        waitFor("the firmware list", () -> list(firmware).getAdapter().getItemCount() > 0);
        show(firmware);
    }

    /** Follows the next activity that `from` starts. */
    private static Activity follow(Activity from) throws Exception {
        return follow(nextStarted(from));
    }

    private static Activity follow(Intent intent) throws ClassNotFoundException {
        // setup() takes the activity from create to visible, and the intent is passed so its
        // extras reach the activity.
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) throws ClassNotFoundException {
        // The intents started here are explicit, so the component names the activity class to
        // load.
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Prints the texts of the screen's visible views, in layout order. */
    static void show(Activity activity) {
        // 20 ms of looper time lets posted UI updates land before the views are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText prints its hint in brackets, so blank fields still show up.
            if (text.length() == 0 && view instanceof EditText) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Indentation grows only where a group has several children, so chains of
                // single-child wrappers do not push text to the right.
                print(group.getChildAt(i), group.getChildCount() > 1 ? indent + "  " : indent);
            }
        }
    }
}
