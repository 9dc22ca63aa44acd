/*
 * Shows the param_alert_dialog layout in a dialog with no title bar and a transparent window
 * background.
 */
package com.beltetec.android.configurator;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;

public class ParamAlertDialog extends Dialog {

    public ParamAlertDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is requested before setContentView, because window features are rejected once
        // content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.param_alert_dialog );

        // Removes the default window backdrop, so only the areas the layout itself draws are
        // visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
