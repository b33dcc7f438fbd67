package com.torsazo.stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.FluentConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stands in for the cloud message broker (tcp://mqtt-proxy.example:14000): Moquette's broker on
 * this machine, in memory, taking every client with the credentials it gives. The push server's
 * side publishes through {@link #publish}; the topics that each connected client subscribed to
 * are kept to answer {@link #isSubscribed}.
 */
public final class MqttBroker {
    public static final int PORT = 14000;
    private static Server server;
    private static final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    /** Netty's own log (the JDK's, beside Moquette's silent one): errors only. */
    private static final Logger NETTY_LOG = Logger.getLogger("io.netty");

    private MqttBroker() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        NETTY_LOG.setLevel(Level.SEVERE);
        server = new Server();
        server.startServer(new FluentConfig().host("127.0.0.1").port(PORT).disablePersistence()
                .disableTelemetry().build(), List.of(new AbstractInterceptHandler() {
                    @Override
                    public String getID() {
                        return "subscriptions";
                    }

                    @Override
                    public void onConnect(InterceptConnectMessage message) {
                        subscriptions.put(message.getClientID(), ConcurrentHashMap.newKeySet());
                    }

                    @Override
                    public void onDisconnect(InterceptDisconnectMessage message) {
                        subscriptions.remove(message.getClientID());
                    }

                    @Override
                    public void onConnectionLost(InterceptConnectionLostMessage message) {
                        subscriptions.remove(message.getClientID());
                    }

                    @Override
                    public void onSubscribe(InterceptSubscribeMessage message) {
                        subscriptions.computeIfAbsent(message.getClientID(), id -> ConcurrentHashMap.newKeySet())
                                .add(message.getTopicFilter());
                    }

                    @Override
                    public void onUnsubscribe(InterceptUnsubscribeMessage message) {
                        subscriptions.getOrDefault(message.getClientID(), Set.of()).remove(message.getTopicFilter());
                    }

                    @Override
                    public void onSessionLoopError(Throwable error) {
                    }
                }));
    }

    /** Whether a connected client with this id is subscribed to topic. */
    public static boolean isSubscribed(String clientId, String topic) {
        return subscriptions.getOrDefault(clientId, Set.of()).contains(topic);
    }

    /** Publishes payload to topic at QoS 1, as the push server does; the number of connected receivers. */
    public static int publish(String topic, byte[] payload) throws IOException {
        int receivers = (int) subscriptions.values().stream().filter(topics -> topics.contains(topic)).count();
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(payload)).build(), "push-server");
        return receivers;
    }
}
