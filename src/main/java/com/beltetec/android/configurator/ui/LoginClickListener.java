package com.beltetec.android.configurator.ui;

import android.view.View;

// starts a login attempt on the given LoginActivity
class LoginClickListener implements View.OnClickListener {

    final LoginActivity activity;

    LoginClickListener (LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Ignores the returned flag; a login already running simply refuses the click.
        activity.attemptLogin();
    }

}
