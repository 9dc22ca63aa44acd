/*
 * Reports a login attempt either as a token string or as an integer error type.
 */
package callbacks;

/**
 * Receives the result of UserLoginTask: a token, or an empty one when the server refused.
 */
public interface AuthResultListener {

    void onLoginCompleted(String authToken);

    void onLoginError(int messageType);
}
