/*
 * Maps FirmwareZip objects to rows of the firmware table and back. Each write runs in its own
 * transaction. The two insert methods share one column binding and differ only in the conflict
 * verb. Both reads go through query(), which turns cursor rows into new objects. Every statement
 * and cursor taken from Room is given back in a finally block.
 */
package com.beltetec.android.configurator.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The FirmwareDao implementation that AppDatabase_Impl creates, in the form of Room's generated
 * code.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FirmwareDaoImpl implements FirmwareDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<FirmwareZip> __insertionAdapterOfFirmwareZip;

    private final EntityInsertionAdapter<FirmwareZip> __insertionAdapterOfFirmwareZip_1;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public FirmwareDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // With REPLACE, a row that clashes on a key or unique column is deleted and the new one is
        // written in its place.
        this.__insertionAdapterOfFirmwareZip = new InsertionAdapter(__db, "INSERT OR REPLACE");
        // With ABORT, a clash throws, and because insert never reaches setTransactionSuccessful,
        // the transaction rolls back.
        this.__insertionAdapterOfFirmwareZip_1 = new InsertionAdapter(__db, "INSERT OR ABORT");
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM firmware";
            }
        };
    }

    private static final class InsertionAdapter extends EntityInsertionAdapter<FirmwareZip> {
        private final String verb;

        InsertionAdapter(RoomDatabase database, String verb) {
            super(database);
            this.verb = verb;
        }

        @Override
        public String createQuery() {
            // nullif(?, 0) writes a uid of 0 as NULL, letting the table assign the key for an
            // object that was never saved; any other uid is written as given.
            return verb + " INTO `firmware` (`uid`,`id`,`name`,`description`,`stage`,`date`,`current`,`checksum_type`,`checksum`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
        }

        @Override
        public void bind(SupportSQLiteStatement stmt, FirmwareZip value) {
            stmt.bindLong(1, value.uid);
            bindString(stmt, 2, value.id);
            bindString(stmt, 3, value.name);
            bindString(stmt, 4, value.description);
            stmt.bindLong(5, value.stage);
            bindString(stmt, 6, value.date);
            // The boolean is stored as 1 or 0, and query() reads any non-zero value back as true.
            stmt.bindLong(7, value.current ? 1 : 0);
            bindString(stmt, 8, value.checksumType);
            bindString(stmt, 9, value.checksum);
        }

        private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
            // bindString does not take null, so a missing string is bound as SQL NULL instead.
            if (value == null) {
                stmt.bindNull(index);
            } else {
                stmt.bindString(index, value);
            }
        }
    }

    @Override
    public void insertOrReplace(final FirmwareZip... zips) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All zips go in one transaction: an empty array writes nothing, and a failure on any
            // one of them rolls back all of them.
            __insertionAdapterOfFirmwareZip.insert(zips);
            __db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful ran; an exception skips that line, so this
            // rolls back.
            __db.endTransaction();
        }
    }

    @Override
    public void insert(final FirmwareZip zip) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfFirmwareZip_1.insert(zip);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired outside the try and released in finally, after the
        // transaction ends, so the next caller can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<FirmwareZip> getAll() {
        // The query object comes from Room's pool and is released by query() once the rows are
        // read.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM firmware", 0);
        return query(_statement);
    }

    @Override
    public FirmwareZip findById(final String id) {
        // LIKE makes % and _ in id act as wildcards, and SQLite matches ASCII letters regardless
        // of case.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM firmware WHERE id LIKE ?", 1);
        if (id == null) {
            // A null id binds NULL, LIKE against NULL matches no row, and the method returns null.
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        final List<FirmwareZip> _result = query(_statement);
        // With several matches, the first row the query yields is returned; the query sets no
        // order.
        return _result.isEmpty() ? null : _result.get(0);
    }

    private List<FirmwareZip> query(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        // false uses the cursor as the database returns it, and null passes no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once; a missing column throws before any row is
            // read.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "current");
            final int _cursorIndexOfChecksumType = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum_type");
            final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
            final List<FirmwareZip> _result = new ArrayList<FirmwareZip>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final FirmwareZip _item = new FirmwareZip();
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                _item.id = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getString(_cursorIndexOfId);
                _item.name = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                _item.description = _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription);
                _item.stage = _cursor.getInt(_cursorIndexOfStage);
                _item.date = _cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getString(_cursorIndexOfDate);
                _item.current = _cursor.getInt(_cursorIndexOfCurrent) != 0;
                _item.checksumType = _cursor.isNull(_cursorIndexOfChecksumType) ? null : _cursor.getString(_cursorIndexOfChecksumType);
                _item.checksum = _cursor.isNull(_cursorIndexOfChecksum) ? null : _cursor.getString(_cursorIndexOfChecksum);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query object goes back to the pool, on success and
            // on failure alike.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns the shared immutable empty list from Collections; adding to it throws.
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }
}
