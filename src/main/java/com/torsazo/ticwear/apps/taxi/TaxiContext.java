package com.torsazo.ticwear.apps.taxi;

import java.io.Serializable;

/**
 * The watch's taxi request state as it comes on /taxi: the step of the ordering flow, and the
 * onebox status ("success" or not) with its error message. It travels as a Serializable written
 * with Parcel.writeValue.
 */
public class TaxiContext implements Serializable {
    private static final long serialVersionUID = 1L;

    public String status;
    public String errMsg;
    public int step;
}
