/*
 * Signs the user in and then opens the device screen. onCreate first tries a token saved in the
 * "settings" preferences, hiding the form behind a progress view while CheckAuthTokenTask runs.
 * Otherwise the user fills in the form, and LoginClickListener calls attemptLogin, which validates
 * the input and starts UserLoginTask. A valid stored token, or a non-empty token returned by
 * login, is cached in DataHandler and opens DeviceActivity, while any failure brings the form
 * back. loginTask is set when a request starts and cleared in both login callbacks, which blocks
 * overlapping attempts.
 */
package com.beltetec.android.configurator.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltetec.android.configurator.R;
import com.beltetec.android.configurator.data.DataHandler;
import com.beltetec.android.configurator.serverComms.CheckAuthTokenTask;
import com.beltetec.android.configurator.serverComms.UserLoginTask;

import java.math.BigInteger;

import callbacks.AuthCheckListener;
import callbacks.AuthResultListener;

public class LoginActivity extends AppCompatActivity implements AuthResultListener, AuthCheckListener {	
	
	private final static String TAG = "LoginActivity";
	private DataHandler credentialStore;
	// UI references.
	private EditText emailField;
	private EditText passwordField;
	private View loginFormView;
	private View progressView;
	private UserLoginTask loginTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		credentialStore = DataHandler.getInstance(this);
		emailField = findViewById(R.id.email);
		passwordField = findViewById(R.id.password);
		loginFormView = findViewById(R.id.login_form);
		progressView = findViewById(R.id.login_progress);
		findViewById(R.id.sign_in_button).setOnClickListener(new LoginClickListener(this));

		// A stored token is checked first; the form comes back if the server refuses it.
		String token = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("authtoken", "");
		if (token.length() > 0) {
			showProgress(true);
			new CheckAuthTokenTask(token, this).execute((Void) null);
		}
	}
	
	/**
	 * Returns false when a request is already pending or no network is available. It returns true
	 * otherwise, even when validation fails and nothing is sent.
	 */
	final boolean attemptLogin() {
		Log.v(TAG, "attemptLogin()");
		
		if (loginTask != null) {
			return false;
		}
		
		// check network
		TextView netTv = findViewById(R.id.textViewLoginError);
		
		if (!isNetworkAvailable()) {
			netTv.setText(getString(R.string.dialog_no_network));
			netTv.setVisibility(View.VISIBLE);
			return false;
		}
		else {
			netTv.setText("");
			netTv.setVisibility(View.INVISIBLE);
		}
		
		// Reset errors.
		emailField.setError(null);
		passwordField.setError(null);

		// Store values at the time of the login attempt.
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();

		boolean cancel = false;
		View focusView = null;
		
		// Check for a valid password, if provided
		if (!TextUtils.isEmpty(password) && !isValidPassword(password)) {
			passwordField.setError(getString(R.string.error_invalid_password));
			focusView = passwordField;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			emailField.setError(getString(R.string.error_field_required));
			focusView = emailField;
			cancel = true;
		}
		else if (!isValidEmail(email)) {
			emailField.setError(getString(R.string.error_invalid_email));
			focusView = emailField;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			showProgress(true);
			// The credentials go into the shared DataHandler before the server has accepted them.
			credentialStore.setUserCredentials(email, password);
			
			// The ANDROID_ID is read as a hex number and longValue keeps its low 64 bits, so "ABC"
			// becomes 2748. A non-hex string makes the BigInteger constructor throw
			// NumberFormatException.
			String id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			id = id.toUpperCase();
			
			Log.v(TAG, "androidId: " + id);
			
			BigInteger aId = new BigInteger(id, 16);
			long idValue = aId.longValue();
			
			loginTask = new UserLoginTask(email, password, idValue, this);
			loginTask.execute((Void) null);
		}
		
		return true;
	}
	
	/**
	 * The device counts as online only when an active network reports itself connected; a missing
	 * ConnectivityManager counts as offline.
	 */
	private boolean isNetworkAvailable() {
		Log.v(TAG, "checkNetwork()");
  		ConnectivityManager connectivityManager 
          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
  		
  		NetworkInfo activeNetworkInfo = null;
  		
  		if (connectivityManager != null) {
  			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
  		}

  		if (activeNetworkInfo != null) {
  			Log.e(TAG, "DetailedState: " + activeNetworkInfo.getDetailedState().toString());
  		}
  		
  		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
  			return true;
  		}
  		else {
  			Log.e(TAG, "checkNetwork() no network");
  			return false;
  		}

	}
	
	// minimal check: only requires an '@'
	private boolean isValidEmail(String email) {
		return email.contains("@");
	}

	private boolean isValidPassword(String password) {
		return password.length() > 2;
	}
	
	private void openDeviceActivity() {

		Log.v(TAG, "openNextActivity()");
		
		Intent i = new Intent(this, DeviceActivity.class);
		// Clearing the task removes this screen from the back stack, so Back from the device
		// screen does not return to login.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		this.startActivity(i);
	}

	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
	}
	
	/**
	 * Visibility is switched at once and then the fades run. The end listeners set it again so the
	 * final state matches show once each fade ends.
	 */
	private void showProgress(final boolean show) {

		int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		
		loginFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		
		loginFormView.animate().setDuration(animTime).alpha(show ? 0f : 1f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						loginFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
					}
				});
		
		progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		
		progressView.animate().setDuration(animTime).alpha(show ? 1f : 0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
					}
				});

	}
	
	@Override
	public void onAuthTokenCheckCompleted(boolean isValid) {
		Log.v(TAG, "AuthTokenCheckCompleted()");
		
		if (isValid) {
			// token ok, open next activity
			SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
			// The token is read again from preferences because this callback receives only the
			// validity flag.
			String token = settings.getString("authtoken", "");
			
			// cache token
			credentialStore.setAuthToken(token);
			openDeviceActivity();
		}
		else {
			// auth token invalid
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(false);
				}
			});
		}
	}

	@Override
	public void onAuthTokenCheckError(int messageType) {
		Log.v(TAG, "AuthTokenCheckError()");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
			}
		});
	}

	@Override
	public void onLoginError(int messageType) {
		Log.v(TAG, "LoginError()");
		// Cleared first so the user can start another attempt once the form is back.
		loginTask = null;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
				// TODO: show some error dialog
			}
		});
	}

	@Override
	public void onLoginCompleted(String authToken) {
		Log.v(TAG, "LoginCompleted()");
		
		loginTask = null;
		
		// authentication error
		if (authToken == null) {
			onLoginError(0);
			return;
		}
		
		if (authToken.length() > 0) {
			// successful login, authToken not empty
			
			// store authToken to shared preferences
			SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Saved so the next onCreate can skip the form by checking this token.
			editor.putString("authtoken", authToken);
			editor.apply();

			// keep for later use
			credentialStore.setAuthToken(authToken);
			
			openDeviceActivity();
		} else {
			// unsuccessful login, authToken is empty
			
			// hide progress view, show login form
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(false);
					passwordField.setError(getString(R.string.error_incorrect_password));
					passwordField.requestFocus();
				}
			});
		}
		
	}
	
}
