/*
 * Abstract base that stores two ints fixed at construction and leaves onOpen for subclasses to
 * implement against a SupportSQLiteDatabase.
 */
package app.db;

import androidx.annotation.NonNull;

public abstract class VersionedCallback {

    public final int version;
    public final int onOpen;

    public VersionedCallback(final int version, final int onOpen) {
        this.version = version;
        this.onOpen = onOpen;
    }

    public abstract void onOpen(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db);

}
