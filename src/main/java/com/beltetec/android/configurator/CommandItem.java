/*
 * Holds a name and description pair for one row of a command list; both are set once in the
 * constructor and only read afterwards.
 */
package com.beltetec.android.configurator;

public class CommandItem {

    private String name;
    private String description;

    public CommandItem(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

}
