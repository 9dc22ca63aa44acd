/*
 * One scan record: signal strength, address, source and time as ready-made text, plus a colour,
 * all fixed at construction.
 */
package com.beltetec.android.configurator;

public class ScanEntry {

    /**
     * Signal strength is a String here, unlike in Device, so any formatting happens before
     * construction.
     */
    private String rssi;
    private String address;
    private String source;
    private String time;
    private int color;

    public ScanEntry(String rssi, String address, String source, String time, int color)
    {
        this.rssi = rssi;
        this.address = address;
        this.source = source;
        this.time = time;
        this.color = color;
    }

    public String getRssi()
    {
        return this.rssi;
    }

    public String getAddress()
    {
        return this.address;
    }

    public String getSource()
    {
        return this.source;
    }

    public String getTime()
    {
        return this.time;
    }

    public int getColor()
    {
        return this.color;
    }

}
