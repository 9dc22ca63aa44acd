/*
 * Plain in-memory firmware description with the same fields as FirmwareZip, minus the database
 * key.
 */
package com.beltetec.android.configurator.data;

public class FirmwareInfo {

    public String id;
    public String name;
    public String description;
    public int stage;
    public boolean current;
    public String checksumType;
    public String checksum;
    public String date;

}
