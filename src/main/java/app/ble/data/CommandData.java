/*
 * Wraps the single-byte values 2, 1 and 0 as Data payloads, building a new Data around a static
 * one-byte array on each call.
 */
package app.ble.data;

import no.nordicsemi.android.ble.data.Data;

public final class CommandData {

    private static final byte[] valueTwo = {2};
    private static final byte[] valueOne = {1};
    private static final byte[] valueZero = {0};

    public static Data ofValueTwo() {
        return new Data(valueTwo);
    }

    public static Data ofValueOne() {
        return new Data(valueOne);
    }

    public static Data ofValueZero() {
        return new Data(valueZero);
    }

}
