/*
 * Checks the firmware download path against the stub server. Tapping an image in the firmware list
 * downloads its zip into firmware.zip, compares its SHA-1 with the listed checksum, stores the
 * image record and opens MultiDFUActivity. downloadError runs GetFirmwareZipTask directly to
 * observe the error codes it reports. The last test shows that a checksum mismatch leaves the file
 * in place but opens nothing and stores nothing.
 */
package com.beltetec.android.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import com.beltetec.android.configurator.data.FirmwareZip;
import com.beltetec.android.configurator.serverComms.GetFirmwareZipTask;
import com.beltetec.android.configurator.ui.FirmwareActivity;
import com.beltetec.android.configurator.ui.MultiDFUActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import callbacks.FirmwareDownloadListener;

/** A tapped image is downloaded, checked against the listed SHA-1, stored and handed to DFU. */
public class FirmwareDownloadTest extends ServerTestBase {

    /**
     * The path is relative to the test working directory; the stub server serves this file for
     * image 103.
     */
    private static final File RC_ZIP = new File("stubs/vendor-server/data/firmware/sk-fw-1.2.0-rc1.zip");

    @Test
    public void tappedImageIsSavedStoredAndOpensDfu() throws Exception {
        signIn();
        FirmwareActivity activity = openFirmwareList();
        row(activity, "103").performClick();

        assertEquals(MultiDFUActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        byte[] zip = Files.readAllBytes(RC_ZIP.toPath());
        // The saved file must match the served zip byte for byte.
        assertArrayEquals(zip, Files.readAllBytes(new File(activity.getFilesDir(), "firmware.zip").toPath()));
        List<FirmwareZip> stored = dataHandler().getFirmwareZips();
        assertEquals(1, stored.size());
        assertEquals("103", stored.get(0).id);
        assertEquals("SK firmware 1.2.0 RC1", stored.get(0).name);
        assertEquals("2024-04-10", stored.get(0).date);
        // The stored checksum is the lowercase hex SHA-1 of the downloaded bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)), stored.get(0).checksum);
    }

    /** Runs the download task for an image; returns the error it reports, or -1 for a file result. */
    private int downloadError(String imageId) throws InterruptedException {
        // Holds the reported outcome for waitFor to poll. -1 marks a file result, so it cannot be
        // mistaken for an error code such as 404 or 0.
        AtomicReference<Integer> error = new AtomicReference<>();
        new GetFirmwareZipTask(RuntimeEnvironment.getApplication(), dataHandler(), imageId, new FirmwareDownloadListener() {
            @Override
            public void onFileDownloaded(Boolean result) {
                error.set(-1);
            }

            @Override
            public void onDownloadError(int messageType) {
                error.set(messageType);
            }
        }).execute();
        waitFor("the download result", () -> error.get() != null);
        return error.get();
    }

    @Test
    public void refusedOrFailedDownloadIsReportedAsAnError() throws Exception {
        signIn();
        // An unknown image id gives the server's 404; with the network down, the task reports 0
        // instead.
        assertEquals(404, downloadError("999"));
        networkDown();
        assertEquals(0, downloadError("103"));
    }

    @Test
    public void checksumMismatchOpensNothingAndStoresNothing() throws Exception {
        signIn();
        // The listed checksum no longer matches the served zip, so the download must be rejected
        // after the file is written.
        server.listChecksum("103", "0123456789012345678901234567890123456789");
        FirmwareActivity activity = openFirmwareList();
        row(activity, "103").performClick();

        // the download task has run once the server saw it and no AsyncTask is busy
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waiting on the request count alone could pass before the task finishes, so no AsyncTask
        // may be active either.
        waitFor("the download", () -> server.requests("get_image.php") == 1 && tasks.getActiveCount() == 0);
        // The file is written before the check, so it exists even though the checksum failed.
        assertTrue(new File(activity.getFilesDir(), "firmware.zip").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, dataHandler().getFirmwareZips().size());
    }
}
