package app.db;

import androidx.annotation.RestrictTo;

import b.j0_2;

/**
 * Annotated for use only within the same library group.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface DatabaseCallback {

    void onCreate(@j0_2 androidx.sqlite.db.c_2 db);

}
