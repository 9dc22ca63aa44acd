package com.beltetec.android.configurator;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import b.j0_2;

public class CommandDialog extends Dialog {

    public CommandDialog(@j0_2 Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.command_dialog );
    }
}
