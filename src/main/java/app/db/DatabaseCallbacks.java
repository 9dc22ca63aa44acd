package app.db;

import androidx.annotation.NonNull;

public final class DatabaseCallbacks {

    /**
     * Runs the callback's onCreate on the given database.
     */
    public static void runCallback(final DatabaseCallback callback, @NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
        callback.onCreate(db);
    }

}
