/*
 * Lists firmware builds for the first selected device, lets the user filter them by stage from the
 * options menu, and downloads a tapped build before moving on to the DFU screen. onCreate parses
 * the device id and starts GetDataTask with this activity as its listener. A check result in
 * onFirmwareCheckResult rebuilds the visible list from the DataHandler firmware cache on the UI
 * thread. A tap stores the build id and name in static fields and starts the zip download, and
 * onFileDownloaded opens MultiDFUActivity when the file is present. The list, adapter and activity
 * are static, so addItem and setDfuModeEntered work without an instance.
 */
package com.beltetec.android.configurator.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.android.configurator.R;
import com.beltetec.android.configurator.dfu.DfuActivity;
import com.beltetec.android.configurator.FirmwareAdapter;
import com.beltetec.android.configurator.FirmwareItem;
import com.beltetec.android.configurator.ParamAlertDialog;
import com.beltetec.android.configurator.data.DataHandler;
import com.beltetec.android.configurator.data.FirmwareInfo;
import com.beltetec.android.configurator.serverComms.GetDataTask;
import com.beltetec.android.configurator.serverComms.GetFirmwareZipTask;
import com.beltetec.android.configurator.uart.LogListener;
import com.beltetec.android.configurator.uart.UARTService;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import callbacks.FirmwareCheckListener;
import callbacks.FirmwareDownloadListener;

public class FirmwareActivity extends AppCompatActivity implements LogListener, FirmwareCheckListener, FirmwareDownloadListener {
	private LinearLayout loadingLayout;
	private TextView statusText;

	private static Activity sActivity;
	private final static String TAG = "FirmwareActivity";
	private static RecyclerView recyclerView;
	private static FirmwareAdapter adapter;
	private static ArrayList<FirmwareItem> firmwareItems;
	private DataHandler dataStore;
	private UARTService.UartServiceBinder uartService;
	public static File firmwareFile;
	public static long deviceId;
	public static String firmwareId;
	public static String firmwareName;
	// main menu items
	private MenuItem currentItem;
	private MenuItem releaseItem;
	private MenuItem rcItem;
	private MenuItem testItem;

	/**
	 * Start of the DFU wait in milliseconds; dfuModeCheck measures its 5000 ms limit from this
	 * value.
	 */
	private long dfuStartTime = 0;
	/**
	 * Set only by setDfuModeEntered. dfuModeCheck reads it to choose between opening the DFU
	 * screen and timing out.
	 */
	private static boolean dfuModeEntered = false;

	private final Handler dfuHandler = new Handler();
	// polls until the device reports DFU mode, giving up after 5 seconds
	private final Runnable dfuModeCheck = new Runnable() {
		@Override
		@SuppressLint("SetTextI18n")
		public void run() {
			// Each run has three outcomes. If more than 5000 ms have passed without the flag, it
			// shows the failure dialog and stops polling. If the flag is set, it opens
			// DfuActivity, drops the UART link and closes this screen. Otherwise it reposts itself
			// after 500 ms, so about ten checks fit in the window.
			if (System.currentTimeMillis() - dfuStartTime > 5000L && !dfuModeEntered) {
				dfuHandler.removeCallbacks(dfuModeCheck);
				Dialog dialog = new ParamAlertDialog(sActivity);
				dialog.show();
				TextView alertText = dialog.findViewById(R.id.param_alert_text);
				// The shared alert layout has a name field that does not apply here, so it is
				// hidden before the message is set.
				dialog.findViewById(R.id.text_name).setVisibility(View.INVISIBLE);
				alertText.setText("Unable to set device to DFU mode.");
			}
			else if (dfuModeEntered) {
				dfuHandler.removeCallbacks(dfuModeCheck);
				Intent intent = new Intent(sActivity, DfuActivity.class);
				startActivity(intent);
				uartService.disconnect();
				sActivity.finish();
			}
			else if (System.currentTimeMillis() - dfuStartTime <= 5000L) {
				dfuHandler.postDelayed(this, 500L);
			}
		}
	};

	/**
	 * Joins the colon-separated hex groups and reads them as one base-16 number, so "0A:FF"
	 * becomes "0AFF" and then 2815. A value above Long.MAX_VALUE or a non-hex character makes
	 * parseLong throw NumberFormatException.
	 */
	private long parseHexId(String idString) {
		String tmp = "";
		String[] byteStr = idString.split(":");
		
		for (String b : byteStr) {
			tmp += b;
		}
		
		return Long.parseLong(tmp, 16);
	}

	public void initFirmwareList() {
		firmwareItems = new ArrayList<>();
	}

	/**
	 * Inserts into the shared list and tells the adapter about that one position, so both must
	 * already exist; setupRecyclerView creates the adapter.
	 */
	public static void addItem(int index, String id, String name, String stage, String timestamp) {
		firmwareItems.add(index, new FirmwareItem(id, name, stage, timestamp));
		adapter.notifyItemInserted(index);
	}

	/**
	 * The chosen build's id and name go into the static fields before the download starts, so they
	 * always hold the most recent tap.
	 */
	private void startFirmwareDownload(int position) {
		firmwareId = firmwareItems.get(position).getId();
		firmwareName = firmwareItems.get(position).getName();
		new GetFirmwareZipTask(this, dataStore, firmwareId, this).execute((Void) null);
	}

	private void showErrorState() {
		loadingLayout.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(R.string.fw_error_text);
	}

	/**
	 * Clears and refills the list from the cached data through the four menu filters, so
	 * onCreateOptionsMenu must already have assigned those items. Each entry is inserted at index
	 * 0, so the shown order is the reverse of the cache order.
	 */
	private void refreshFirmwareList() {

		firmwareItems.clear();
		adapter.notifyDataSetChanged();

		ArrayList <FirmwareInfo> infos = dataStore.getFirmwareCache();

		for (FirmwareInfo info : infos) {

			// show current
			if (info.current && currentItem.isChecked()) {
				addItem(0, info.id, info.name, String.valueOf(info.stage), info.date);
			}
			// show releases, excluding current
			else if (info.stage == 0 && releaseItem.isChecked() && !info.current) {
				addItem(0, info.id, info.name, String.valueOf(info.stage), info.date);
			}
			// show release candidates, excluding current
			else if (info.stage == 1 && rcItem.isChecked() && !info.current) {
				addItem(0, info.id, info.name, String.valueOf(info.stage), info.date);
			}
			// show test builds, excluding current
			else if (info.stage == 2 && testItem.isChecked() && !info.current) {
				addItem(0, info.id, info.name, String.valueOf(info.stage), info.date);
			}

		}

		// Build list
		if (firmwareItems.size() == 0) {
			// no filtered items -> text
			loadingLayout.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(R.string.no_updates_text);
		}
		else {
			loadingLayout.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * The result may arrive off the main thread, so both outcomes are posted with runOnUiThread
	 * before any view is touched.
	 */
	@Override
	public void onFirmwareCheckResult(Boolean success) {

		if (success) {
			runOnUiThread(this::reloadList);
		} else {
			runOnUiThread(this::showErrorState);
		}

	}

	/**
	 * The adapter is given the list made by initFirmwareList, so this must run after it. Later
	 * refreshes change that same list object rather than replacing it.
	 */
	public void setupRecyclerView() {
		recyclerView = findViewById(R.id.param_list);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		adapter = new FirmwareAdapter(firmwareItems);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener(position -> startFirmwareDownload(position));
	}

	// back button clicked
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sActivity = this;

		setContentView(R.layout.activity_param);
		
		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		toolbar.setTitle("Firmware ID");
		dataStore = DataHandler.getInstance(this);
		loadingLayout = findViewById(R.id.linearLayout4);
		statusText = findViewById(R.id.text_loading);

		// show loading text
		loadingLayout.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.VISIBLE);

		setSupportActionBar(toolbar);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
	    
	    initFirmwareList();
	    setupRecyclerView();
		
		// get device address
		ArrayList<String> addresses = DeviceActivity.selectedAddresses;
		
		String deviceIdStr = addresses.get(0);
		deviceId = parseHexId(deviceIdStr);

		// The status text stays in its loading state until onFirmwareCheckResult is called.
		new GetDataTask(dataStore, deviceId, this).execute((Void) null);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	getMenuInflater().inflate(R.menu.firmware_menu, menu);

		currentItem = menu.findItem(R.id.fw_current);
		releaseItem = menu.findItem(R.id.fw_release);
		rcItem = menu.findItem(R.id.fw_rc);
		testItem = menu.findItem(R.id.fw_test);

        return true;
    }

    @SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		// Handle item selection
    	
      switch (item.getItemId())
      {
        case android.R.id.home:
			onBackPressed();
        return true;
		}

		// Every item other than home has its checked state flipped here, since Android does not
		// toggle a checkable item by itself. The list is then rebuilt from the cache without a new
		// server request.
		item.setChecked(!item.isChecked());
		refreshFirmwareList();

    	return true;
    }

	/**
	 * Returning to this screen after it was stopped closes it instead of showing it again.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		finish();
	}

	// starts the DFU screen if the firmware file is present
	@Override
	public void onFileDownloaded(Boolean result) {
		// The DFU screen opens only after a verified download left firmware.zip in the app's files
		// directory.
		firmwareFile = new File(this.getFilesDir(), "firmware.zip");
		Log.v(TAG, "file exists: " + firmwareFile.exists());

		if (result && firmwareFile.exists()) {
			Intent i = new Intent(this, MultiDFUActivity.class);
			startActivity(i);
		}
	}


	@Override
	public void log(String s) {
		if (uartService != null) {
			uartService.log(s);
		}
	}
	
	/**
	 * Only the byte 0x01 sets the flag; any other value leaves it unchanged.
	 */
	public static void setDfuModeEntered(byte message) {
		if (message == 0x01) {
			dfuModeEntered = true;
		}
	}

	private void reloadList() {
		refreshFirmwareList();
	}

	private void showErrorText() {
		statusText.setText(R.string.fw_error_text);
	}

	@Override
	public void onDownloadError(int messageType) {
		Log.v(TAG, "error loading .zip -file");
	}

	/**
	 * A server failure only replaces the status text, while onDownloadError just logs.
	 */
	@Override
	public void onServerError(int messageType) {
		runOnUiThread(this::showErrorText);
	}

}
