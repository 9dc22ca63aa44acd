/*
 * Shared setup for tests that drive the app's sign-in and firmware screens against a VendorServer
 * running in the test JVM. Each test gets a started, reset server and a cleared DataHandler
 * singleton, so preferences and database from one test do not reach the next. Subclasses call
 * submit or signIn to get a token, report to register images, and launchFirmwareActivity or
 * openFirmwareList to show the list, then read rows with list, shownIds, row and statusText.
 * waitFor is the common pump: it alternates idling the main looper with real sleeps, so background
 * AsyncTasks and their main-thread callbacks both make progress. networkDown is undone by
 * networkUp, which also runs after every test.
 */
package com.beltetec.android.configurator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.android.configurator.data.DataHandler;
import com.beltetec.android.configurator.serverComms.SetFirmwareInformationTask;
import com.beltetec.android.configurator.ui.DeviceActivity;
import com.beltetec.android.configurator.ui.FirmwareActivity;
import com.beltetec.android.configurator.ui.LoginActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.vendorserver.VendorServer;

/** Starts the vendor server stand-in and signs in through the app's own form. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    static final String USER = "service@vendor.example";
    static final String PASSWORD = "fw-update-1";
    static final String ADDRESS = "00:11:22:33:44:55";
    static final long UID = 0x001122334455L;  // the address as FirmwareActivity sends it

    /**
     * Set before every test; subclasses query it for issued tokens and for request counts per
     * script.
     */
    VendorServer server;

    @Before
    public void startServer() throws Exception {
        // reset() comes right after start, so each test begins from the server's reset state.
        server = VendorServer.start();
        server.reset();
        // DataHandler keeps its instance (with the last test's preferences and database) in a static
        Field instance = DataHandler.class.getDeclaredField("instance");
        // Setting the private static field to null through reflection means dataHandler() calls
        // getInstance with no cached instance left over.
        instance.setAccessible(true);
        instance.set(null, null);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // ANDROID_ID is written only when it is unset, so code that reads it gets a non-null value
        // and an existing value is kept.
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789ABCDEF");
        }
    }

    /** Takes the network down: the app's connections go through a proxy port where nothing listens. */
    static void networkDown() throws IOException {
        // Port 0 asks the OS for a free port; closing the socket at the end of the try leaves
        // nothing listening there, so proxied HTTPS connections are refused at once rather than
        // hanging.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Both properties are JVM-wide, so every later HTTPS connection that uses the default
        // proxy settings goes to the closed port until networkUp clears them.
        System.setProperty("https.proxyHost", "localhost");
    }

    /**
     * Runs after every test, so a test that fails between networkDown and its own networkUp still
     * leaves the next test a working network; calling it mid-test is also fine.
     */
    @After
    public void networkUp() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    DataHandler dataHandler() {
        return DataHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds; AsyncTasks run on real threads meanwhile. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time; at about 10 ms per round (5 ms of looper time plus a 5 ms
        // sleep), that is roughly a thousand polls before the assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling advances the paused main looper so posted callbacks such as onPostExecute
            // run; the sleep gives the real background threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    /**
     * setup() takes the activity to resumed before the fields are filled and the button clicked;
     * the reply comes later, so callers follow up with waitFor or nextStarted.
     */
    static LoginActivity submit(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** Waits for the next activity the app starts and takes it off the list. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued while polling; getNextStartedActivity then removes it, so
        // a second call waits for another start.
        waitFor("a started activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in through LoginActivity; returns the token the app keeps. */
    String signIn() throws InterruptedException {
        // The started intent is discarded: its appearance only signals that sign-in finished and
        // the token was stored.
        nextStarted(submit(USER, PASSWORD));
        return dataHandler().getAuthToken();
    }

    /** Reports an image for a device through SetFirmwareInformationTask, as the DFU screen does. */
    void report(long uid, String imageId) throws InterruptedException {
        // The callback's Boolean lands here; null means it has not run yet, so waitFor polls for
        // non-null and the assertion then requires true.
        AtomicReference<Boolean> done = new AtomicReference<>();
        new SetFirmwareInformationTask(dataHandler(), uid, imageId, done::set).execute();
        waitFor("the report", () -> done.get() != null);
        assertTrue(done.get());
    }

    /**
     * Opens FirmwareActivity for ADDRESS. Its list request is held until the screen has drawn its
     * menu, as on a device, where the first frame comes long before the server's answer.
     */
    static FirmwareActivity launchFirmwareActivity() throws InterruptedException {
        // Each call replaces the static selection with a new list that holds only ADDRESS.
        DeviceActivity.selectedAddresses = new ArrayList<>(List.of(ADDRESS));
        List<Runnable> held = new ArrayList<>();
        // While the override is in place, each AsyncTask execution is added to held instead of
        // running, so the list request started during setup waits.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        FirmwareActivity activity = Robolectric.buildActivity(FirmwareActivity.class).setup().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
        waitFor("the menu", () -> menu.findItem(R.id.fw_test) != null);
        // The default executor is restored before the held Runnables are released onto the real
        // thread pool, so their results post back to the main looper as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return activity;
    }

    static FirmwareActivity openFirmwareList() throws InterruptedException {
        FirmwareActivity activity = launchFirmwareActivity();
        // Finished once the adapter has at least one row; an empty list from the server would end
        // in the timeout.
        waitFor("the firmware list", () -> list(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.param_list);
        // A fixed 480x1600 measure and layout makes the RecyclerView create and bind child views;
        // only rows that fit are laid out, so shownIds and row see just those.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The ids of the rows the firmware list shows, sorted. */
    static List<String> shownIds(Activity activity) {
        RecyclerView list = list(activity);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ids.add(((TextView) list.getChildAt(i).findViewById(R.id.firmware_id)).getText().toString());
        }
        // Sorting removes the server's order from the result, so tests can compare it with a fixed
        // list.
        Collections.sort(ids);
        return ids;
    }

    static View row(Activity activity, String id) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares the CharSequence directly; if no laid-out child matches, the
            // loop ends in an AssertionError naming the id.
            if (id.contentEquals(((TextView) row.findViewById(R.id.firmware_id)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + id);
    }

    static String statusText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_loading)).getText().toString();
    }
}
