/*
 * Fetches the firmware list for a user and mirrors it into the local database. doInBackground
 * POSTs a small JSON body with the user id and the stored auth token, then reads the whole 2xx
 * response as a JSON array and hands it to parseImageList. parseImageList clears the stored
 * firmwares and re-adds each complete entry before reporting to the listener. Non-2xx statuses go
 * to onServerError with the real code, while exceptions make doInBackground return false, which
 * onPostExecute reports as onServerError(0). Callbacks from parsing and from non-2xx statuses run
 * on the worker thread; only the false-result callback runs on the UI thread.
 */
package com.beltetec.android.configurator.serverComms;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.beltetec.android.configurator.data.DataHandler;
import com.beltetec.android.configurator.data.FirmwareInfo;

import callbacks.FirmwareCheckListener;

/**
 * GetDataTask for getting dynamic data from server.
 */
public class GetDataTask extends AsyncTask<Void, Void, Boolean> {

	private final static String TAG = "GetDataTask";

	private final DataHandler database;
	private final long userId;
	private final FirmwareCheckListener listener;

	/**
	 * Creates an GetDataTask that fetches all firmware specifications from server.
	 * @param database The database root-handler object. Here used so this task can update firmwares for this user.
	 * @param userId The numeric user ID.
	 * @param listener The callback object that manages dataflow.
	 */
	public GetDataTask(DataHandler database, long userId, FirmwareCheckListener listener) {
		this.database = database;
		this.listener = listener;
		this.userId = userId;
	}

	/**
	 * Parses a JSON array with Firmware listings and stores the result in local database.
	 * @param firmwares A Json representation of available firmwares.
	 */
	private void parseImageList(JSONArray firmwares) {
		Log.v(TAG, "handleGetDataResponse");
		boolean gotData = false;
		// An empty array is a valid answer meaning no firmwares: the stored list is cleared and
		// the result is reported as success.
		if (firmwares.length() == 0) {
			database.clearFirmwares();
			listener.onFirmwareCheckResult(true);
			return;
		}
		try {
			if (firmwares.length() > 0) {
				// The old list is cleared before any entry is read, so if parsing fails part-way
				// the database keeps only the entries added so far.
				database.clearFirmwares();
				for (int i = 0; i < firmwares.length(); i++) {
					// Entries lacking any of the eight required keys are skipped silently. For
					// example, an array of three whose second entry lacks checksum stores two
					// firmwares and reports true, while an array where every entry is incomplete
					// stores none and reports false.
					if (!firmwares.getJSONObject(i).has("id")) {
						continue;
					}
					if (!firmwares.getJSONObject(i).has("name")) {
						continue;
					}
					if (!firmwares.getJSONObject(i).has("description")) {
						continue;
					}
					if (!firmwares.getJSONObject(i).has("stage")) {
						continue;
					}
					if (!firmwares.getJSONObject(i).has("date")) {
						continue;
					}
					if (!firmwares.getJSONObject(i).has("current")) {
						continue;
					}
					if (!firmwares.getJSONObject(i).has("checksum_type")) {
						continue;
					}
					if (!firmwares.getJSONObject(i).has("checksum")) {
						continue;
					}
					// An entry with all keys counts as received data, even if reading it fails
					gotData = true;
					FirmwareInfo firmwareInfo = new FirmwareInfo();
					firmwareInfo.id = firmwares.getJSONObject(i).getString("id");
					firmwareInfo.name = firmwares.getJSONObject(i).getString("name");
					firmwareInfo.description = firmwares.getJSONObject(i).getString("description");
					// getInt and getBoolean throw JSONException when the value cannot be
					// converted, which ends the loop and leaves later entries unread.
					firmwareInfo.stage = firmwares.getJSONObject(i).getInt("stage");
					firmwareInfo.date = firmwares.getJSONObject(i).getString("date");
					firmwareInfo.current = firmwares.getJSONObject(i).getBoolean("current");
					firmwareInfo.checksumType = firmwares.getJSONObject(i).getString("checksum_type");
					firmwareInfo.checksum = firmwares.getJSONObject(i).getString("checksum");
					database.addFirmware(firmwareInfo);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Something went wrong");
		} catch (Exception e) {
			Log.e(TAG, "Something went wrong");
		}
		listener.onFirmwareCheckResult(gotData);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		JSONObject userData = new JSONObject();
		try {
			// A failure here is ignored, and the request is sent with whatever fields were set.
			userData.put("uid", userId);
			userData.put("version", 1);
			userData.put("stage", 2);
		} catch (Exception e) {
		}
		try {
			Log.i(TAG, "WWW list_images.php start");
			URL url = new URL("https://www.vendor.example/api/admin/list_images.php");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("X-AUTH-TOKEN", database.getAuthToken());
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
			// Chunk length 0 selects the default chunk size, so the body is streamed without a
			// Content-Length header.
			connection.setChunkedStreamingMode(0);
			OutputStream out = new BufferedOutputStream(connection.getOutputStream());
			out.write(userData.toString().getBytes());
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				try {
					// The \A delimiter makes Scanner return the whole stream as one token. An
					// empty body throws NoSuchElementException, which skips the JSONException
					// branch and ends in the outer catch with a false result.
					parseImageList(new JSONArray(new Scanner(in).useDelimiter("\\A").next()));
				} catch (JSONException e) {
					Log.e(TAG, "JSONException: " + e.toString());
					e.printStackTrace();
					listener.onFirmwareCheckResult(false);
				}
			} else {
				listener.onServerError(responseCode);
			}
			connection.disconnect();
			Log.i(TAG, "WWW list_images.php stop");
		} catch (FileNotFoundException e) {
			Log.w(TAG, "FileNotFoundException:" + e.toString());
			return false;
		} catch (Exception e) {
			Log.w(TAG, "Something went wrong:" + e.toString());
			return false;
		}
		// True only means the exchange finished without an exception; the parse or status outcome
		// has already been reported to the listener.
		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(final Boolean dataReceived) {
		// Only exception paths reach here with false, such as a connect timeout, and they report
		// code 0 because no status is known.
		if (!dataReceived) {
			listener.onServerError(0);
		}
	}

	@Override
	protected void onCancelled() {
	}
}
