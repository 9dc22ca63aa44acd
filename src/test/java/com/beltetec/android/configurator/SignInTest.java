/*
 * Drives LoginActivity against the VendorServer and checks both ways in: the email and password
 * form, and a token already stored in the "settings" preferences that the server must confirm. The
 * tests assert on what a user would see (field errors, the form's visibility, the started
 * DeviceActivity) and on the server's per-script request counts, which show whether a call went
 * out at all.
 */
package com.beltetec.android.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetec.android.configurator.ui.DeviceActivity;
import com.beltetec.android.configurator.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Sign in with the form or a stored token. */
public class SignInTest extends ServerTestBase {

    @Test
    public void goodAccountOpensDeviceListAndKeepsToken() throws Exception {
        LoginActivity login = submit(USER, PASSWORD);
        Intent next = nextStarted(login);
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        // Read from the same preferences key the app stores it under; the token must be one the
        // server issued and must equal DataHandler's copy.
        String token = login.getSharedPreferences("settings", 0).getString("authtoken", "");
        assertTrue(server.issued(token));
        assertEquals(token, dataHandler().getAuthToken());
    }

    @Test
    public void wrongPasswordMarksPasswordAndOpensNothing() throws Exception {
        LoginActivity login = submit(USER, "wrong-password");
        EditText password = login.findViewById(R.id.password);
        // The error appearing shows that the failed reply has been handled.
        waitFor("the password error", () -> password.getError() != null);

        // Exactly one login call, so the refusal came from the server, not from a check before the
        // call.
        assertEquals(1, server.requests("login.php"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", login.getSharedPreferences("settings", 0).getString("authtoken", ""));
    }

    @Test
    public void formChecksRefuseBeforeAnyCall() throws Exception {
        LoginActivity login = submit("service.vendor.example", "ab");
        // Success here is that nothing happens, so there is no event to wait for; the sleep and
        // the idle let any request or callback finish before the asserts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.error_invalid_email),
                ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password),
                ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        // without a network the form says so and sends nothing
        ConnectivityManager connectivity = login.getSystemService(ConnectivityManager.class);
        // A null active network fails the app's connectivity check; the fields now hold valid
        // values, so only that check can refuse.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) login.findViewById(R.id.email)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.dialog_no_network),
                ((TextView) login.findViewById(R.id.textViewLoginError)).getText().toString());
        // Zero covers the whole test: neither the invalid input nor the offline click reached
        // login.php.
        assertEquals(0, server.requests("login.php"));
    }

    @Test
    public void storedTokenIsCheckedAndSkipsTheForm() throws Exception {
        // signIn yields a token the server really issued and adds the one login.php call asserted
        // at the end.
        String token = signIn();
        // a token the server does not know brings the form back
        LoginActivity stale = launchWithStoredToken("0123456789abcdef");
        waitFor("the form back", () -> stale.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(stale).getNextStartedActivity());
        // a check that cannot reach the server does not pass the token either
        networkDown();
        LoginActivity offline = launchWithStoredToken(token);
        waitFor("the form back", () -> offline.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(offline).getNextStartedActivity());
        // Restored explicitly because the last launch in this test needs the server.
        networkUp();

        LoginActivity login = launchWithStoredToken(token);
        // With a stored token the form is already hidden right after setup, before the check
        // answers.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_form).getVisibility());
        Intent next = nextStarted(login);
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        // Two authentication.php calls, for the stale token and the valid one; the offline check
        // never reached the server, and the form was not used again, so login.php stays at one.
        assertEquals(2, server.requests("authentication.php"));
        assertEquals(1, server.requests("login.php"));
    }

    private LoginActivity launchWithStoredToken(String token) {
        // commit() writes synchronously, so the token is in place before the activity's setup
        // runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("authtoken", token).commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }
}
