package com.torsazo.mqtt.messagehub;

import android.content.Context;

import java.io.PrintWriter;

import speech.sdk.ForwardMessageProto.ForwardMessage;

/**
 * The device's connection to the cloud message broker (MQTT): the device subscribes to topics
 * named after device ids and exchanges ForwardMessages, which are handed to the processor of
 * their path.
 */
public interface IMessageHub {

    enum DeviceType {
        PHONE,
        WATCH
    }

    /**
     * MQTT delivery guarantee; the ordinal is the MQTT qos level.
     */
    enum QualityOfService {
        AT_MOST_ONCE,
        AT_LEAST_ONCE,
        EXACTLY_ONCE
    }

    interface StateListener {
        void onConnectSuccess();

        void onConnectFail();

        void onConnectLost();
    }

    interface MessageProcessor {
        String getPath();

        void process(String sender, String receiver, byte[] data);
    }

    /**
     * The push service's name for a state listener.
     */
    interface ConnectionListener extends StateListener {
    }

    /**
     * Hears the messages that arrive for a path no processor takes (the push messages on the
     * device's own topic): path, sender, data.
     */
    interface ProcessListener {
        void onProcess(String path, String payloadId, byte[] data);
    }

    /**
     * The message the broker publishes for this device when its connection breaks off.
     */
    class WillMessage {
        public String topic;
        public QualityOfService qos;
        public byte[] payload;
        public boolean retained;
    }

    void init(Context context, DeviceType deviceType);

    void setWillMessage(WillMessage willMessage);

    String getId();

    default String getClientId() {
        return getId();
    }

    DeviceType getDeviceType();

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    default void addListener(ConnectionListener listener) {
        addStateListener(listener);
    }

    default void removeListener(ConnectionListener listener) {
        removeStateListener(listener);
    }

    void addListener(ProcessListener listener);

    void removeListener(ProcessListener listener);

    void addMessageProcessor(MessageProcessor messageProcessor);

    void removeMessageProcessor(MessageProcessor messageProcessor);

    boolean connect();

    boolean isConnected();

    boolean subscribe(String subTopic, QualityOfService qos);

    boolean unsubscribe(String subTopic);

    /**
     * The connection pings by alarm while any feature key asks for it.
     */
    void setUseAlarm(String key, boolean isUseAlarm);

    boolean send(String topic, QualityOfService qos, ForwardMessage message);

    void dump(PrintWriter printWriter);
}
