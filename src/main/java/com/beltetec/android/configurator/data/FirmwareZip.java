/*
 * Room entity for one row of the firmware table. Its fields must match the columns and the id
 * index that AppDatabase_Impl creates and validates.
 */
package com.beltetec.android.configurator.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "firmware", indices = {@Index(value =  "id")})
public class FirmwareZip {

    // Room treats a uid of 0 as unset and assigns the next value on insert.
    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "id")
    public String id;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "description")
    public String description;

    @ColumnInfo(name = "stage")
    public int stage;

    @ColumnInfo(name = "date")
    public String date;

    // Stored as an INTEGER NOT NULL column holding 0 or 1.
    @ColumnInfo(name = "current")
    public boolean current;

    @ColumnInfo(name = "checksum_type")
    public String checksumType;

    @ColumnInfo(name = "checksum")
    public String checksum;

}
