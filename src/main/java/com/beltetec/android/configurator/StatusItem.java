/*
 * Holds a label and value pair that SelfTestAdapter shows as one row. Both strings can be changed,
 * and a visible row reflects a change only after it is rebound.
 */
package com.beltetec.android.configurator;

public class StatusItem {

    private String value;
    private String label;

    public StatusItem(String label, String value)
    {
        this.label = label;
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }

    public String getLabel()
    {
        return this.label;
    }

    public void setValue(String v)
    {
        this.value = v;
    }

    public void setLabel(String l)
    {
        this.label = l;
    }

}
