/*
 * Single-method hook that is handed a SupportSQLiteDatabase through onCreate, marked for
 * library-group use only.
 */
package app.db;

import androidx.annotation.RestrictTo;

import androidx.annotation.NonNull;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface DatabaseCallback {

    void onCreate(@NonNull androidx.sqlite.db.SupportSQLiteDatabase db);

}
