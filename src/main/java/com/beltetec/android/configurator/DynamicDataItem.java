/*
 * Name, value and unit strings for one row of a data list; only the value can be replaced after
 * construction, so a row can be refreshed without building a new item.
 */
package com.beltetec.android.configurator;

public class DynamicDataItem {

    private String name;
    private String value;
    private String unit;

    public DynamicDataItem(String name, String value, String unit)
    {
        this.name = name;
        this.value = value;
        this.unit = unit;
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

    public void setValue(String v)
    {
        this.value = v;
    }

}
