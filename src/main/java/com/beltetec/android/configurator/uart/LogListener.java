/*
 * Single-method callback that receives log text as a String.
 */
package com.beltetec.android.configurator.uart;

public interface LogListener {
    void log(String log);
}
