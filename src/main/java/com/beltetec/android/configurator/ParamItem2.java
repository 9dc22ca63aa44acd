/*
 * Three strings, name, value and text, fixed at construction and exposed through getters only;
 * unlike ParamItem, it has no unit, no description and no setter.
 */
package com.beltetec.android.configurator;

public class ParamItem2 {

    private String name;
    private String value;
    private String text;

    public ParamItem2(String name, String value, String text)
    {
        this.name = name;
        this.value = value;
        this.text = text;
    }

    public String getName()
    {
        return this.name;
    }

    public String getValue()
    {
        return this.value;
    }

    public String getText()
    {
        return this.text;
    }

}
