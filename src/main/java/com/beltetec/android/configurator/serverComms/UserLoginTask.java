/*
 * Logs a user in by POSTing the username and password as JSON, without an auth token. It collects
 * the token the server returns in its X-AUTH-TOKEN response header. doInBackground stores that
 * token in a field and returns whether the status was 2xx. onPostExecute then runs on the UI
 * thread and hands the listener the token, or an empty string after failure. Cancellation bypasses
 * onPostExecute and reports onLoginError(0) instead.
 */
package com.beltetec.android.configurator.serverComms;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import callbacks.AuthResultListener;

/**
 * UserLoginTask communicates with the server to verify user login.
 */
public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

	private final static String TAG = "UserLoginTask";

	private final String username, password;
	/**
	 * Written on the worker thread and read in onPostExecute, which AsyncTask runs only after
	 * doInBackground has returned.
	 */
	private String authToken;
	private final long deviceId;
	private final AuthResultListener listener;


	/**
	 * Creates an UserLoginTask that tries to perform user authentication towards server.
	 * @param username User name.
	 * @param password User password.
	 * @param deviceId The Android ID as a number.
	 * @param listener The callback object that manages what to do with the result.
	 */
	public UserLoginTask(String username, String password, long deviceId, AuthResultListener listener) {
		this.username = username;
		this.password = password;
		this.deviceId = deviceId;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		JSONObject userData = new JSONObject();
		try {
			userData.put("username", username);
			userData.put("password", password);
		} catch (Exception e) {
		}
		try {
			URL url = new URL("https://www.vendor.example/api/admin/login.php");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Connection", "close");
			connection.setChunkedStreamingMode(0);
			OutputStream out = new BufferedOutputStream(connection.getOutputStream());
			out.write(userData.toString().getBytes());
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d(TAG, "Content length: " + connection.getContentLength());
			if (responseCode >= 200 && responseCode < 300) {
				// A 2xx response without the header still counts as success, so the listener
				// receives null rather than an empty string.
				if (connection.getHeaderField("X-AUTH-TOKEN") != null) {
					authToken = connection.getHeaderField("X-AUTH-TOKEN");
				}
			} else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
				// 403, 404 and every other non-2xx status all end the same way: false, and an
				// empty token for the listener.
				connection.disconnect();
				return false;
			} else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
				// 404, same as 403
				connection.disconnect();
				return false;
			} else {
				connection.disconnect();
				return false;
			}
			connection.disconnect();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "FileNotFoundException:" + e.toString());
		} catch (Exception e) {
			Log.d(TAG, "Something went wrong:" + e.toString());
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if (!success) {
			// The empty string is the failure signal the listener receives in place of a token.
			authToken = "";
		}
		listener.onLoginCompleted(authToken);
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls onCancelled instead of onPostExecute after cancel, so this is the only
		// callback a cancelled login produces; the code 0 carries no HTTP status.
		listener.onLoginError(0);
	}
}
