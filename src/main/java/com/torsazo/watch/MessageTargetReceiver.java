package com.torsazo.watch;

/**
 * A handler of the watch messages whose path starts with the prefix it is registered under in
 * MessageDispatcher.
 */
public interface MessageTargetReceiver {
    void receiveMessage(MessageDispatcher.MessageContext context);
}
