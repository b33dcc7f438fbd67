/*
 * Defines the contract for one MQTT client link. init configures it with an Android Looper, a
 * device id, state and data listeners and an optional will message. The remaining methods connect,
 * subscribe, publish and disconnect, and report success as true.
 */
package speech.sdk;

import android.content.Context;
import android.os.Looper;

import com.torsazo.mqtt.messagehub.IMessageHub;

public interface Connection {
    interface MessageListener {
        /**
         * Receives each inbound message's topic, its MQTT QoS level and its raw payload bytes.
         */
        void onMessageArrived(String topic, int qos, byte[] payload);
    }

    void init(Context context, Looper looper,
              String deviceId, IMessageHub.StateListener listener,
              MessageListener dataListener,
              IMessageHub.WillMessage willMessage);

    void setListener(IMessageHub.StateListener listener);

    void setDataListener(MessageListener dataListener);

    boolean connect();

    boolean isConnected();

    boolean subscribe(String subTopic, IMessageHub.QualityOfService qos);

    boolean unsubscribe(String subTopic);

    void setPingUseAlarm(boolean pingUseAlarm);

    boolean send(String topic, IMessageHub.QualityOfService qos, byte[] payload);

    boolean disconnect();
}
