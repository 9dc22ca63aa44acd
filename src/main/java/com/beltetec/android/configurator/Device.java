/*
 * Mutable record for one row of a device list. Name, type, address and hwid are set only by the
 * constructor, while signal strength, status, selection, row state, colour and last-seen time have
 * setters, so the same object can be changed and its row rebound. swVersion and selfTestResult are
 * not constructor arguments and stay null until set.
 */
package com.beltetec.android.configurator;

/**
 * One advertising device in the scan list. state is the visibility of its row's check box
 * (View.INVISIBLE while scanning, View.VISIBLE otherwise) and messageColor colours its status.
 */
public class Device {

    private String name;
    private String type;
    private String address;
    private int rssi;
    private String hwid;
    private String status;
    /**
     * DeviceAdapter reads this to tick the box, but a tick by the user does not write it back; the
     * check listener must call setSelected, or the tick is undone on the next rebind.
     */
    private boolean selected;
    private int state;
    /**
     * Handed to TextView.setTextColor, so it must be an ARGB colour int, not a colour resource id.
     */
    private int messageColor;
    private long lastSeen;
    private String swVersion;
    private String selfTestResult;

    /**
     * Five String arguments sit side by side, so swapping name, type, address, hwid or status
     * still compiles.
     */
    public Device(String name, String type, String address, int rssi, String hwid, String status,
                  boolean selected, int state, int messageColor, long lastSeen)
    {
        this.name = name;
        this.type = type;
        this.address = address;
        this.rssi = rssi;
        this.hwid = hwid;
        this.status = status;
        this.selected = selected;
        this.state = state;
        this.messageColor = messageColor;
        this.lastSeen = lastSeen;
    }

    public String getName()
    {
        return this.name;
    }

    public String getType()
    {
        return this.type;
    }

    public String getAddress()
    {
        return this.address;
    }

    public int getRssi()
    {
        return this.rssi;
    }

    public void setRssi(int rssi)
    {
        this.rssi = rssi;
    }

    public String getStatus()
    {
        return this.status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public int getState()
    {
        return this.state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public int getMessageColor()
    {
        return this.messageColor;
    }

    public void setMessageColor(int messageColor)
    {
        this.messageColor = messageColor;
    }

    public long getLastSeen()
    {
        return this.lastSeen;
    }

    public void setLastSeen(long lastSeen)
    {
        this.lastSeen = lastSeen;
    }

    public String getSwVersion()
    {
        return this.swVersion;
    }

    public void setSwVersion(String swVersion)
    {
        this.swVersion = swVersion;
    }

    public String getSelfTestResult()
    {
        return this.selfTestResult;
    }

    public void setSelfTestResult(String selfTestResult)
    {
        this.selfTestResult = selfTestResult;
    }

}
