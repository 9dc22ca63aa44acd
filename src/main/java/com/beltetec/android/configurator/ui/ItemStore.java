/*
 * Declares an empty final class with no fields or methods.
 */
package com.beltetec.android.configurator.ui;

public final class ItemStore {
}
