/*
 * Row data for one entry of a progress list: the address and colour are fixed at construction,
 * while the status text and progress are replaced through setters before the row is rebound.
 */
package com.beltetec.android.configurator;

public class DfuDeviceItem {

    private String address;
    private String status;
    /**
     * A plain int; nothing here keeps it within 0 to 100.
     */
    private int progress;
    private int color;

    public DfuDeviceItem(String address, String status, int progress, int color)
    {
        this.address = address;
        this.status = status;
        this.progress = progress;
        this.color = color;
    }

    public String getAddress()
    {
        return this.address;
    }

    public String getStatus()
    {
        return this.status;
    }

    public int getProgress()
    {
        return this.progress;
    }

    public int getColor()
    {
        return this.color;
    }

    public void setStatus(String s)
    {
        this.status = s;
    }

    public void setProgress(int p)
    {
        this.progress = p;
    }

}
