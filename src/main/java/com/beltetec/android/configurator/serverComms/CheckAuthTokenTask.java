/*
 * Checks an auth token against the server off the UI thread. doInBackground sends a GET with the
 * token in the X-AUTH-TOKEN header. Any 2xx status maps to true, and every other status or
 * exception maps to false. onPostExecute then passes that Boolean to the listener on the UI
 * thread. The task keeps no state beyond the token and listener given at construction.
 */
package com.beltetec.android.configurator.serverComms;

import android.os.AsyncTask;
import android.util.Log;

import java.io.FileNotFoundException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import callbacks.AuthCheckListener;

/**
 * Task for checking if AuthToken is valid.
 */
public class CheckAuthTokenTask extends AsyncTask<Void, Void, Boolean> {
	private final static String TAG = "CheckAuthTokenTask";

	private final String authToken;
	private final AuthCheckListener listener;

	/**
	 * Creates an CheckAuthTokenTask that checks if an AuthToken is valid.
	 * @param authToken The AuthToken that is supposed to be checked.
	 * @param listener The callback object that manages what to do with the result.
	 */
	public CheckAuthTokenTask (String authToken, AuthCheckListener listener) {
		Log.v(TAG, "CheckAuthTokenTask()");
		this.authToken = authToken;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Log.i(TAG, "WWW authentication.php start");
			URL url = new URL("https://www.vendor.example/api/admin/authentication.php");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("X-AUTH-TOKEN", authToken);
			connection.setRequestProperty("Connection", "close");
			connection.connect();
			// Only the status code is read and the body is ignored, so a 2xx such as 204 also
			// counts as a valid token.
			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode >= 300) {
				connection.disconnect();
				return false;
			}
			connection.disconnect();
			Log.i(TAG, "WWW authentication.php stop");
		} catch (FileNotFoundException e) {
			// Ends the same as the general catch below: the listener receives false.
			Log.d(TAG, "FileNotFoundException:" + e.toString());
			return false;
		} catch (Exception e) {
			Log.d(TAG, "Something went wrong:" + e.toString());
			return false;
		}
		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		// Runs on the UI thread after doInBackground, so the listener gets exactly one callback.
		// If the task is cancelled, onCancelled runs instead and reports nothing.
		listener.onAuthTokenCheckCompleted(result);
	}

	@Override
	protected void onCancelled() {
	}
}
