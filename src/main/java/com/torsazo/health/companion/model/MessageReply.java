package com.torsazo.health.companion.model;

/**
 * Names the message answered: an acknowledgement carries the id of the message it acknowledges;
 * from the watch, id 0 asks for the phone's data.
 */
public class MessageReply {
    public long messageId;
}
