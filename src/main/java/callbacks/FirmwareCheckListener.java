/*
 * Reports a firmware check as a boxed Boolean or, on server failure, an integer type.
 */
package callbacks;

/**
 * Receives the result of GetDataTask.
 */
public interface FirmwareCheckListener {

    void onFirmwareCheckResult(Boolean success);

    void onServerError(int messageType);
}
