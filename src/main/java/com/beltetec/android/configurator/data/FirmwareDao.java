/*
 * Defines the Room queries and inserts for the firmware table.
 */
package com.beltetec.android.configurator.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FirmwareDao {

    @Query("SELECT * FROM firmware")
    List<FirmwareZip> getAll();

    /**
     * LIKE treats % and _ in the id as wildcards. When no row matches, the result is null.
     */
    @Query("SELECT * FROM firmware WHERE id LIKE :id")
    FirmwareZip findById(String id);

    @Query("DELETE FROM firmware")
    void deleteAll();

    /**
     * uid is the only unique key. So a zip with uid 0 is given a new uid and adds a row even when
     * its id is already present.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(FirmwareZip... zips);

    @Insert
    void insert(FirmwareZip zip);
}
