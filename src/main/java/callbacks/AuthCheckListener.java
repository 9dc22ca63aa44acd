/*
 * Reports a token check either as a yes-or-no verdict or as an integer error type.
 */
package callbacks;

/**
 * Receives the result of CheckAuthTokenTask.
 */
public interface AuthCheckListener {

    void onAuthTokenCheckCompleted(boolean isValid);

    void onAuthTokenCheckError(int messageType);
}
