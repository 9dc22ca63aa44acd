/*
 * REORDER_TO_FRONT moves an existing MultiDFUActivity to the top instead of stacking a second one;
 * finish() then removes this screen, which shows no view of its own.
 */
package com.beltetec.android.configurator.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beltetec.android.configurator.ui.MultiDFUActivity;

/**
 * Target of the DFU notification: brings the DFU screen back and closes.
 */
public class DfuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MultiDFUActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
