package com.torsazo.android.search;

/**
 * One key and value of a onebox request's parameters.
 */
public class ParamItem {
    public String key;
    public String value;
}
