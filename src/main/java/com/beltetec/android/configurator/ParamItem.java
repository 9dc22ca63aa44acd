/*
 * Name, value, unit and description strings for one parameter; only the value can change after
 * construction, through setValue.
 */
package com.beltetec.android.configurator;

public class ParamItem {

    private String name;
    private String value;
    private String unit;
    /**
     * Every field is stored and returned as given; the class checks none for null or empty text.
     */
    private String description;

    public ParamItem(String name, String value, String unit, String description)
    {
        this.name = name;
        this.value = value;
        this.unit = unit;
        this.description = description;
    }

    public String getName()
    {
        return this.name;
    }

    public String getValue()
    {
        return this.value;
    }

    public String getUnit()
    {
        return this.unit;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setValue(String v)
    {
        this.value = v;
    }

}
