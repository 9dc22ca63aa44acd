/*
 * Reports a download as a boxed Boolean result or, on failure, an integer error type.
 */
package callbacks;

/**
 * Receives the result of GetFirmwareZipTask.
 */
public interface FirmwareDownloadListener {

    void onFileDownloaded(Boolean result);

    void onDownloadError(int messageType);
}
