/*
 * Routes each incoming message to one receiver chosen by path prefix, using a process-wide map
 * from path to receiver. dispatchMessage wraps the event and context in a MessageContext.
 * Receivers use it to read parameters and the action name, and to send replies back to the sender
 * on the same path. Paths with no registered prefix go to a receiver that ignores them.
 */
package com.torsazo.watch;

import android.content.Context;
import android.util.Log;

import com.torsazo.watch.common.RequestParam;
import com.torsazo.watch.common.Result;

import java.util.HashMap;

import speech.sdk.Logger2;
import speech.sdk.MessageEvent;

public final class MessageDispatcher {
    private static final String TAG = "MessageDispatcher";
    private static final String ACTION = "/action";
    private static final HashMap<String, MessageTargetReceiver> MESSAGE_RECEIVERS = new HashMap<String, MessageTargetReceiver>();
    private static final NoMessageTargetReceiver NOT_FOUND_RECEIVER = new NoMessageTargetReceiver();

    public static void dispatchMessage(MessageEvent messageEvent, Context context) {
        String path = messageEvent.getPath();
        MessageTargetReceiver receiver = getReceiver(path);
        MessageContext messageContext = new MessageContext(messageEvent, context);
        if (Logger2.isDebug()) {
            Log.d(TAG, String.format("receiver: %s path: %s", receiver.getClass().getSimpleName(), path));
        }
        receiver.receiveMessage(messageContext);
    }

    private static MessageTargetReceiver getReceiver(String path) {
        synchronized (MESSAGE_RECEIVERS) {
            // Keys are tried in HashMap order and the first match wins, so with overlapping keys
            // such as "/a" and "/ab", which one handles "/ab/x" is not fixed. A key also matches
            // behind the "/action" prefix: key "/weather" matches both "/weather/get" and
            // "/action/weather/get".
            for (String key : MESSAGE_RECEIVERS.keySet()) {
                final boolean isMatch = path.startsWith(key) || path.startsWith(ACTION + key);
                if (isMatch) {
                    return MESSAGE_RECEIVERS.get(key);
                }
            }
            return NOT_FOUND_RECEIVER;
        }
    }

    public static void registerReceiver(String path, MessageTargetReceiver receiver) {
        synchronized (MESSAGE_RECEIVERS) {
            // A second registration for the same path replaces the earlier receiver.
            MESSAGE_RECEIVERS.put(path, receiver);
        }
    }

    public static void removeReceiver(String path) {
        synchronized (MESSAGE_RECEIVERS) {
            MESSAGE_RECEIVERS.remove(path);
        }
    }

    public static class MessageContext {
        private MessageEvent event;
        private Context context;

        public MessageContext(MessageEvent messageEvent, Context context) {
            this.event = messageEvent;
            this.context = context;
        }

        public MessageEvent getMessageEvent() {
            return event;
        }

        public Context getContext() {
            return context;
        }

        public RequestParam getParam() {
            return RequestParam.parse(event.getData());
        }

        /**
         * Returns the text after the last slash: "/action/weather/get" gives "get", a path ending
         * in "/" gives an empty string, and a path without any slash gives null.
         */
        public String getAction() {
            String path = event.getPath();
            int pos = path.lastIndexOf("/");
            if (pos != -1) {
                return path.substring(pos + 1);
            }
            return null;
        }

        public static void sendResult(MessageContext messageContext, Result result) {
            if (messageContext != null) {
                sendData(messageContext, result.getData());
            }
        }

        /**
         * Replies go to the node that sent the event, on the event's own path; a null context is
         * ignored.
         */
        public static void sendData(MessageContext messageContext, byte[] data) {
            if (messageContext != null) {
                String nodeId = messageContext.getMessageEvent().getSourceNodeId();
                String path = messageContext.getMessageEvent().getPath();
                TransmitionClient.getInstance().sendMessage(nodeId, path, data);
            }
        }
    }

    public static class NoMessageTargetReceiver implements MessageTargetReceiver {

        @Override
        public void receiveMessage(MessageContext context) {

        }
    }
}
