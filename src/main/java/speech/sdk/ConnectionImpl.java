/*
 * Wraps a Paho MqttAsyncClient behind Connection and turns its asynchronous tokens into blocking
 * calls: each operation starts a request and waits on its token with a fixed timeout, then reports
 * true or false. init must run first, because it builds the client and options that every other
 * method uses. Connection outcomes reach the StateListener, either directly from connect or
 * through the MqttCallback methods, and inbound messages go to the MessageListener. The ping
 * scheduler built in init takes the alarm preference, which setPingUseAlarm can change before or
 * after init.
 */
package speech.sdk;

import android.content.Context;
import android.os.Looper;

import com.torsazo.mqtt.messagehub.IMessageHub;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ConnectionImpl implements Connection, MqttCallback {
    private static final String TAG = "ConnectionImpl";
    private static final String BROKER_URL = "tcp://mqtt-proxy.example:14000";
    private static final String BROKER_USERNAME = "YOUR_MQTT_USERNAME";
    private static final String BROKER_PASSWORD = "YOUR_MQTT_PASSWORD";
    /**
     * Values in seconds, as MqttConnectOptions takes them: 10 for the connect timeout and 270 for
     * the keep-alive interval.
     */
    private static final int TEN_SECONDS = 10;
    private static final int TWO_HUNDRED_SEVENTY_SECONDS = 270;
    /**
     * Token wait limits in milliseconds; waitForCompletion throws MqttException when one runs out,
     * and every caller here turns that into a false result.
     */
    private static final long CONNECT_WAIT_TIMEOUT = 10000L;
    private static final long SUBSCRIBE_WAIT_TIMEOUT = 5000L;
    private static final long PUBLISH_WAIT_TIMEOUT = 10000L;
    private static final long DISCONNECT_WAIT_TIMEOUT = 5000L;

    private IMqttAsyncClient client;
    private MqttConnectOptions connectOptions;
    private IMessageHub.StateListener listener;
    private MessageListener dataListener;
    /**
     * Read when init constructs the PingSender, so a value set before init applies from the start.
     */
    private boolean pingUseAlarm = false;
    private PingSender pingScheduler;

    @Override
    public void init(Context context, Looper looper,
                     String deviceId, IMessageHub.StateListener listener,
                     MessageListener dataListener,
                     IMessageHub.WillMessage willMessage) {
        try {
            Logger.debug(TAG, "init start, id:" + deviceId);
            // In-flight QoS state is held in memory only and is lost when the process ends.
            MemoryPersistence persistence = new MemoryPersistence();
            pingScheduler = new PingSender(context, looper, pingUseAlarm);
            client = new MqttAsyncClient(BROKER_URL, deviceId, persistence, pingScheduler);
            client.setCallback(this);
            connectOptions = new MqttConnectOptions();
            // With a persistent session, the broker keeps subscriptions and queued QoS 1 and 2
            // messages for this client id across reconnects.
            connectOptions.setCleanSession(false);
            connectOptions.setConnectionTimeout(TEN_SECONDS);
            connectOptions.setKeepAliveInterval(TWO_HUNDRED_SEVENTY_SECONDS);
            connectOptions.setUserName(BROKER_USERNAME);
            connectOptions.setPassword(BROKER_PASSWORD.toCharArray());

            if (willMessage != null) {
                Logger.debug(TAG, "init, willMessage not null, topic:" + willMessage.topic);
                // The QualityOfService ordinal is passed as the MQTT QoS number, so the order of
                // the enum's constants decides the level that is sent.
                connectOptions.setWill(willMessage.topic, willMessage.payload,
                        willMessage.qos.ordinal(), willMessage.retained);
            } else {
                Logger.debug(TAG, "init, WillMessage is null");
            }
            // Listeners are stored only after the client is built; if construction throws, they
            // stay unset and the failure is only logged.
            this.listener = listener;
            this.dataListener = dataListener;
            Logger.debug(TAG, "init end, success");
        } catch (MqttException e) {
            Logger.debug(TAG, "init end, failed", e);
        }
    }

    @Override
    public boolean connect() {
        try {
            // A client that is already connected still reports onConnectSuccess, so the listener
            // sees the same outcome as after a fresh connect.
            if (client.isConnected()) {
                Logger.debug(TAG, "connect, skip connect request, isConnected:true");
                if (listener != null) {
                    listener.onConnectSuccess();
                }
                return true;
            } else {
                Logger.debug(TAG, "connect start");
                IMqttToken token = client.connect(connectOptions);
                // Blocks the calling thread for up to 10000 ms; a timeout throws and ends up in
                // the catch below.
                token.waitForCompletion(CONNECT_WAIT_TIMEOUT);
                Logger.debug(TAG, "connect end, success, mqttConnectOptions:" + connectOptions);

                if (listener != null) {
                    listener.onConnectSuccess();
                }
                return true;
            }
        } catch (Exception e) {
            Logger.debug(TAG, "connect end, failed", e);
            if (listener != null) {
                listener.onConnectFail();
            }
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public boolean subscribe(String subTopic, IMessageHub.QualityOfService qos) {
        if (!isConnected()) {
            Logger.debug(TAG, "subscribe, skip, isConnected:false, topic:" + subTopic);
            return false;
        }
        try {
            Logger.debug(TAG, "subscribe start, topic:" + subTopic);
            IMqttToken token = client.subscribe(subTopic, qos.ordinal());
            token.waitForCompletion(SUBSCRIBE_WAIT_TIMEOUT);
            Logger.debug(TAG, "subscribe end, success, topic:" + subTopic);
            return true;
        } catch (Exception e) {
            Logger.debug(TAG, "subscribe end, failed, topic:" + subTopic);
            return false;
        }
    }

    @Override
    public boolean unsubscribe(String subTopic) {
        if (!isConnected()) {
            Logger.debug(TAG, "unsubscribe, skip, isConnected:false, topic:" + subTopic);
            return false;
        }
        try {
            Logger.debug(TAG, "unsubscribe start, topic:" + subTopic);
            IMqttToken token = client.unsubscribe(subTopic);
            // Uses the same 5000 ms limit as subscribe.
            token.waitForCompletion(SUBSCRIBE_WAIT_TIMEOUT);
            Logger.debug(TAG, "unsubscribe end, success, topic:" + subTopic);
            return true;
        } catch (Exception e) {
            Logger.debug(TAG, "unsubscribe end, failed, topic:" + subTopic);
            return false;
        }
    }

    @Override
    public void setPingUseAlarm(boolean pingUseAlarm) {
        Logger.debug(TAG, "setPingUseAlarm pingUseAlarm:" + pingUseAlarm);
        this.pingUseAlarm = pingUseAlarm;
        if (pingScheduler != null) {
            pingScheduler.setUseAlarm(pingUseAlarm);
        }
    }

    @Override
    public void setListener(IMessageHub.StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataListener(MessageListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public boolean send(String topic, IMessageHub.QualityOfService qos, byte[] payload) {
        if (!isConnected()) {
            Logger.debug(TAG, "send, skip, isConnected:false, topic:" + topic);
            return false;
        }

        try {
            Logger.debug(TAG, "send start, topic:" + topic);
            // Published with retained set to false, so the broker keeps no copy for later
            // subscribers; the wait makes delivery synchronous for up to 10000 ms.
            IMqttDeliveryToken token = client.publish(topic, payload, qos.ordinal(), false);
            token.waitForCompletion(PUBLISH_WAIT_TIMEOUT);
            Logger.debug(TAG, "send end, success,topic:" + topic);
            return true;
        } catch (Exception e) {
            Logger.debug(TAG, "send end, failed,topic:" + topic, e);
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        // The callback is cleared first, even when already disconnected, so no connectionLost or
        // messageArrived reaches the listeners during or after teardown.
        client.setCallback(null);
        if (!isConnected()) {
            Logger.debug(TAG, "disconnect, skip, isConnected:false");
            // Being already disconnected counts as success.
            return true;
        } else {
            try {
                Logger.debug(TAG, "disconnect start");
                IMqttToken token = client.disconnect();
                token.waitForCompletion(DISCONNECT_WAIT_TIMEOUT);
                Logger.debug(TAG, "disconnect end, success");
                return true;
            } catch (MqttException e) {
                Logger.debug(TAG, "disconnect end, failed", e);
                return false;
            }
        }
    }

    @Override
    public void connectionLost(Throwable throwable) {
        Logger.verbose(TAG, "connectionLost", throwable);
        if (listener != null) {
            listener.onConnectLost();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Logger.debug(TAG, "messageArrived, topic:" + topic);
        if (dataListener != null) {
            dataListener.onMessageArrived(topic, message.getQos(), message.getPayload());
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
