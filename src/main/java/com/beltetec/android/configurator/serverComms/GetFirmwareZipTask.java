/*
 * Downloads one firmware image by id and checks its SHA1 against the checksum stored for that id;
 * on success it replaces the local database contents with that firmware. doInBackground POSTs the
 * image id with the auth token. A 2xx response typed application/zip with a positive length is
 * streamed by downloadFirmware into the app-private file firmware.zip. downloadFirmware then looks
 * up the FirmwareInfo stored for imageId, verifies the file with verifyChecksum and reports
 * through the listener. HTTP and content problems go to onDownloadError from the worker thread,
 * while exceptions make doInBackground return false, which onPostExecute reports as
 * onDownloadError(0).
 */
package com.beltetec.android.configurator.serverComms;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import com.beltetec.android.configurator.data.DataHandler;
import com.beltetec.android.configurator.data.FirmwareInfo;
import com.beltetec.android.configurator.data.FirmwareZip;

import callbacks.FirmwareDownloadListener;

/**
 * GetFirmwareZipTask downloads the firmware and verifies it.
 */
public class GetFirmwareZipTask extends AsyncTask<Void, Void, Boolean> {

	private final static String TAG = "GetFirmwareZipTask";

	private final Context context;
	private final DataHandler database;
	private final String imageId;
	private final FirmwareDownloadListener listener;


	/**
	 * Creates an GetFirmwareZipTask that downloads a firmware image from server.
	 * @param context The application context.
	 * @param database The database root-handler object. Here used so this task can update firmwares for this user.
	 * @param listener The callback object that manages dataflow.
	 */
	public GetFirmwareZipTask(Context context, DataHandler database, String imageId, FirmwareDownloadListener listener) {
		this.context = context;
		this.database = database;
		this.listener = listener;
		this.imageId = imageId;
	}

	/**
	 * Downloads the firmware.
	 * @param stream The InputStream that has already been set and is the source of data.
	 * @param length The length of the data.
	 */
	private void downloadFirmware(InputStream stream, int length) {
		Log.v(TAG, "handleGetDataResponse");
		InputStream in = new BufferedInputStream(stream, 8192);
		// Save zip to local storage
		try {
			// MODE_PRIVATE overwrites any previous firmware.zip. Write failures are only logged,
			// leaving the checksum check below to reject a missing or partial file.
			OutputStream out = context.openFileOutput("firmware.zip", Context.MODE_PRIVATE);
			byte buf[] = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
		} catch (FileNotFoundException e) {
			// File is either not writable or not accessible
			Log.e(TAG, "FileNotFoundException");
		} catch (IOException e) {
			Log.e(TAG, "IOException");
		}
		FirmwareZip baseinfo = new FirmwareZip();
		FirmwareInfo info = database.findFirmware(imageId);
		// Without a stored record there is no expected checksum, so the download is reported as
		// failed even though the file was written.
		if (info == null) {
			listener.onFileDownloaded(false);
			return;
		}
		File firmwareFile = new File(context.getFilesDir(), "firmware.zip");
		// The checksum is checked before the database is touched, so a bad download leaves the
		// stored firmware records as they were.
		if (!verifyChecksum(info.checksum, firmwareFile)) {
			Log.v(TAG, "Checksum fail");
			listener.onFileDownloaded(false);
			return;
		}
		baseinfo.id = info.id;
		baseinfo.name = info.name;
		baseinfo.description = info.description;
		baseinfo.stage = info.stage;
		baseinfo.date = info.date;
		baseinfo.current = info.current;
		baseinfo.checksumType = info.checksumType;
		baseinfo.checksum = info.checksum;
		// Only after verification is the database cleared and then given this FirmwareZip, built
		// field by field from the matched FirmwareInfo.
		database.clearDatabase();
		database.insertFirmware(baseinfo);
		listener.onFileDownloaded(true);
	}

	/**
	 * Verifies checksum of zip file.
	 * @param testChecksum The expected checksum (SHA1).
	 * @param file The File object in which the file is stored.
	 * @return boolean Returns true if checksum matches.
	 */
	private static boolean verifyChecksum(String testChecksum, File file) {
		MessageDigest md;
		try {
			// SHA1 yields a 20-byte digest, which becomes 40 hex characters below.
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception while getting Digest", e);
			return false;
		}

		InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception while getting FileInputStream", e);
			return false;
		}

		byte[] buffer = new byte[8192];
		int read;
		try {
			// Reading stops at the first non-positive count, which for a FileInputStream is end of
			// file (-1).
			while ((read = is.read(buffer)) > 0) {
				md.update(buffer, 0, read);
			}
			byte[] hash = md.digest();
			BigInteger bi = new BigInteger(1, hash);
			// BigInteger drops leading zero nibbles, so the hex is left-padded back to 40
			// characters. For example, a digest starting with byte 0x0a gives 39 digits, %40s adds
			// one space, and replace turns it into 0. The output is lowercase and the comparison
			// is case-sensitive, so the expected checksum must be 40 lowercase hex digits.
			String output = String.format("%40s", bi.toString(16)).replace(' ', '0');
			Log.i(TAG, "Test: " + testChecksum);
			Log.i(TAG, "Generated: " + output);
			return (testChecksum.equals(output));
		} catch (IOException e) {
			// A read failure escapes as a RuntimeException, which doInBackground's general catch
			// turns into a false result and onDownloadError(0).
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "Exception on closing MD5 input stream", e);
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		JSONObject userData = new JSONObject();
		try {
			userData.put("id", imageId);
		} catch (Exception e) {
		}
		try {
			Log.i(TAG, "WWW get_image.php start");
			URL url = new URL("https://www.vendor.example/api/admin/get_image.php");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("X-AUTH-TOKEN", database.getAuthToken());
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
			connection.setChunkedStreamingMode(0);
			OutputStream out = new BufferedOutputStream(connection.getOutputStream());
			out.write(userData.toString().getBytes());
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();

			if (responseCode >= 200 && responseCode < 300) {
				// The match is exact, so a Content-Type with parameters is rejected. A missing
				// header makes getHeaderField return null, and the resulting NullPointerException
				// ends in the general catch with a false result.
				if (connection.getHeaderField("Content-Type").equals("application/zip")) {
					// getContentLength returns -1 when the length is unknown, so chunked responses
					// and empty bodies are rejected with code 0.
					if (connection.getContentLength() > 0) {
						downloadFirmware(connection.getInputStream(), connection.getContentLength());
					} else {
						listener.onDownloadError(0);
					}
				} else {
					listener.onDownloadError(0);
				}
			} else {
				listener.onDownloadError(responseCode);
			}
			connection.disconnect();
			Log.i(TAG, "WWW get_image.php stop");
		} catch (FileNotFoundException e) {
			Log.w(TAG, "FileNotFoundException:" + e.toString());
			return false;
		} catch (Exception e) {
			Log.w(TAG, "Something went wrong:" + e.toString());
			return false;
		}
		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(final Boolean dataReceived) {
		if (!dataReceived) {
			listener.onDownloadError(0);
		}
	}

	@Override
	protected void onCancelled() {
	}
}
