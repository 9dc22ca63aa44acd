package app.db;

import b.j0_2;

public final class DatabaseCallbacks {

    /**
     * Neither argument is used, and the callback's onCreate is never invoked here.
     */
    public static void runCallback(final DatabaseCallback callback, @j0_2 final androidx.sqlite.db.c_2 db) {
        // Intentionally empty.
    }

}
