/*
 * Holds static listener registries and path constants for push and location messages. All three
 * registries are shared by the whole process. They use synchronized collections, so each single
 * add, get or remove is locked.
 */
package com.torsazo.android.common;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import speech.sdk.MessageApi;
import speech.sdk.TorsazoDataApi;
import speech.sdk.NodeApi;

public class MmsHost {
    /**
     * Keyed by string. Hashtable throws NullPointerException on a null key or a null listener.
     */
    public static final Map<String, MessageApi.MessageListener> messageListeners = new Hashtable<>();
    public static final Map<String, TorsazoDataApi.DataListener> dataListeners = new Hashtable<>();
    /**
     * Vector keeps insertion order and accepts duplicates, so adding a listener twice stores it
     * twice.
     */
    public static final List<NodeApi.PeerListener> nodeListeners = new Vector<>();

    /**
     * The push paths share the "/mms/push" prefix.
     */
    public static class Push {

        public static final String PUSH_FORWARD_REQ = "/mms/push/forward_req";
        public static final String PUSH_FORWARD_ACK = "/mms/push/forward_ack";
        public static final String PUSH = "/mms/push";
        public static final String SET_PHONE_VERSION_INFO = "/mms/push/set_phone_version_info";
        public static final String SET_WEAR_VERSION_INFO = "/mms/push/set_wear_version_info";
    }

    public static class Location {

        public static final String SET_LOCATION = "/mms/location/set";
        public static final String LOCATION = "/mms/location";
    }

}
