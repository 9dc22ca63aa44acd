/*
 * Reports with a single flag whether a version update succeeded.
 */
package callbacks;

/**
 * Receives the result of SetFirmwareInformationTask.
 */
public interface InfoUpdateListener {

    void onFirmwareVersionUpdated(boolean success);
}
