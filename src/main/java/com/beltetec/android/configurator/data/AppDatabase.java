/*
 * Declares the Room database at schema version 1, with the firmware table as its only entity and
 * exportSchema false.
 */
package com.beltetec.android.configurator.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {FirmwareZip.class}, exportSchema = false, version = 1)
public abstract class AppDatabase extends RoomDatabase {
    public abstract FirmwareDao getFirmwareDao();
}
