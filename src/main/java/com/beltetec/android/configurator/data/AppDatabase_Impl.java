/*
 * Implements AppDatabase for Room. It creates, validates and opens the SQLite file that holds the
 * firmware table, and it hands out one FirmwareDao instance. While building the database, Room
 * calls createOpenHelper and createInvalidationTracker. On first creation the delegate runs
 * createAllTables, on each open it runs onValidateSchema, and then onOpen stores the live
 * connection that later queries use. The DDL, the validation columns and the FirmwareZip entity
 * must describe the same table, or opening fails with an Expected/Found message.
 */
package com.beltetec.android.configurator.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * The field is volatile so that the unlocked first check in getFirmwareDao sees a fully built
     * instance that another thread wrote.
     */
    private volatile FirmwareDao _firmwareDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // Delegate version 1 must match the @Database version. RoomOpenHelper compares the two
        // hash strings below with the one stored in room_master_table to detect schema changes.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `firmware` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT, `name` TEXT, `description` TEXT, `stage` INTEGER NOT NULL, `date` TEXT, `current` INTEGER NOT NULL, `checksum_type` TEXT, `checksum` TEXT)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_firmware_id` ON `firmware` (`id`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the same identity hash that is passed to RoomOpenHelper, so later opens
                // can tell whether the schema changed.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c003e67a0ef15dc65a205972bf4132f6')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `firmware`");
                // Notifies the registered callbacks that a destructive migration dropped the data.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // This must come first, because mDatabase backs later queries and the invalidation
                // tracker needs the open connection to set up its change tracking.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Drops any leftover full-text-search sync triggers after a migration. This schema
                // declares no FTS tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each Column gives a name, a type, a NOT NULL flag and a primary-key position. So
                // uid is the only key, at position 1, and besides it only stage and current are
                // non-null.
                final HashMap<String, TableInfo.Column> _columnsfirmware = new HashMap<String, TableInfo.Column>(9);
                _columnsfirmware.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsfirmware.put("id", new TableInfo.Column("id", "TEXT", false, 0, null, 1));
                _columnsfirmware.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsfirmware.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsfirmware.put("stage", new TableInfo.Column("stage", "INTEGER", true, 0, null, 1));
                _columnsfirmware.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, 1));
                _columnsfirmware.put("current", new TableInfo.Column("current", "INTEGER", true, 0, null, 1));
                _columnsfirmware.put("checksum_type", new TableInfo.Column("checksum_type", "TEXT", false, 0, null, 1));
                _columnsfirmware.put("checksum", new TableInfo.Column("checksum", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysfirmware = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesfirmware = new HashSet<TableInfo.Index>(1);
                _indicesfirmware.add(new TableInfo.Index("index_firmware_id", false, Arrays.asList("id")));
                final TableInfo _infofirmware = new TableInfo("firmware", _columnsfirmware, _foreignKeysfirmware, _indicesfirmware);
                // Reads the columns, foreign keys and indices that actually exist in the file. Any
                // difference, such as a missing index_firmware_id, fails validation and prints
                // both descriptions.
                final TableInfo _existingfirmware = TableInfo.read(_db, "firmware");
                if (! _infofirmware.equals(_existingfirmware)) {
                    return new RoomOpenHelper.ValidationResult(false, "firmware(com.beltetec.android.configurator.data.FirmwareZip).\n"
                            + " Expected:\n" + _infofirmware + "\n"
                            + " Found:\n" + _existingfirmware);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "c003e67a0ef15dc65a205972bf4132f6", "97b03a0756d0d01532c028e18588fa01");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only the firmware table is observed, and there are no shadow or view tables, so both
        // maps are empty.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "firmware");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, as
        // DataHandler's builder does.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `firmware`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // This runs whether or not the delete succeeded. The checkpoint moves write-ahead log
            // content into the file, and VACUUM then compacts it. SQLite refuses VACUUM inside a
            // transaction, so it is skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public FirmwareDao getFirmwareDao() {
        // Uses double-checked locking: once the DAO exists, calls return it without taking the
        // lock. The second check inside the lock stops two threads from each building their own
        // instance.
        if (_firmwareDao != null) {
            return _firmwareDao;
        } else {
            synchronized(this) {
                if(_firmwareDao == null) {
                    _firmwareDao = new FirmwareDaoImpl(this);
                }
                return _firmwareDao;
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // An empty list tells Room that this DAO needs no type converters.
        _typeConvertersMap.put(FirmwareDao.class, FirmwareDaoImpl.emptyClassList());
        return _typeConvertersMap;
    }
}
