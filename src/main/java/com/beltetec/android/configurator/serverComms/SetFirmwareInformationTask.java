/*
 * Sends the user id and an image id to the server and tells the listener whether the call
 * succeeded. doInBackground POSTs a JSON body with both ids and the current time in epoch
 * milliseconds, authenticated by the stored token. success is set only after a 2xx response whose
 * body parses as a JSON object. onPostExecute passes that flag to onFirmwareVersionUpdated on the
 * UI thread, so the listener gets exactly one callback unless the task is cancelled.
 */
package com.beltetec.android.configurator.serverComms;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import com.beltetec.android.configurator.data.DataHandler;

import callbacks.InfoUpdateListener;

/**
 * SetFirmwareInformationTask sends firmware information through the REST API.
 */
public class SetFirmwareInformationTask extends AsyncTask<JSONArray, Void, Boolean> {

	private final static String TAG = "SetFirmwareInformation";

	private final DataHandler database;
	private final long userId;
	private final String imageId;
	private final InfoUpdateListener listener;

	/**
	 * Creates an SetFirmwareInformationTask that sends firmware information to server.
	 * @param database The database root-handler object. Here used so this task can get AuthToken.
	 * @param userId The numeric user ID.
	 * @param listener The callback object that manages what to do with the result.
	 */
	public SetFirmwareInformationTask(DataHandler database, long userId, String imageId, InfoUpdateListener listener) {
		this.database = database;
		this.userId = userId;
		this.imageId = imageId;
		this.listener = listener;
	}

	/**
	 * Method for handling the actual REST-response.
	 */
	private void handleResponse(JSONObject response) {
	}

	@Override
	protected Boolean doInBackground(JSONArray... params) {
		JSONObject userData = new JSONObject();
		try {
			userData.put("uid", userId);
			userData.put("id", imageId);
			// System.currentTimeMillis gives the device clock, not server time, in milliseconds
			// since the epoch.
			userData.put("currentTime", System.currentTimeMillis());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		// Starts false so every exception path and every non-2xx status returns false without a
		// separate branch.
		boolean success = false;
		try {
			URL url = new URL("https://www.vendor.example/api/admin/set_image_information.php");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("X-AUTH-TOKEN", database.getAuthToken());
			connection.setRequestProperty("Connection", "close");
			connection.setChunkedStreamingMode(0);
			OutputStream out = new BufferedOutputStream(connection.getOutputStream());
			out.write(userData.toString().getBytes());
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d(TAG, "Content length: " + connection.getContentLength());
			if (responseCode >= 200 && responseCode < 300) {
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				// A non-JSON or empty body throws before success is set, so the update counts as
				// failed even though the server answered 2xx.
				handleResponse(new JSONObject(new Scanner(in).useDelimiter("\\A").next()));
				success = true;
			}
			connection.disconnect();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "FileNotFoundException:" + e.toString());
		} catch (Exception e) {
			Log.d(TAG, "Something went wrong:" + e.toString());
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// Runs on the UI thread; a cancelled task skips this, and onCancelled reports nothing.
		listener.onFirmwareVersionUpdated(success);
	}

	@Override
	protected void onCancelled() {
	}
}
