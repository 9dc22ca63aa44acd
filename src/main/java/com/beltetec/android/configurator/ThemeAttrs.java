package com.beltetec.android.configurator;

/**
 * Attribute arrays read with obtainStyledAttributes.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {}

    public static final class ForegroundStyleable {

        public static final int[] FOREGROUND_ATTRS = { android.R.attr.foreground };

        private ForegroundStyleable() {}
    }
}
