/*
 * Four strings describing one firmware entry, set once in the constructor and only read
 * afterwards.
 */
package com.beltetec.android.configurator;

public class FirmwareItem {

    private String id;
    private String name;
    private String stage;
    /**
     * The time stays a string; nothing in this class parses or checks its format.
     */
    private String time;

    public FirmwareItem(String id, String name, String stage, String time)
    {
        this.id = id;
        this.name = name;
        this.stage = stage;
        this.time = time;
    }

    public String getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public String getStage()
    {
        return this.stage;
    }

    public String getTime()
    {
        return this.time;
    }

}
