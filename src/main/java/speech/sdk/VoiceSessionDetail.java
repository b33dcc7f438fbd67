/*
 * Carries the full record of one voice session as a protobuf-nano message in fields 1 to 9:
 * version, type, the repeated SessionEvent list, start and end times, network snapshots before and
 * after, a fallback flag and a result code. writeTo and computeSerializedSize apply the same
 * presence rules field by field and must be kept in step. readFrom, reached through mergeFrom,
 * merges input into the current object: scalars are overwritten, events are appended, and network
 * snapshots are merged into any existing instance.
 */
package speech.sdk;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class VoiceSessionDetail extends ProtoMessage {
    public int version;
    public int type;
    public SessionEvent[] events;
    public long startTime;
    public long endTime;
    /**
     * Null means no snapshot was taken; only non-null snapshots are written.
     */
    public NetworkState networkBefore;
    public NetworkState networkAfter;
    public boolean fallback;
    public int result;

    @Override
    public ProtoMessage mergeFrom(ProtoInputReader reader) throws IOException {

        return readFrom(reader);
    }

    public VoiceSessionDetail() {
        clear();
    }
    public VoiceSessionDetail clear() {
        version = 0;
        type = 0;
        // Starts from the shared empty array rather than null, though writeTo and the reader also
        // accept null.
        events = SessionEvent.emptyArray();
        startTime = 0L;
        endTime = 0L;
        networkBefore = null;
        networkAfter = null;
        fallback = false;
        result = 0;
        cachedSize = -1;
        return this;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Version is always written, even when 0; every later field is written only when it
        // differs from its default.
        output.writeInt32(1, version);
        if (type != 0) {
            output.writeInt32(2, type);
        }
        // Each event becomes its own field-3 entry. Null slots are skipped, so a reader may get
        // fewer events than the array length.
        if (events != null && events.length > 0) {
            for (int i = 0; i < events.length; i++) {
                SessionEvent element = events[i];
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        if (startTime != 0L) {
            output.writeInt64(4, startTime);
        }
        if (endTime != 0L) {
            output.writeInt64(5, endTime);
        }
        if (networkBefore != null) {
            output.writeMessage(6, networkBefore);
        }
        if (networkAfter != null) {
            output.writeMessage(7, networkAfter);
        }
        if (fallback != false) {
            output.writeBool(8, fallback);
        }
        if (result != 0) {
            output.writeInt32(9, result);
        }
        super.writeTo(output);
    }
    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeInt32Size(1, version);
        if (type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, type);
        }
        // Null slots are skipped here too, matching writeTo.
        if (events != null && events.length > 0) {
            for (int i = 0; i < events.length; i++) {
                SessionEvent element = events[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        if (startTime != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(4, startTime);
        }
        if (endTime != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(5, endTime);
        }
        if (networkBefore != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(6, networkBefore);
        }
        if (networkAfter != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(7, networkAfter);
        }
        if (fallback != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(8, fallback);
        }
        if (result != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(9, result);
        }
        return size;
    }
    public VoiceSessionDetail readFrom(ProtoInputReader input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tags are (field << 3) | wire type. Tags 8, 16, 32, 40, 64 and 72 are varint fields
            // 1, 2, 4, 5, 8 and 9; tags 26, 50 and 58 are length-delimited fields 3, 6 and 7. A
            // tag of 0 ends parsing.
            switch (tag) {
                case 0:
                    return this;
                case 8: {
                    version = input.readInt32();
                    break;
                }
                case 16: {
                    int value = input.readInt32();
                    // Only type codes 0 to 12 are stored; other values are read and dropped,
                    // leaving type as it was.
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            type = value;
                            break;
                    }
                    break;
                }
                case 26: {
                    // The count that ProtoUtil.getRepeatedFieldCount returns for tag 26 sets how
                    // many new events are read. The array grows by that count, with existing
                    // events kept in front. With 2 existing events and a count of 3, newArray has
                    // 5 slots, and slots 2 to 4 are filled.
                    final int arrayLength = ProtoUtil.getRepeatedFieldCount(input, 26);
                    int i = events == null ? 0 : events.length;
                    final SessionEvent[] newArray = new SessionEvent[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(events, 0, newArray, 0, i);
                    }
                    // Every entry except the last is followed by readTag, which consumes the tag
                    // of the next entry. The last entry is read without it, so the outer loop's
                    // readTag picks up the next field. In the example, slots 2 and 3 are read here
                    // and slot 4 after the loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionEvent();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new SessionEvent();
                    input.readMessage(newArray[i]);
                    events = newArray;
                    break;
                }
                case 32: {
                    startTime = input.readInt64();
                    break;
                }
                case 40: {
                    endTime = input.readInt64();
                    break;
                }
                case 50: {
                    // A repeated field 6 merges into the existing snapshot instead of replacing
                    // it; field 7 below works the same way.
                    if (networkBefore == null) {
                        networkBefore = new NetworkState();
                    }
                    input.readMessage(networkBefore);
                    break;
                }
                case 58: {
                    if (networkAfter == null) {
                        networkAfter = new NetworkState();
                    }
                    input.readMessage(networkAfter);
                    break;
                }
                case 64: {
                    fallback = input.readBool();
                    break;
                }
                case 72: {
                    int value = input.readInt32();
                    // Result codes outside 0 to 3 are dropped, keeping the previous result.
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            result = value;
                            break;
                    }
                    break;
                }
                default: {
                    // Unknown fields are skipped; when skipField reports false, parsing stops with
                    // what was read so far.
                    if (!ProtoUtil.skipField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }
}
