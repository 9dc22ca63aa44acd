/*
 * The update itself is inherited unchanged from DfuBaseService; only the notification's target
 * activity is overridden here.
 */
package com.beltetec.android.configurator.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service; its notification opens DfuActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
