/*
 * Checks the firmware list screen against the stub server. It covers the images the screen lists
 * and how the menu's stage filters and current-image filter hide and show them. It also checks the
 * error text shown for a refused token, a server error object or no network. currentIds runs
 * GetDataTask directly, after an image has been reported, to read which cached images are marked
 * current for a given device uid.
 */
package com.beltetec.android.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.beltetec.android.configurator.data.FirmwareInfo;
import com.beltetec.android.configurator.serverComms.GetDataTask;
import com.beltetec.android.configurator.ui.FirmwareActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import callbacks.FirmwareCheckListener;

/** The firmware list from the server and its filters; the report that marks an image current. */
public class FirmwareListTest extends ServerTestBase {

    @Test
    public void listShowsServerImagesAndMenuFiltersThem() throws Exception {
        signIn();
        // Marks 102 as this device's current image before the list is fetched.
        report(UID, "102");
        FirmwareActivity activity = openFirmwareList();
        assertEquals(List.of("101", "102", "103", "104"), shownIds(activity));
        View row = row(activity, "103");
        assertEquals("SK firmware 1.2.0 RC1", ((TextView) row.findViewById(R.id.firmware_name)).getText().toString());
        assertEquals("2024-04-10", ((TextView) row.findViewById(R.id.firmware_time)).getText().toString());

        // the current image is shown under "current" only, every other under its stage
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
        // Each menu item toggles one group off or on. Traced: current off hides 102; release off
        // then hides 101; rc off hides 103; test off hides 104, which leaves none. Turning current
        // back on shows only 102, which appears under current only, and turning release back on
        // adds 101.
        activity.onOptionsItemSelected(menu.findItem(R.id.fw_current));
        assertEquals(List.of("101", "103", "104"), shownIds(activity));
        activity.onOptionsItemSelected(menu.findItem(R.id.fw_release));
        assertEquals(List.of("103", "104"), shownIds(activity));
        activity.onOptionsItemSelected(menu.findItem(R.id.fw_rc));
        assertEquals(List.of("104"), shownIds(activity));
        activity.onOptionsItemSelected(menu.findItem(R.id.fw_test));
        assertEquals(List.of(), shownIds(activity));
        // An empty list replaces the rows with the no-updates text.
        assertEquals(activity.getString(R.string.no_updates_text), statusText(activity));
        activity.onOptionsItemSelected(menu.findItem(R.id.fw_current));
        assertEquals(List.of("102"), shownIds(activity));
        activity.onOptionsItemSelected(menu.findItem(R.id.fw_release));
        assertEquals(List.of("101", "102"), shownIds(activity));
    }

    @Test
    public void refusedTokenNetworkErrorOrAnErrorObjectShowsErrorText() throws Exception {
        dataHandler().setAuthToken("0123456789abcdef");
        showsErrorText();
        // The refused token still costs one request to the server.
        assertEquals(1, server.requests("list_images.php"));

        signIn();
        // The next answer is a JSON error object instead of a list.
        server.answerNext("list_images.php", "{\"error\":\"unknown device\"}");
        showsErrorText();
        assertEquals(2, server.requests("list_images.php"));

        networkDown();
        showsErrorText();
        // With the network down no request reaches the server, so the count stays at 2.
        assertEquals(2, server.requests("list_images.php"));
    }

    private static void showsErrorText() throws Exception {
        FirmwareActivity activity = launchFirmwareActivity();
        String error = activity.getString(R.string.fw_error_text);
        waitFor("the error text", () -> error.equals(statusText(activity)));
    }

    @Test
    public void reportedImageIsListedAsCurrentForThatDevice() throws Exception {
        signIn();
        report(UID, "103");
        // The server records the reported image per device uid.
        assertEquals("103", server.reported(UID));

        assertEquals(List.of("103"), currentIds(UID));
        // The next uid has nothing reported, so no image is current for it.
        assertEquals(List.of(), currentIds(UID + 1));
    }

    private List<String> currentIds(long uid) throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        new GetDataTask(dataHandler(), uid, new FirmwareCheckListener() {
            @Override
            public void onFirmwareCheckResult(Boolean success) {
                result.set(success);
            }

            @Override
            public void onServerError(int messageType) {
                result.set(false);
            }
        }).execute();
        waitFor("the firmware list", () -> result.get() != null);
        assertTrue(result.get());
        // The cache holds all four images whichever device is asked about; only the current flag
        // varies.
        assertEquals(4, dataHandler().getFirmwareCache().size());
        List<String> ids = new ArrayList<>();
        for (FirmwareInfo info : dataHandler().getFirmwareCache()) {
            if (info.current) {
                ids.add(info.id);
            }
        }
        return ids;
    }
}
