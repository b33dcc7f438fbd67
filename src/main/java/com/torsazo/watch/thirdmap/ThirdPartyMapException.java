package com.torsazo.watch.thirdmap;

/**
 * No route or marker intent can be built for the given map app.
 */
public class ThirdPartyMapException extends Exception {
    public ThirdPartyMapException(String message) {
        super(message);
    }
}
